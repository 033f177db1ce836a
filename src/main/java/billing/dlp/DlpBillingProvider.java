/*
 * Ties product licenses to a remote subscription service through a DlpVasClient. Purchases add a
 * subscription, unsubscribe concludes it, and license refreshes read its status to set expiration
 * and cancellation dates on each ProductLicense. Purchases run on TaskScheduler as Runnables built
 * by createPurchaseTask, which go through the static doPurchase into handlePurchase. Results reach
 * the PurchaseListener either directly or through sendPurchaseResult from the base class.
 * restorePurchases, canRestorePurchases and handlePurchase all check the client's subscriber state
 * before calling the service. updateLocalLicense also turns SMF off through SmfHelper when the
 * subscriber or the carrier is active.
 */
package billing.dlp;

import app.core.BillingCategory;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.TaskScheduler;
import app.core.TaskScheduler2;
import app.core.ValueGetter;
import app.notifications.ProductLicense;
import billing.mmc.MmcCommunications;
import billing.mmc.PurchaseToken;
import billing2.BillingProviderBase;
import billing2.BillingResponseCode;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.common.billing.provider.dish.schema.VasSubscriptionConcludeResponseJsonFields;
import com.velledex.common.billing.provider.dish.schema.VasSubscriptionResponseJsonFields;
import com.velledex.common.billing.provider.dish.schema.VasSubscriptionStatusResponseJsonFields;
import com.velledex.utilities.logging.MoboLogger;

import datasource.DataSourceFactory;

import oauth.AuthException;

import client.ClientContext;

import listeners.BillingSetupListener;
import licensing.DevOptions;
import listeners.DialogListener;
import listeners.PermissionListener;
import listeners.PurchaseListener;
import listeners.SettingsChangeListener;

import smf.SmfHelper;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.List;

import org.slf4j.Logger;

/**
 * The superclass is handed the same vasClient, and this class keeps its own typed reference for
 * the subscription calls below.
 */
public class DlpBillingProvider extends BillingProviderBase {
    /**
     * Static so the anonymous runnables and the static doPurchase can log through getLogger
     * without a provider instance.
     */
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(DlpBillingProvider.class.getName());


    /**
     * Client for every add, conclude and status call in this class; it is the same instance passed
     * to the superclass constructor.
     */
    public final DlpVasClient vasClient;


    public DlpBillingProvider(ClientContext context, DataSourceFactory dsFactory, PreferenceApi preferenceApi, MmcCommunications communications, BillingCategory billingCategory, DlpVasClient vasClient) {
        super(context, dsFactory, preferenceApi, communications, billingCategory, vasClient);
        this.vasClient = vasClient;


    }

    public static Logger getLogger() {
        return logger;
    }


    /**
     * Entry point for the Runnable from createPurchaseTask; it only forwards to handlePurchase on
     * the given provider, so all purchase logic stays in one instance method.
     */
    public static void doPurchase(DlpBillingProvider provider, PurchaseListener listener, ProductLicense license, boolean checkReminders) {
        provider.handlePurchase(listener, license, checkReminders);
    }


    /**
     * Expiration dates are set from the provider's responses.
     *
     * @return 0
     */
    @Override
    public long getRemainingTime(ProductLicense productLicense) {
        return 0;
    }


    /**
     * This provider keeps no state beyond its final client reference, so there is nothing to
     * reset.
     */
    @Override
    public void clearState() {
    }


    /**
     * Product, variant and price are ignored and reminders are off. It always returns true because
     * the actual outcome is delivered later through the listener.
     */
    @Override
    public boolean purchase(final ProductForClient productForClient, final ProductLicense license, final String variant, final int price, final PurchaseListener listener, final long timeout) {
        purchaseAsync(license, listener, false, timeout);
        return true;
    }

