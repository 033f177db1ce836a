package licensing;

import listeners.DialogListener;

/**
 * Told when ProductManager.getProductHolderAsync has loaded the products and licences (or could
 * not), and when the billing service could not be validated.
 */
public interface BillingCallbacks extends DialogListener {

    void onProductHolderLoaded(ProductHolder productHolder);

    void onProductHolderLoadError(Exception error);

    void unableToValidateService(String errorDescription, String errorCode, String errorDetails);
}
