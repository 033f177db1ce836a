package listeners;

import java.util.List;

import app.notifications.ProductLicense;

import billing2.BillingResponseCode;

/**
 * Told how a purchase through a billing method ended: its response code and the licences it gave,
 * or that it timed out before the billing method answered.
 */
public interface PurchaseListener {

    void onPurchaseResult(BillingResponseCode responseCode, List<ProductLicense> licenses);

    void onTimeout(ProductLicense license);

    /** A purchased licence, before the result; most listeners only need the result. */
    default void onPurchased(ProductLicense license) {
    }

    /** The result of cancelling a subscription; most listeners only need the purchase result. */
    default void onUnsubscribeFinished(BillingResponseCode responseCode, List<ProductLicense> licenses) {
    }
}
