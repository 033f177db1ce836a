package listeners;

import billing2.BillingResponseCode;

/** Told when a billing method has finished setting up. */
public interface BillingSetupListener {

    void onBillingSetupFinished(BillingResponseCode responseCode);
}
