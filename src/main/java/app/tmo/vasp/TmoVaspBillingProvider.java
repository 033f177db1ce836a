/*
 * Billing provider for a subscriber-based plan, where licenses follow the subscriber's feature
 * list rather than in-app purchases. The constructor requires an AbstractSubscriberClient and
 * refreshes its DAT token on the background scheduler. updateLocalLicense fetches and caches the
 * feature list. It extends an expired license whose feature is present and expires an unexpired
 * service-plan license whose feature is absent. The purchase, unsubscribe and error paths fail a
 * state check instead of doing work.
 */
package app.tmo.vasp;

import com.velledex.agent.messaging.model.LicenseType;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.common.billing.provider.tmobile.schema.apigee.FeatureJsonFields;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.Platform;
import com.velledex.utilities.logging.MoboLogger;

import app.core.BillingCategory;
import app.core.PrefKey;
import app.core.Preconditions2;
import app.core.PreferenceApi;
import app.core.TaskScheduler;
import app.core.ValueGetter;
import app.notifications.ProductLicense;

import billing.mmc.MmcCommunications;
import billing2.ApiGeeErrorException;
import billing2.BillingProvider;
import billing2.BillingProviderBase;
import billing2.BillingResponseCode;
import billing2.WrappedException;

import datasource.DataSourceFactory;

import java.util.List;

import client.ClientContext;

import org.slf4j.Logger;

import listeners.BillingSetupListener;
import listeners.DialogListener;
import listeners.PurchaseListener;
import listeners.SettingsChangeListener;

public class TmoVaspBillingProvider extends BillingProviderBase {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(TmoVaspBillingProvider.class.getSimpleName());

    /**
     * The same object as billingProvider, typed as the subscriber client. It is set in the
     * constructor.
     */
    public AbstractSubscriberClient tmoVaspManager;
    /**
     * Feature list cached between calls. It is fetched again when still null or when
     * purchaseHandled is true, and left as it was when the fetch throws.
     */
    public FeatureJsonFields[] featureInfos;