    @Override
    public void purchaseAsync(ProductLicense license, PurchaseListener listener, boolean checkReminders, long timeout) {
        logger.warn("DLP purchaseAsync");
        // The base class's scheduleTimeout receives its own purchase task together with the
        // listener and timeout.
        scheduleTimeout(listener, createPurchaseTask(license, listener, checkReminders), timeout);


        TaskScheduler scheduler = TaskScheduler.INSTANCE;
        // Runs a fresh purchase task immediately and keeps its future so the delayed watchdog
        // below can inspect or cancel it.
        final TaskScheduler2.TaskFuture future = scheduler.scheduleNow(createPurchaseTask(license, listener, checkReminders));
        // A timeout of zero means no watchdog is scheduled and the task runs unbounded.
        if (timeout != 0) {
            scheduler.scheduleDelayed(new Runnable() {
                @Override
                public void run() {
                    // If the task finished before the delay elapsed, the timeout is ignored and
                    // the listener hears nothing from the watchdog.
                    if (future.isDone()) {
                        getLogger().debug("Purchase: timeout but done");
                        return;
                    }
                    // The listener is told of the timeout before the task is cancelled; a null
                    // listener is tolerated here.
                    if (listener != null)
                        listener.onTimeout(license);

                    getLogger().warn("Purchase: timed out, cancelling task");
                    future.cancel();
                }
            }, timeout);

        }

    }

    @Override
    public void restorePurchases(final PermissionListener listener) {
        logger.warn("restorePurchases with listener");
        // When the subscriber check fails, nothing is restored and the listener gets no callback
        // at all.
        if (!vasClient.isSubscriberActive(true)) {
            return;
        }
        List<ProductLicense> licenses = getLicenses();
        for (final ProductLicense license : licenses) {

            ProductBillingMethod method = license.getBillingMethod();

            // Only licenses billed through this provider's method are refreshed; others are
            // skipped without any callback.
            if (method.equals(getBillingMethod())) {
                try {
                    logger.warn("restorePurchases for: {}", license.getLicenseId());
                    // Refreshes from the service with internalRestore set and no other licenses or
                    // dialog listener; the boolean is the base class's notifyLicenseReady result.
                    if (updateLocalLicense(license, null, true, null)) {
                        // Re-reads the license list after the refresh and searches it for the same
                        // id; on success the listener receives this refreshed list.
                        final List<ProductLicense> leftOverLicense = getLicenses();
                        for (ProductLicense currentActiveLicense : leftOverLicense) {
                            if (currentActiveLicense.getLicenseId().equals(license.getLicenseId())) {
                                // Success needs both no cancelled date and no expiry. For example,
                                // a license whose status came back inactive was stamped with a
                                // cancelled date in updateLocalLicense and so takes the failure
                                // branch.
                                if (!license.hasCancelledDate() && !license.isExpired()) {
                                    logger.warn("restore success with active license: {} expiration: {}",
                                            license.getLicenseId(), license.getLicenseExpirationDate());

                                    // Stores the active flag in preferences before the listener is
                                    // notified.
                                    context.setPref(PrefKey.LICENSE_ACTIVE, true);


                                    if (listener != null) {
                                        listener.onRestoreFinished(BillingResponseCode.BILLING_RESPONSE_RESULT_OK, leftOverLicense);
                                    }
                                    // Ends only the inner search; the outer loop goes on, so each
                                    // matching license can produce its own callback.
                                    break;
                                } else {
                                    logger.warn("restore failed for license: {} cancelled date: {} expiration: {}",
                                            license.getLicenseId(),
                                            license.getCancelledDate(),
                                            license.getLicenseExpirationDate()
                                    );

                                    if (listener != null) {
                                        listener.onRestoreFailed();
                                    }
                                }
                            }
                        }
                    } else {
                        if (listener != null) {
                            listener.onRestoreFailed();
                        }
                    }
                } catch (RuntimeException r) {
                    // A runtime failure during one license's refresh is reported as a failed
                    // restore, and the loop continues with the next license.
                    logger.error("DLP restorePurchases exception: ", r);
                    if (listener != null) {
                        listener.onRestoreFailed();
                    }
                }
            }
        }
    }


    // not used by this provider
    @Override
    public boolean acknowledgePurchases(List<ProductLicense> licenses) {
        return false;
    }

