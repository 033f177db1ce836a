/*
 * Decides when licences should be fetched again and drives automatic resubscription of expired
 * licences. The constructor takes the licence-check interval from global configuration, using the
 * ITUNES-specific value when the manager supports that billing method. refreshLicenses asks
 * shouldRefresh whether the stored query interval has passed, then fetches the product holder from
 * the ProductManager. onLicenseRefresh examines a holder's licences, starts at most one
 * resubscribe purchase and reports through the callback with true or false. The throttling state
 * lives in static fields, so all instances share it.
 */
package billing;

import static app.core.PrefKey.BP_QUERY_INTERVAL;
import static app.core.PrefKey.LAST_LICENSE_CHECK_TIME;
import static app.core.PrefKey.RESUBSCRIBE_COMM_ERROR;
import static app.core.PrefKey.RESUBSCRIBE_TIME;
import static billing2.BillingResponseCode.BILLING_RESPONSE_RESULT_OK;

import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.logging.MoboLogger;

import datasource.DataSourceFactory;

import java.util.List;
import java.util.Set;

import billing2.BillingResponseCode;
import billing2.WrappedException;

import org.slf4j.Logger;

import licensing.ProductHolder;
import listeners.PurchaseListener;

import smf.SmfHelper;

import permissions.PermissionUtils;
import app.core.PreferenceApi;
import app.notifications.ProductLicense;

public class LicenseRefreshManager {

    public static final Logger LOG = MoboLogger.INSTANCE
            .getLogger(LicenseRefreshManager.class.getSimpleName());

    public final ProductManager productManager;

    public final PreferenceApi settings;

    public final DataSourceFactory licenseListener;

    public boolean usesItunesBilling = false;

    public long licenseCheckInterval = 0;

    public ResubscribeManager resubscribeManager;

    public LicenseRefreshManager(ProductManager productManager, PreferenceApi setting,
            DataSourceFactory licenseListener) {
        this.productManager = productManager;

        // The loop stops at the first ITUNES method; if the manager has none, the general interval
        // below is used.
        for (Object method : productManager.getBillingMethods()) {
            if (method.equals(ProductBillingMethod.ITUNES)) {
                LOG.warn("ITUNES billing available");
                this.usesItunesBilling = true;
                licenseCheckInterval = MoboConfigInstance.get().getGlobal()
                        .getiTuneslicenseCheckIntervalBeforeExpirationInMillis();
                break;
            }
        }

        if (!usesItunesBilling) {
            licenseCheckInterval = MoboConfigInstance.get().getGlobal()
                    .getLicenseCheckIntervalBeforeExpirationInMillis();
        }

        this.settings = setting;
        this.licenseListener = licenseListener;
        resubscribeManager = new ResubscribeManager(settings);
    }

    public static long lastCheckTime = -1;

    public static long lastFetchTime = -1;

    /**
     * Static throttle shared by all instances: shouldRefresh writes lastRefreshTime and requires
     * more than minRefreshInterval, 15000 ms, to pass between refreshes it approves.
     */
    public static long minRefreshInterval = 15000;

    public static long lastRefreshTime = 0;

    /**
     * The BP_QUERY_INTERVAL preference is compared against differences of currentTimeMillis
     * values, so it is treated as milliseconds.
     */
    public static long getQueryInterval(PreferenceApi settings) {
        long millis;
        millis = settings.getLong(BP_QUERY_INTERVAL);
        return millis;
    }

    public static synchronized boolean shouldRefresh(PreferenceApi settings,
            ProductManager productManager) {
        // Static synchronized, so the decision and the write to lastRefreshTime happen atomically
        // across all callers. The manager's DB-reset check alone can force an update; otherwise
        // the query interval must have passed since LAST_LICENSE_CHECK_TIME, more than 15 s must
        // have passed since the last approved refresh, and the inactive-user flag must be clear.
        boolean needsUpdate = productManager.checkDbResetForUpdate();
        long lastServiceCheckTime = settings.getLong(LAST_LICENSE_CHECK_TIME);
        long currentTime = System.currentTimeMillis();
        long frequency = getQueryInterval(settings);

        boolean isInactiveUserDisableFlagged = SmfHelper.isInactiveUserDisabled(settings);

        // Example: frequency 3600000, last check 4000000 ms ago, last refresh 20000 ms ago, flag
        // clear gives true and records now as lastRefreshTime. A second call 5 s later fails the
        // 15 s gap and returns only the DB-reset result.
        if (((currentTime - lastServiceCheckTime) > frequency)
                && ((currentTime - lastRefreshTime) > minRefreshInterval)
                && !isInactiveUserDisableFlagged) {
            needsUpdate = true;

            LOG.warn(
                    "RefreshLicenses checkInterval exceeded, update should refresh: currentTime={} lastServiceCheck={}, frequency={}",
                    new Object[] { Long.valueOf(currentTime), Long.valueOf(lastServiceCheckTime),
                            Long.valueOf(frequency) });
            lastRefreshTime = currentTime;
        } else {
            LOG.debug(
                    "RefreshLicenses checkInterval not exceeded: currentTime={} lastServiceCheck={}, frequency={}, isInactiveUserDisableFlagged={}",
                    new Object[] { Long.valueOf(currentTime), Long.valueOf(lastServiceCheckTime),
                            Long.valueOf(frequency),
                            Boolean.valueOf(isInactiveUserDisableFlagged) });
        }
        return needsUpdate;
    }