    public TmoVaspBillingProvider(
            ClientContext clientContext,
            DataSourceFactory dataSourceFactory,
            PreferenceApi preferences,
            MmcCommunications mmcCommunications,
            BillingCategory billingCategory,
            BillingProvider billingProvider) {
        super(clientContext, dataSourceFactory, preferences, mmcCommunications, billingCategory, billingProvider);
        LOG.warn("TmoVaspBillingProvider: isStaging: {}", this.preferences.getBooleanPref(PrefKey.IS_STAGING_ENVIRONMENT));
        // Any other provider type fails the state check and leaves tmoVaspManager null.
        if (billingProvider instanceof AbstractSubscriberClient) {
            tmoVaspManager = (AbstractSubscriberClient) billingProvider;
        } else {
            Preconditions2.checkState(false, "TmoVaspManager required");
        }
        // Initialize the DAT token in the background
        TaskScheduler.INSTANCE.scheduleNow(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on TaskScheduler, so construction does not wait on the token request. A
                    // WrappedException is logged with its cause's message when it has a cause,
                    // otherwise with its own message.
                    tmoVaspManager.refreshDatToken();
                } catch (WrappedException e) {
                    LOG.error("Failed to initialize DAT token: {}", e.getCause() == null ? e.getMessage() : e.getCause().getMessage());
                }
            }
        });
    }

    @Override
    public long getExpirationGrace(ProductLicense licenseKey) {
        // Zero means there is no grace period after expiry.
        return 0;
    }

    @Override
    public void initializeState() {
    }

    @Override
    public boolean purchaseSubscription(final ProductForClient psaProduct,
                                        final ProductLicense licenseKey,
                                        final String upgradeDowngradeId,
                                        final int prorationMode,
                                        final PurchaseListener purchListener,
                                        final long uidMillis) {
        // Purchases are not offered by this provider, so the state check is made to fail.
        Preconditions2.checkState(false, "Purchase not available in TSWF");
        return false;
    }

    @Override
    public void applyPurchase(ProductLicense licenseKey,
                              PurchaseListener purchListener,
                              boolean showDialogs,
                              final long uidMillis) {
        Preconditions2.checkState(false, "Purchase not available in TSWF");
    }

    @Override
    public boolean isReportingEnabled(List activeReceipts) {
        return false;
    }

    @Override
    public List unsubscribe(ProductLicense licenseKey,
                            SettingsChangeListener dlgListener) {
        // Unsubscribing is not offered either; the state check fails and no list is returned.
        Preconditions2.checkState(false, "Unsubscribe not available in TFB");
        return null;
    }

    @Override
    public boolean supportsRenewal() {
        return false;
    }

    /**
     * Refreshes the feature info of an active subscriber.
     * If the license's feature is active and the license is expired, the expiration date is extended.
     * If the feature is missing from an unexpired service plan license, the license is cancelled.
     */
    @Override
    public boolean updateLocalLicense(final ProductLicense licenseKey,
                                      List activeAddons,
                                      boolean purchaseHandled,
                                      DialogListener dialogListener) {
        // Feature checks run only for an active subscriber. processLicense and isLicenseValid
        // below run in every case.
        if (tmoVaspManager.isSubscriberActive(purchaseHandled)) {
            // purchaseHandled forces a new fetch, so a purchase that was just handled sees the
            // current features.
            if (featureInfos == null || purchaseHandled) {
                try {
                    featureInfos = tmoVaspManager.getFeatureInfo(purchaseHandled);
                } catch (ApiGeeErrorException e) {
                    LOG.warn("updateLocalLicenseWithProvider: getFeatureInfo ApiGeeErrorException: {}", e.getMessage());
                } catch (IllegalStateException e) {
                    LOG.error("updateLocalLicenseWithProvider: IllegalStateException: ", e);
                }
            }

            updateState();

            // The license's Boku service ID is the SKU looked for in each feature entry.
            final String tmoSku = licenseKey.getBokuServiceId();

            boolean isFeatureActive = false;
            // Stops at the first feature that has the SKU. An expired license then gets a new
            // expiration through updateExpirationAndNotify.
            for (FeatureJsonFields feature : featureInfos) {
                if (feature.hasFeature(tmoSku)) {
                    isFeatureActive = true;
                    if (licenseKey.isExpired()) {
                        LOG.warn("SMF: updateLocalWithFeature: activate: {}", tmoSku);
                        // The welcome dialog flag is set only when the license already had an
                        // expiration date, not when that date is 0.
                        if (licenseKey.getLicenseExpirationDate() != 0) {
                            preferences.putBooleanPref(PrefKey.SHOW_WELCOME_DIALOG, true);
                        }
                        // Length of the extension, taken from the global billing configuration.
                        final long intervalMills = MoboConfigInstance.get().getGlobal().getBillingConfig().getServicePlanCheckIntervalMills();
                        updateExpirationAndNotify(licenseKey, intervalMills);
                    }
                    break;
                }
            }

            // Cancels only when all four hold: the license has not expired,
            // ACTIVATE_ALL_LICENSES_MINS is 0, the type is SERVICE_PLAN and no feature matched. A
            // license extended above has isFeatureActive set to true, so it is kept.
            if (licenseKey.getLicenseExpirationDate() > System.currentTimeMillis()
                    && preferences.getLongPref(PrefKey.ACTIVATE_ALL_LICENSES_MINS) == 0
                    && licenseKey.getLicenseType().equals(LicenseType.SERVICE_PLAN)
                    && !isFeatureActive) {
                LOG.warn("VASP: !isFeatureActive cancelling: {}", licenseKey.getBokuServiceId());
                cancelLicense(licenseKey);
            }
        }

        processLicense(licenseKey);

        return isLicenseValid(licenseKey);
    }


    @Override
    public void onSetup(BillingSetupListener dialogAct) {
    }

    @Override
    public void onError(PurchaseListener licenseKey, BillingResponseCode responseCode, final ValueGetter productSetCodeGetter) {
        Preconditions2.checkState(false, "Purchase not available in TSWF");
    }

    @Override
    public ProductBillingMethod getBillingMethod() {
        // J2ObjC builds report the iOS billing method; other platforms report the plain one.
        if (Platform.isJ2Objc()) {
            return ProductBillingMethod.SPRINT_PREMIUM_SERVICE_IOS;
        } else {
            return ProductBillingMethod.SPRINT_PREMIUM_SERVICE;
        }
    }

    // Expires the license now and reports it
    public final ProductLicense cancelLicense(ProductLicense license) {
        // Setting the expiration to the current time ends the license at once. reportLicense then
        // sends it with no purchase listener.
        license.setLicenseExpirationDate(System.currentTimeMillis(), true);
        reportLicense(license, null, false);
        return license;
    }

    public final void updateExpirationDate(final ProductLicense licenseKey) {
        // The local expiration is reset to the last verified value before that value is sent to
        // the billing provider.
        licenseKey.setLicenseExpirationDate(licenseKey.getLastVerifiedExpirationDate(), true);
        // If the provider rejects the update, the license is submitted as a purchase so that the
        // reporting still completes.
        if (!billingProvider.updateExpiration(licenseKey, licenseKey.getLastVerifiedExpirationDate())) {
            LOG.warn("Update expiration date failed resubmit as purchase to complete reporting");
            submitPurchase(null, licenseKey);
        }
    }

    public final void updateExpirationAndNotify(final ProductLicense licenseKey, long intervalMills) {
        // The new expiration counts from now, not from the old date. Example: now 1,000,000 with
        // an interval of 3,600,000 ms gives 4,600,000, however long ago the old date passed.
        final long newExpiration = System.currentTimeMillis() + intervalMills;
        final long oldExpiration = licenseKey.getLicenseExpirationDate();
        licenseKey.setLicenseExpirationDate(newExpiration, true);
        // Clearing the cancelled date marks the license as no longer cancelled.
        licenseKey.setCancelledDate(0);

        LOG.warn("SMF: updateLicenseExpirationDateAndNotifyMmcPlanRenewal: {}, {}", licenseKey.getLicenseId(), licenseKey.getLicenseExpirationDate());
        // The server-side update runs in the background through updateExpirationDate, and this
        // method returns before it finishes.
        TaskScheduler.INSTANCE.scheduleNow(new Runnable() {
            @Override
            public void run() {
                updateExpirationDate(licenseKey);
            }
        });
        LOG.warn("SMF: Reporting Plan Expiration Date from: {} to: {}", oldExpiration, newExpiration);
    }

    @Override
    public boolean onMessage(int what, int arg1, Object message) {
        // No messages are handled here.
        return false;
    }


}