    @Override
    public List<ProductLicense> unsubscribe(final ProductLicense ent, SettingsChangeListener listener) {
        logger.warn("DLP unsubscribe");
        boolean unsubscribeSuccess = false;
        try {
            // Asks the service to end the subscription identified by the license's service id.
            VasSubscriptionConcludeResponseJsonFields response = vasClient.concludeSubscription(ent.getBokuServiceId());
            if (response != null) {
                // Success is judged only by the presence of an end date. That date becomes the
                // expiration and cancellation is stamped with the current time, so the license
                // stays usable until the end date.
                if (response.endDate != null) {
                    unsubscribeSuccess = true;
                    ent.setLicenseExpirationDate(VasJsonParser.parseIsoDate(response.endDate), true);
                    ent.setCancelledDate(System.currentTimeMillis());
                    logger.error("DLP unsubscribed: {} expDate {}", ent.getBokuServiceId(), response.endDate);
                } else {
                    logger.error("DLP unsubscribed failed: {}", ent.getBokuServiceId());
                }
            } else {
                logger.error("DLP unsubscribed failed: {}", ent.getBokuServiceId());
            }
        } catch (VasErrorResponseException vasex) {
            // A service error response is only logged; unsubscribeSuccess stays false, so the
            // method still returns null below.
            logger.error("DLP unsubscribed exception: ", vasex);
        } catch (ParseException | AuthException | URISyntaxException | IOException e) {
            logger.error("DLP unsubscribed exception: ", e);
            return null;
        }

        if (unsubscribeSuccess) {
            // Only a concluded subscription yields a license list, built from the updated license
            // by collectLicenses.
            return collectLicenses(ent, null, false);
        }

        return null;

    }

    @Override
    public boolean canRestorePurchases() {
        // Same check and argument as restorePurchases and handlePurchase use, so a false result
        // here matches the cases where those return early.
        boolean isActive = vasClient.isSubscriberActive(true);
        if (!isActive) {
            logger.error("Unable to restorePurchases due to active SMF or inactive DLP Subscriber ");
        }
        return isActive;
    }


    @Override
    public boolean supportsDeferredPurchase() {
        return false;
    }


    @Override
    public boolean updateLocalLicense(ProductLicense productLicense, List<ProductLicense> otherLicense, boolean internalRestore, DialogListener dialogListener) {

        // Opens the update that finishLicenseUpdate closes at the end; every path below reaches
        // that call.
        super.prepareUpdate();
        // Unlike the other call sites, this check passes false.
        boolean subscriptionActive = vasClient.isSubscriberActive(false);
        if (!subscriptionActive) {
            // Even with no active subscriber, an active carrier (checked or refreshed by the
            // client) disables SMF. The license gets no new dates in this branch.
            if (vasClient.isCarrierActiveOrRefresh()) {
                logger.warn("DLP updateLocalLicenseWithProvider: subscriber not active, but carrier is active.  Disable SMF");
                SmfHelper.disableSmf(context);
            }
            logger.warn("DLP updateLocalLicenseWithProvider: subscriber not active");
        } else {
            // An active subscriber always disables SMF before its status is requested.
            SmfHelper.disableSmf(context);
            VasSubscriptionStatusResponseJsonFields subStatus = null;
            try {
                // Any failure leaves subStatus null, which is only logged below; the license keeps
                // its previous dates.
                subStatus = vasClient.getSubscriptionStatus(productLicense.getBokuServiceId());


            } catch (VasErrorResponseException vasex) {


                logger.warn("DLP updateLocalLicenseWithProvider: exception {}", vasex.getMessage());
            } catch (AuthException | URISyntaxException | ParseException | IOException e) {
                logger.error("DLP updateLocalLicenseWithProvider: exception: {}", e.getMessage());
            }


            if (subStatus != null) {
                logger.warn("subscriptionStatusResponse: {}", subStatus);
                try {
                    long expirationDate = subStatus.getExpirationDateMillis();
                    // A nonzero developer option replaces the service's expiration, and the minute
                    // count is passed where a date is otherwise given.
                    long minutesToExpire = DevOptions.getMinutesToExpire(context);
                    if (minutesToExpire != 0) {
                        logger.warn("DLP updateLocalLicenseWithProvider: using dev option minutesToExpire: {}", minutesToExpire);
                        productLicense.setLicenseExpirationDate(minutesToExpire, true);
                    } else {
                        logger.warn("DLP updateLocalLicenseWithProvider: setExpiration: {}", expirationDate);
                        productLicense.setLicenseExpirationDate(expirationDate, true);
                    }

                    // An inactive status stamps a cancelled date only if none is stored, so
                    // repeated refreshes keep the first stamp. An active status clears it back to
                    // 0, as for a subscription taken up again.
                    if (!subStatus.isSubscriptionActive()) {
                        if (productLicense.getCancelledDate() == 0) {
                            long dateNow = System.currentTimeMillis();
                            logger.warn("DLP updateLocalLicenseWithProvider: setCancelledDate: {}", dateNow);
                            productLicense.setCancelledDate(dateNow);
                        }
                    } else {
                        productLicense.setCancelledDate(0);
                    }


                    // Only unexpired licenses are marked active; expired ones still fall through
                    // to the shared tail below.
                    if (!productLicense.isExpired()) {
                        markLicenseActive(productLicense);
                    }


                } catch (ParseException e) {
                    // A bad date leaves expiration and cancellation as they were, and the license
                    // is still made available below.
                    logger.error("updateLocalLicenseWithProvider DLP failed to parse subscription exp date: {}", e.getMessage());
                }


            } else {
                logger.warn("DLP subscription not active: {}", productLicense.getBokuServiceId());


            }
        }

        // Every path, including an inactive subscriber or a failed status request, marks the
        // license available and finishes the update. The return value therefore comes from
        // notifyLicenseReady, not from the service outcome.
        productLicense.setAvailableForPurchase(true);
        productLicense.setAvailableOnDevice(true);
        finishLicenseUpdate(productLicense);


        logger.warn("updateLocalLicenseWithProvider {} initialize and setAvailable", productLicense.getLocalizedLicenseName());
        return notifyLicenseReady(productLicense);


    }