    public void onLicenseRefresh(final ProductHolder productHolder,
            final SimpleCallbackAPI callback) {
        LOG.warn("RefreshManager: onLicenseRefresh");

        Set licenseSet = productHolder.getLicenseSet();
        List<ProductLicense> licenses = productHolder.getLicenses();
        // When licence data is missing, the refresh ends with false if the holder has no products,
        // if products were already retrieved, or if the phone-state permission is marked
        // never-ask. Otherwise processing continues with whatever licences exist.
        if (licenseSet == null || licenses == null) {
            boolean noProducts = !productHolder.hasProducts();
            boolean productsRetrieved = productHolder.isProductsRetrieved();
            boolean neverAsk = PermissionUtils
                    .isNeverAsk("android.permission.READ_PHONE_STATE", this.settings);
            if (noProducts || productsRetrieved || neverAsk) {
                LOG.warn("No products or licenses available for this client.");
                if (callback != null) {
                    callback.callback(Boolean.valueOf(false));
                }
                return;
            }
            LOG.warn(
                    "Allowing Add Security to initialize, havePermission={}, productsRetrieved={}, neverAskForPermission={}",
                    new Object[] { Boolean.valueOf(noProducts),
                            Boolean.valueOf(productsRetrieved), Boolean.valueOf(neverAsk) });
        }

        // Its state lives entirely in the same settings preferences, so this new instance sees the
        // same pending set and timestamps as any other.
        ResubscribeManager resubscribeManager = new ResubscribeManager(this.settings);

        if (licenses != null) {
            // Only the first licence that qualifies is resubscribed. The method returns right
            // after starting that purchase, and the listener then answers the callback in place of
            // the fallback at the end.
            for (ProductLicense license : licenses) {
                if (resubscribeManager.shouldResubscribe(license)) {
                    LOG.warn("ResubscribeManager clientProvider resubscribe detected: {}",
                            license.getBokuServiceId());

                    final ProductLicense license1 = license;

                    PurchaseListener allowProductSubscription = new PurchaseListener() {

                        @Override
                        public void onPurchaseResult(BillingResponseCode response,
                                List<ProductLicense> licenses) {

                            LOG.warn("RefreshManager puchase finished: {}, message: {} code: {}",
                                    new Object[] { license1.getBokuServiceId(),
                                            response.getMessage(), response.getDetails() });
                            // Any purchase result clears the communication-error flag, and the
                            // callback gets true even when the response is not OK; only a timeout
                            // records a communication error.
                            settings.setBoolean(RESUBSCRIBE_COMM_ERROR, false);

                            if (response.equals(BILLING_RESPONSE_RESULT_OK)) {
                                LOG.warn("Resubscribe completed successfully");
                            }
                            if (callback != null) {
                                callback.callback(Boolean.valueOf(true));
                            }
                        }

                        @Override
                        public void onTimeout(ProductLicense timeoutLicense) {
                            LOG.warn("RefreshManager puchase timedout");
                            // Setting the flag lets ResubscribeManager retry once the
                            // communication-error interval has passed since this attempt.
                            settings.setBoolean(RESUBSCRIBE_COMM_ERROR, true);
                            if (timeoutLicense != null) {
                                LOG.warn("RefreshManager puchase timedout: {}",
                                        timeoutLicense.getBokuServiceId());
                            }
                            if (callback != null) {
                                callback.callback(Boolean.valueOf(false));
                            }
                        }
                    };

                    // The attempt time is stored before purchasing, so
                    // isResubscribeIntervalReached measures the next interval from this attempt
                    // even if it times out.
                    settings.setLong(RESUBSCRIBE_TIME, System.currentTimeMillis());

                    LOG.warn("RefreshManager: resubscribing: {}", license.getBokuServiceId());

                    this.productManager.purchaseAsync(license, allowProductSubscription, true, 0L);
                    return;
                }
            }
        }
        // Reached when the licence list was null or no licence qualified; the caller then receives
        // false.
        if (callback != null) {
            callback.callback(Boolean.valueOf(false));
        }
    }

    public ProductHolder refreshLicenses(boolean forceUpdate) throws WrappedException {
        // forceUpdate bypasses the throttle, but shouldRefresh still runs, so an approved check
        // still updates lastRefreshTime.
        boolean needsUpdate = shouldRefresh(this.settings, this.productManager);

        LOG.warn("RefreshManager: refreshLicenses: {}, forceUpdate: {}",
                Boolean.valueOf(needsUpdate), Boolean.valueOf(forceUpdate));
        return this.productManager.getProductHolder(needsUpdate || forceUpdate, null, true);
    }

}
