package billing2;

/**
 * The carrier's subscriber service as the billing code sees it: whether the device's line is an
 * active subscriber, the subscriber id last seen, and whether the device identifier the service
 * needs (the DAT token, the line number) is missing. Implemented by the T-Mobile VAS client
 * (app.tmo.vasp.AbstractSubscriberClient, dat.CachedDatTokenProvider) and the Dish VAS client
 * (billing.dlp.DlpVasClient). VpnModule.provideBillingProvider builds the app's one.
 */
public interface BillingProvider {

    /**
     * True only when the service answered (now or in the cached answer) that the subscriber is
     * active; wait forces a new query instead of the cached answer.
     */
    boolean isSubscriberActive(boolean wait);

    /** Forgets the cached subscriber state. */
    void clearState();

    /** The subscriber id of the last answer ("" when there is none). */
    String getCachedSubscriberId();

    /** True when the identifier the service needs to find the subscriber is not there. */
    boolean isDeviceIdentifierMissing() throws WrappedException;
}