    @Override
    public ProductBillingMethod getBillingMethod() {
        // restorePurchases compares each license's billing method against this value to pick the
        // licenses it refreshes.
        return ProductBillingMethod.DISH_PREMIUM_SERVICE;
    }


    /**
     * Each call builds a new Runnable bound explicitly to this provider, so the same license can
     * be scheduled more than once.
     */
    public final Runnable createPurchaseTask(final ProductLicense license, final PurchaseListener listener, final boolean checkReminders) {
        return new Runnable() {
            @Override
            public void run() {
                doPurchase(DlpBillingProvider.this, listener, license, checkReminders);
            }
        };
    }


    public final void handlePurchase(final PurchaseListener listener, final ProductLicense license, boolean checkReminders) {
        // Taken before any network call and used as the token's purchase time on success.
        long time = System.currentTimeMillis();
        boolean successInAddingSub = false;

        // Here the listener must be non-null. A failed subscriber check reports not-authorized
        // without contacting the service.
        if (!vasClient.isSubscriberActive(true)) {
            listener.onPurchaseResult(BillingResponseCode.BILLING_RESPONSE_CLIENT_NOT_AUTHORIZED, null);
            return;
        }
        PurchaseToken token = new PurchaseToken();
        try {
            // Asks the service to add the subscription for the license's service id.
            VasSubscriptionResponseJsonFields result = vasClient.addSubscription(license.getBokuServiceId());
            if (result != null) {
                try {
                    long minutesToExpire = DevOptions.getMinutesToExpire(context);
                    // A nonzero developer option overrides the expiration returned by the service,
                    // as in updateLocalLicense.
                    if (minutesToExpire != 0) {
                        logger.warn("DLP purchaseAsync: using dev option minutesToExpire: {}", minutesToExpire);
                        license.setLicenseExpirationDate(minutesToExpire, true);
                    } else {
                        license.setLicenseExpirationDate(result.getExpirationDateMillis(), true);
                    }
                    license.setCancelledDate(0);

                } catch (ParseException e) {
                    logger.error("On addResponse, DLP failed to parse subscription exp date: {}", e.getMessage());
                    // A response whose date cannot be parsed is treated as a failed purchase, even
                    // though the service accepted it.
                    listener.onPurchaseResult(BillingResponseCode.BILLING_RESPONSE_RESULT_ERROR, null);
                    return;
                }


                license.setCancelledDate(0);
                successInAddingSub = true;
                // The token carries the service's purchase id as the order id and the license id
                // as the set id for sendPurchaseResult.
                token.setOrderId(result.purchaseId);
                token.setSetId(license.getLicenseId());
                logger.warn("DLP purchaseAsync: setToken purchaseId: {} setId: {}", token.getOrderId(), token.getSetId());

            } else {
                // A null response is reported as an error, and the success flag stays false, so no
                // result is sent below.
                listener.onPurchaseResult(BillingResponseCode.BILLING_RESPONSE_RESULT_ERROR, null);
                logger.error("DLP purchaseAsync: addSubResponse is null");
            }
        } catch (VasErrorResponseException vasex) {
            // A conflict (an existing subscription) can still end as success. The status is
            // fetched and, if active, the license dates are refreshed. The token then carries only
            // the purchase time, with no order or set id.
            if (VasJsonParser.isConflictError(vasex)) {
                try {
                    VasSubscriptionStatusResponseJsonFields result = vasClient.getSubscriptionStatus(license.getBokuServiceId());

                    // get active Sub, then extend ent expiration
                    if (result != null && result.isSubscriptionActive()) {


                        try {
                            long minutesToExpire = DevOptions.getMinutesToExpire(context);
                            if (minutesToExpire != 0) {
                                logger.warn("DLP purchaseAsync: using dev option minutesToExpire: {}", minutesToExpire);
                                license.setLicenseExpirationDate(minutesToExpire, true);
                            } else {

                                license.setLicenseExpirationDate(result.getExpirationDateMillis(), true);
                            }
                            license.setCancelledDate(0);

                            // set variables to notify listener of success
                            successInAddingSub = true;

                        } catch (ParseException e) {
                            logger.error("On VasErrorResponseException, DLP failed to parse subscription exp date: {}", e.getMessage());
                        }


                    }
                } catch (VasErrorResponseException | AuthException | URISyntaxException | ParseException | IOException e) {
                    logger.error("DLP purchaseAsync exception: duplicate or existing subscription, failed to get subscription status: {}", e.getMessage());
                    listener.onPurchaseResult(BillingResponseCode.BILLING_RESPONSE_RESULT_ERROR, null);
                }


            } else {
                // Any other service error is reported as a generic billing error.
                logger.error("DLP purchaseAsync exception: " + vasex.getMessage());
                listener.onPurchaseResult(BillingResponseCode.BILLING_RESPONSE_RESULT_ERROR, null);
            }
        } catch (AuthException | URISyntaxException | ParseException | IOException e) {
            // Auth, address, parse and I/O failures from the add call are all reported as the same
            // generic error.
            listener.onPurchaseResult(BillingResponseCode.BILLING_RESPONSE_RESULT_ERROR, null);
        }


        // Only the success paths reach sendPurchaseResult, with the token stamped with the start
        // time.
        if (successInAddingSub) {
            token.setPurchaseTime(time);
            sendPurchaseResult(token, license, listener, true, -1);
        }
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Object data) {
        // This provider does not use activity results, so every request is left unhandled.
        return false;
    }

    @Override
    public void deliverResult(final PurchaseListener listener, final BillingResponseCode resultCode, final ValueGetter mLicenses) {
        // A null listener gets nothing; otherwise the callback runs as a scheduled task instead of
        // on the caller's thread.
        if (listener != null) {
            TaskScheduler.INSTANCE.scheduleNow(new Runnable() {
                @Override
                public void run() {

                    // The license list is produced only when the task runs, by calling func(null)
                    // and casting the result; a null getter gives a null list.
                    listener.onPurchaseResult(resultCode, mLicenses != null ? (List<ProductLicense>) mLicenses.func(null) : null);

                }
            });

        }

    }


    @Override
    public void notifySetupFinished(BillingSetupListener listener) {
        // Setup needs no service round trip, so OK is reported at once on the caller's thread.
        if (listener != null) {
            listener.onBillingSetupFinished(BillingResponseCode.BILLING_RESPONSE_RESULT_OK);
        }
    }
}
