/*
 * Base class for per-billing-method license handling. It keeps product licenses in a local
 * database through LicenseDataSource, caches them per product in licensesByProduct, and reconciles
 * them with the MMC server through MmcCommunications. fetchLicenses is the main read path: it
 * reads the cache or database, decides whether the server must be asked, then merges server
 * licenses with stored rows and creates or updates them. Purchases go through
 * updateAndSyncLicenseAfterPurchase, which adjusts local rows and can report to the server on a
 * TaskScheduler task that ends in the subclass's deliverResult. Database and cache work in this
 * class runs under the static LOCK.
 */
package billing2;

import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.Platform;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.logging.MoboLogger;

import app.core.BillingCategory;
import app.core.DateUtils;
import app.core.PrefKey;
import app.core.Preconditions2;
import app.core.PreferenceApi;
import app.core.TaskScheduler;
import app.core.ValueGetter;

import app.notifications.ProductLicense;

import app.stats3.MmcContext;

import billing.ProductManager;
import billing.ResubscribeManager;
import billing.mmc.CommunicationsResult;
import billing.mmc.MmcCommunications;
import billing.mmc.PurchaseToken;

import datasource.DataSourceFactory;
import datasource.LicenseDataSource;
import com.velledex.utilities.exceptions.DatabaseOperationsException;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import client.ClientContext;

import org.slf4j.Logger;

import listeners.BillingSetupListener;
import listeners.DialogListener;
import listeners.PermissionListener;
import listeners.PurchaseListener;
import listeners.SettingsChangeListener;

public abstract class LicenseManager implements Comparable {
    public static Logger logger = MoboLogger.INSTANCE.getLogger(LicenseManager.class.getName());
    /**
     * Static, so one monitor serves every manager instance and subclass; it guards open, query and
     * close of licenseDataSource and the licensesByProduct cache.
     */
    public static final Object LOCK = new Object();
    public ClientContext billingContext;
    public MmcCommunications mmcService;
    public LicenseDataSource licenseDataSource;
    public ProductManager listener;
    public BillingCategory listenerRegistry;
    public PreferenceApi preferences;
    public final ResubscribeManager renewalManager;
    public PurchaseListener callbackHandler;
    public final String responseCodeKey = "RESPONSE_CODE";
    public ProductLicense pendingLicense = null;
    public int counter;
    /**
     * Set by fetchLicenses: true while the database had no rows for the requested product, false
     * once rows were found.
     */
    public boolean firstLoad = true;

    /**
     * Cache from product id to that product's licenses, filled by getLicensesFromDb and
     * refreshLocalLicenseMap; the callers in this class touch it only while holding LOCK.
     */
    public HashMap<String, List<ProductLicense>> licensesByProduct = new HashMap<>();

    /**
     * The license data source is fetched once from the factory here, and the ResubscribeManager is
     * built on the same preferences object.
     */
    public LicenseManager(ClientContext context, DataSourceFactory dataSourceFactory, PreferenceApi preferences, MmcCommunications mmcService, BillingCategory listenerRegistry) {
        this.billingContext = context;
        this.preferences = preferences;
        this.licenseDataSource = dataSourceFactory.getLicenseDataSource();
        this.mmcService = mmcService;
        this.listenerRegistry = listenerRegistry;
        this.renewalManager = new ResubscribeManager(this.preferences);
    }


    public void onInit() {

    }

    /** The product manager that this manager reports licences to. */
    public void setProductManager(ProductManager productManager) {
        this.listener = productManager;
    }

    /** Stops the billing method's work when the product manager closes; nothing to stop by default. */
    public void stop() {
    }

    public boolean canAddLicense(ProductLicense license) {
        return true;
    }

    /**
     * A license counts as initialized when its id is in the BILLING_PROVIDER_INITIALIZED_LICENSES
     * string set; getLicensesFromServer uses this to reset licenses that are not yet initialized.
     */
    public boolean isLicenseInitialized(ProductLicense license) {
        String id = license.getLicenseId();
        boolean result = this.preferences.getStringSet(PrefKey.BILLING_PROVIDER_INITIALIZED_LICENSES).contains(id);
        if (result) {
            logger.warn("License {} already initialized", id);
        } else {
            logger.warn("License {} not yet initialized", id);
        }

        return result;
    }


    public boolean isRequiresSetup() {
        return false;
    }

    public abstract boolean handleLicenses(List<ProductLicense> licenses);

    public abstract void init();

    public abstract List<ProductLicense> queryLicenses(String productId, boolean forceQuery, DialogListener listener) throws WrappedException;

    public abstract List<ProductLicense> getLicenseDetails(ProductLicense license, SettingsChangeListener settingsListener) throws DatabaseOperationsException;

    public abstract ProductBillingMethod getBillingMethod();

    public abstract boolean purchase(ProductForClient product, ProductLicense license, String purchasePayload, int requestId, PurchaseListener listener, long purchaseDelay);

    public abstract boolean handleActivityResult(int requestCode, int resultCode, Object data);

    public abstract long getRemainingTime(ProductLicense license);

    public abstract void refreshLicense(ProductLicense license, PurchaseListener listener, boolean isPeriodicPoll, long currentTime);

    public abstract void addListener(PermissionListener listener);

    /**
     * Synchronous server call that returns the server's result without touching the database;
     * sendPurchaseToServer and reportLicenseToMmc call it from scheduled tasks, and the latter
     * passes a null token.
     */
    public CommunicationsResult reportPurchase(PurchaseToken purchase, ProductLicense license) {

        CommunicationsResult communicationsResult = mmcService.purchaseProduct(license, purchase, null);
        return communicationsResult;
    }

    /**
     * Rejects a null purchase on the caller's thread, before anything is scheduled.
     */
    public void sendPurchaseToServer(final PurchaseToken purchase, final ProductLicense license, final PurchaseListener purchaseListener, final int requestCode, final SimpleCallbackAPI callback) {
        if (purchase == null) {
            throw new NullPointerException("purchase cannot be null.");
        }

        // The server call, database writes and result delivery all run on the TaskScheduler task,
        // not on the caller's thread.
        TaskScheduler.INSTANCE.scheduleNow(new Runnable() {
            @Override
            public void run() {
                BillingResponseCode responseCode;
                CommunicationsResult result = LicenseManager.this.reportPurchase(purchase, license);
                List<ProductLicense> licenses = result.getResultList();
                // A non-empty server list is written to the database, and a write failure is only
                // logged.
                if (licenses != null && licenses.size() > 0) {
                    responseCode = BillingResponseCode.BILLING_RESPONSE_RESULT_OK;
                    boolean success = LicenseManager.this.updateLicensesInDb(licenses);
                    if (!success) {
                        LicenseManager.logger.error("could not update licenses in db.");
                    }
                } else {
                    // An empty or null server list still yields OK; the listener then gets the
                    // stored licenses for the purchased product instead.
                    responseCode = BillingResponseCode.BILLING_RESPONSE_RESULT_OK;
                    licenses = LicenseManager.this.getLicensesFromDb(license.getProductId());
                }

                // The optional callback fires with null after the database work and before the
                // listener gets its result.
                if (callback != null) {
                    callback.callback((Object) null);
                }

                LicenseManager.this.sendResult(purchaseListener, responseCode, licenses);
            }
        });
    }

    /**
     * Asks the server to unsubscribe, then writes each license it returns to the database. When it
     * returns none, the caller's license is written as given. Write failures are only logged, and
     * the server's list, possibly null or empty, is returned.
     */
    public List<ProductLicense> unsubscribe(ProductLicense license, String activityMsg, boolean removeMmc) {
        logger.warn("Billing: REMOVE unsubscribe");
        CommunicationsResult unsubscribeCommunication =
                mmcService.unsubscribe(license.getProductId(), license.getLicenseId(), license.getBillingMethod(), activityMsg, removeMmc);

        List<ProductLicense> licenses = unsubscribeCommunication.getResultList();
        if (licenses != null && licenses.size() > 0) {
            Iterator iterator = licenses.iterator();

            while (iterator.hasNext()) {
                ProductLicense lic = (ProductLicense) iterator.next();
                boolean success = updateLicenseInDb(lic);
                if (!success) {
                    logger.error("unsubscribe: error while updating for: " + lic.toString());
                }
            }
        } else {
            logger.error("there was a problem trying to unsubscribe productId in the MMC: {} licenseId: {}", license.getProductId(), license.getLicenseId());
            updateLicenseInDb(license);
        }
        return licenses;
    }


    public void addResubscribeLicense(ProductLicense license) {
        renewalManager.markForResubscribe(license);
    }

    public void setListener(ProductManager listener) {
        this.listener = listener;
    }

    /**
     * When useMMCExpiration is false, the stored expiration replaces the server's, and the stored
     * cancel date is copied unless the server license is resubscribed. The stored formatted price
     * is copied in every case.
     */
    public void syncLicenseExpiration(ProductLicense mmcLicense, ProductLicense dbLicense, boolean useMMCExpiration) {
        logger.warn("lastExp: {} setupMMCLicensesFromDB  dbLastDt: {} useMMCExpiration: {}", mmcLicense.getBokuServiceId(), dbLicense.getLastVerifiedExpirationDate(), useMMCExpiration);
        if (!useMMCExpiration) {
            mmcLicense.setLicenseExpirationDate(dbLicense.getLicenseExpirationDate(), true);

            if (!mmcLicense.isResubscribed()) {
                mmcLicense.setCancelledDate(dbLicense.getCancelledDate());
            }
        }

        mmcLicense.setFormattedLocalPrice(dbLicense.getFormattedLocalPrice());
    }


    /**
     * Default never asks for a refresh; fetchLicenses calls this to decide whether to query the
     * server when stored rows exist and no query was forced.
     */
    public boolean needsUpdate(List<ProductLicense> licenses) {
        return false;
    }

    /**
     * Keeps the CANCELLED_LICENSES string set in step with the license. A cancelled license with a
     * positive expiration adds its id if missing. A cancel date of zero takes the second branch,
     * which also marks a resubscribed license for resubscribe when none is pending. A positive
     * cancel date with zero expiration changes nothing.
     */
    public final void updateCancelledPreference(ProductLicense license) {
        String id;
        if (license.getCancelledDate() > 0L && license.getLicenseExpirationDate() > 0L) {
            boolean set = this.preferences.getStringSet(PrefKey.CANCELLED_LICENSES).contains(id = license.getLicenseId());
            if (!set) {
                logger.warn("Billing: cancelPref add: {} ", id);
                this.preferences.setStringPref(PrefKey.CANCELLED_LICENSES, id);
            }
        } else if (license.getCancelledDate() == 0L) {
            // Runs only when the id is already in the set; the branch logs a removal and passes
            // the id to hasStringPref.
            if (this.preferences.getStringSet(PrefKey.CANCELLED_LICENSES).contains(id = license.getLicenseId())) {
                logger.warn("Billing: cancelPref remove: {} ", id);
                this.preferences.hasStringPref(PrefKey.CANCELLED_LICENSES, id);
            }
            if (license.isResubscribed()) {
                // Unboxes the ResubscribeManager answer.
                boolean saved = this.hasResubscribePreference(license).booleanValue();
                if (!saved) {
                    this.renewalManager.markForResubscribe(license);
                }
            }
        }

    }

    public void updateLicenseAfterPurchase(PurchaseToken purchase, ProductLicense license, PurchaseListener purchaseListener, boolean providerPurchase, int requestCode) {
        updateAndSyncLicenseAfterPurchase(purchase, license, purchaseListener, providerPurchase, requestCode, null);
    }

    /**
     * Loads the product's licenses, adjusts them for the purchase, writes them all, marks a
     * license active, and optionally reports to the server. Example: buying level 200 when the
     * product has levels 100, 200 and 300 makes 100 and 200 unavailable; 300 stays as stored, and
     * only the bought license gets a new expiration.
     */
    public void updateAndSyncLicenseAfterPurchase(PurchaseToken purchase, ProductLicense purchased, PurchaseListener purchaseListener, boolean sendPurchaseToServer, int requestCode, final SimpleCallbackAPI callback) {
        logger.warn("updateAndSyncLicenseAfterPurchase");

        List<ProductLicense> licenses = this.getLicensesFromDb(purchased.getProductId());
        for (ProductLicense license:licenses) {
            this.markUnavailableIfLimitReached(license, purchased.getLevel());
            this.updatePurchasedExpiration(license, purchased);
            // The bought license is matched by id and loses any cancel date.
            if (license.getLicenseId().equals(purchased.getLicenseId())) license.setCancelledDate(0);
        }

        //update all licenses in the local db
        boolean success = this.updateLicensesInDb(licenses);
        if (!success) {
           logger.error("error updating licenses after purchase. If the server can't record the license, this purchase will become unknown. license purchased: " + purchased.getLicenseId());
        } else {
            logger.warn("licenses updated successfully in local db after purchase.");
        }

        // Set whether or not the database write succeeded.
        preferences.setBoolean(PrefKey.LICENSE_ACTIVE, true);

        //send the purchase to the MMC.
        if (sendPurchaseToServer) {
            logger.warn("sendPurchaseToServer");
            // The server report and the listener result happen asynchronously; this method returns
            // before they complete.
            this.sendPurchaseToServer(purchase, purchased, purchaseListener, requestCode, callback);
        } else {
            logger.warn("!sendPurchaseToServer");
        }

    }

    /**
     * Any license at or below the given level becomes unavailable; this never makes a license
     * available again.
     */
    public void markUnavailableIfLimitReached(ProductLicense check, int limit) {
        if (check.getLevel() <= limit) {
            logger.warn("set license available for purchase to false: " + check.getLicenseId());
            check.setAvailableForPurchase(false);
        }
    }

    /**
     * Acts only on the license whose id matches the purchase, and sets a new expiration from now
     * through DateUtils.dateWithOffset. Level 100 passes 1 in the fourth offset argument, 200
     * passes 1 in the first, and 300 passes 12 in the first. Other levels keep their expiration,
     * which is still copied to the purchased object.
     */
    public void updatePurchasedExpiration(ProductLicense check, ProductLicense purchased) {
        if (check.getLicenseId().equals(purchased.getLicenseId())) {

            if (check.getLevel() == 100) {
                Date date = new Date(System.currentTimeMillis());
                check.setLicenseExpirationDate(DateUtils.dateWithOffset(date, null, null, 1, null, null, null, null), true);
            } else if (check.getLevel() == 200) {
                Date date = new Date(System.currentTimeMillis());
                check.setLicenseExpirationDate(DateUtils.dateWithOffset(date, 1, null, null, null, null, null, null), true);
            } else if (check.getLevel() == 300) {
                Date date = new Date(System.currentTimeMillis());
                check.setLicenseExpirationDate(DateUtils.dateWithOffset(date, 12, null, null, null, null, null, null), true);
            }
            purchased.setLicenseExpirationDate(check.getLicenseExpirationDate(), true);
            logger.warn("update expiration time for purchased: " + check.getLicenseId() + ", to: " + check.getLicenseExpirationDate());
        }

    }

    public void onLicenseChanged(ProductLicense license) {
        return;
    }

    public void onReset() {
        return;
    }

    /**
     * Updates the row and, when exactly one row was not affected, falls back to inserting it.
     * Example: an update that affects 0 rows calls createLicenseInDb; if that also fails, the
     * error is logged and false is returned. Success runs the follow-up steps: cancelled
     * preference, listener callback and cache refresh.
     */
    public boolean updateLicenseInDb(ProductLicense license) {
        logger.warn("updateLicenseInDB: {}  expiration: {} cancel: {} providerExp: {} available: {} resubscribe: {}", license.getLicenseId(),
                license.getLicenseExpirationDate(), license.getCancelledDate(), license.getLastVerifiedExpirationDate(), license.isAvailableForPurchase(), license.isResubscribed());
        boolean result = false;
        // createLicenseInDb takes LOCK again from inside this block, which Java monitors allow for
        // the same thread.
        synchronized (LOCK) {
            try {
                licenseDataSource.open();
            } catch (SQLException ex) {
                logger.error("could not open license data source", ex);
                // A failed open returns false before any update is attempted.
                return result;
            }
            try {
                int rowsAffected = licenseDataSource.update(license);
                if (rowsAffected != 1 && !this.createLicenseInDb(license)) {
                    logger.error("error could not updateLicenseInDB nor create it. rows affected: {} for license: {}", rowsAffected, license.getLicenseId());
                } else {
                    updateCancelledPreference(license);
                    if (this.listener != null) {
                        this.listener.fireCallback();
                    }

                    // The cache refresh reads through the still-open data source, before the
                    // finally block closes it.
                    refreshLocalLicenseMap(license, licenseDataSource);
                    result = true;
                }
            } catch (SQLException ex) {
                logger.error("SQLException while calling licenseDatasource.update()");
            } finally {
                licenseDataSource.close();
            }
            logger.debug("updateLicenseInDB: {} retval: {}", license.getLicenseId(), result);
            return result;
        }
    }


    /**
     * Uses &= rather than &&, so every license is attempted even after a failure; an empty list
     * returns true.
     */
    public boolean updateLicensesInDb(List<ProductLicense> licenses) {
        boolean allUpdated = true;
        for (ProductLicense license : licenses) {
            allUpdated &= updateLicenseInDb(license);
        }
        return allUpdated;
    }

    /**
     * Refresh local license cache
     */
    public final void refreshLocalLicenseMap(ProductLicense license, LicenseDataSource source) {
        // Drops the cached entry, then reloads that product from the source passed in, which must
        // already be open; callers in this class do this while holding LOCK.
        logger.debug("updateLocalDBLicensesMap: {} ", license.getLicenseId());
        String productId = license.getProductId();

        licensesByProduct.remove(productId);

        List<ProductLicense> items = source.selectByProduct(productId);
        licensesByProduct.put(productId, items);
    }

    /**
     * Stamps the current time as the cancel date on the object only; nothing is written to the
     * database.
     */
    public ProductLicense cancelLicense(ProductLicense license) {
        logger.warn("Cancelling license: {}", license.getLicenseId());
        long timestamp = System.currentTimeMillis();
        license.setCancelledDate(timestamp);
        return license;
    }

    public boolean isActive() {
        return true;
    }

    public String getName() {
        return "";
    }

    public abstract void notifyListener(BillingSetupListener callback);

    /**
     * Casting a non-LicenseManager argument throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        LicenseManager licenseManager = (LicenseManager) o;
        return this.compareSelectionOrder(licenseManager);
    }

    /**
     * Only a PURCHASE sync reason triggers work: a scheduled reportPurchase with a null token,
     * whose result is discarded. Every other reason returns at once. A null sync reason would make
     * the enum switch throw NullPointerException.
     */
    public final void reportLicenseToMmc(ProductLicense license) {
        switch (license.getSyncReason()) {
            case NOT_NEEDED:
                logger.debug("Reporting not needed for: {}", license.getBokuServiceId());
                return;
            case PURCHASE:
                logger.warn("Reporting purchase to MMC");
                TaskScheduler.INSTANCE.scheduleNow(new Runnable() {
                    @Override
                    public void run() {
                        reportPurchase(null, license);
                    }
                });

                return;
            default:
                return;
        }
    }


    /**
     * Orders managers by their billing method's selection order, so sorting puts lower orders
     * first. Example: orders 1 and 3 give -1.
     */
    public int compareSelectionOrder(LicenseManager other) {
        int result;
        int selfOrder = this.getBillingMethod().getSelectionOrder();
        int otherOrder = other.getBillingMethod().getSelectionOrder();
        if (selfOrder < otherOrder) {
            result = -1;
        } else if (selfOrder > otherOrder) {
            result = 1;
        } else {
            result = 0;
        }

        return result;
    }


    /**
     * Inserts a full row built from the license's getters. Only SQLException is caught, so a null
     * type, price, billing method or date would throw out of this method. retval becomes true once
     * the insert returns, before the preference, callback and cache steps.
     */
    public final boolean createLicenseInDb(ProductLicense license) {
        boolean retval = false;
        synchronized (LOCK) {
            try {
                this.licenseDataSource.open();
            } catch (SQLException ex) {
                logger.error("could not open licenseDataSource ", ex);
                return retval;
            }
            try {
                this.licenseDataSource.insert(license.getProductId(),
                        license.getLicenseId(),
                        license.getLicenseType().toString(),
                        license.getLicenseDuration(),
                        license.getLocalizedLicenseName(),
                        license.getLocalizedShortDescription(),
                        license.getLocalizedLongDescription(),
                        license.getLocalizedPurchaseButtonTextInactive(),
                        license.getLocalizedPurchaseButtonTextActive(),
                        license.getPrice().toString(),
                        license.getLevel(),
                        license.isAvailableForPurchase(),
                        license.getLicenseExpirationDate(),
                        license.getCancelledDate(),
                        license.getCreateDate().getTime(),
                        license.getUpdateDate().getTime(),
                        license.getBokuServiceId(),
                        license.getBillingMethod().toString(),
                        license.getLocalizedPromoText(),
                        license.getDisplaySequence(),
                        license.getTrialPeriodMs(),
                        license.isResubDeferred());
                retval = true;

                // Same follow-up steps as a successful update: cancelled preference, listener
                // callback, then a cache refresh while the source is still open.
                updateCancelledPreference(license);
                ProductManager manager = this.listener;
                if (manager != null) {
                    this.listener.fireCallback();
                }

                refreshLocalLicenseMap(license, licenseDataSource);
            } catch (SQLException ex) {
                logger.error("SQLException while creating license", ex);
            } finally {
                licenseDataSource.close();
            }
            return retval;
        }

    }


    /**
     * Returns a boxed Boolean, which callers in this class unbox directly.
     */
    public Boolean hasResubscribePreference(ProductLicense license) {
        return this.renewalManager.isResubscribePending(license);
    }

    /**
     * A null product id always reloads the whole table and rebuilds the entire cache.
     */
    public List<ProductLicense> getLicences3() {
        return getLicensesFromDb(null);
    }

    /**
     * Maps level 100 to "inapp" and levels 200 and 300 to "subs"; any other level yields null.
     */
    public String getBillingType(ProductLicense license) {
        String billingType = null;
        switch (license.getLevel()) {
            case 100:
                billingType = "inapp";
                break;
            case 200:
            case 300:
                billingType = "subs";
        }

        return billingType;
    }

    /**
     * Returns null when MmcContext reports a disabling flag. Otherwise it works in two phases
     * under LOCK, with the server call between them so network time does not hold the lock.
     * Example: an empty database with two licenses from the server creates both rows and returns
     * the server list.
     */
    public List<ProductLicense> fetchLicenses(String productId, boolean forceQueryMMC, boolean licenseActive, DialogListener listener) {
        List<ProductLicense> licensesFromDB;
        List<ProductLicense> licensesFromMMC;
        boolean needCreate;

        if (MmcContext.hasDisablingFlag(preferences)) {
            return null;
        }

        synchronized (LOCK) {
            licensesFromDB = this.getLicensesFromDb(productId);
            needCreate = false;
            // When rows exist, each is reported according to its sync reason, and a refresh comes
            // from the argument or needsUpdate. With no rows, only creation is needed and
            // forceQueryMMC is cleared.
            if (licensesFromDB != null && licensesFromDB.size() > 0) {
                this.firstLoad = false;
                logger.warn("licenses from db: " + licensesFromDB.size());

                for (ProductLicense productLicense : licensesFromDB) {
                    logger.debug(productLicense.toString());
                    reportLicenseToMmc(productLicense);
                }

                if (!forceQueryMMC) {
                    forceQueryMMC = this.needsUpdate(licensesFromDB);
                }
            } else {
                logger.warn("no licenses found in DB, getting them from server.");
                this.firstLoad = true;
                needCreate = true;
                forceQueryMMC = false;
            }
        }

        logger.warn("getLicenses(String productId) needCreate: {} needUpdate: {} useMMCExpiration: {}", needCreate, forceQueryMMC, licenseActive);
        // No create and no refresh means only the cache or database answer is returned.
        if (!needCreate && !forceQueryMMC) {
            return getLicensesFromDb(productId);
        }

        // Returns null when the purchase state preference is unknown, which leads to the "No
        // licenses available" path below.
        licensesFromMMC = this.getLicensesFromServer(forceQueryMMC, productId, listener);

        synchronized (LOCK) {
            // Re-read because another thread may have stored rows while the server was being
            // queried; needCreate and firstLoad are then recomputed from that read.
            licensesFromDB = this.getLicensesFromDb(productId);
            if (needCreate) {
                needCreate = licensesFromDB == null || licensesFromDB.size() <= 0;
                this.firstLoad = needCreate;
            }

            if (needCreate || forceQueryMMC) {
                boolean success;
                if (licensesFromMMC != null && licensesFromMMC.size() > 0) {
                    logger.warn("licenses from server: {}", licensesFromMMC.size());
                    for (ProductLicense mmcLicense : licensesFromMMC) {
                        logger.debug("mmcLicense: id: {} expiration: {}", mmcLicense.getLicenseId(),
                                mmcLicense.getLicenseExpirationDate());
                        if (licensesFromDB != null && licensesFromDB.size() > 0) {
                            Iterator<ProductLicense> iterator = licensesFromDB.iterator();

                            while (iterator.hasNext()) {
                                ProductLicense dbLicense = iterator.next();
                                // Ids match case-insensitively; the first match syncs expiration,
                                // and a pending resubscribe preference forces the server license
                                // to resubscribed and not cancelled.
                                if (dbLicense.getLicenseId().equalsIgnoreCase(mmcLicense.getLicenseId())) {
                                    this.syncLicenseExpiration(mmcLicense, dbLicense, licenseActive);
                                    if (this.hasResubscribePreference(mmcLicense)) {
                                        logger.warn("found Resubscribe preference:{}{} set mmcLicense to true", mmcLicense.getProductId().toLowerCase(), mmcLicense.getLicenseId().toLowerCase());
                                        mmcLicense.setResubscribed(true);
                                        mmcLicense.setCancelledDate(0);
                                    }
                                    break;
                                }
                            }
                        }

                        logger.debug(mmcLicense.toString());
                        // Only subscription levels 200 and 300 that are resubscribed are added to
                        // the resubscribe list.
                        if (mmcLicense.getLevel() == 200 || mmcLicense.getLevel() == 300) {
                            logger.warn("Subscription license: {} resubscribed: {} ", mmcLicense.getLicenseId(), mmcLicense.isResubscribed());
                            if (mmcLicense.isResubscribed()) {
                                logger.warn("Adding local icense: {} to resubscribe list", mmcLicense.getLicenseId());
                                this.addResubscribeLicense(mmcLicense);
                            }
                        }

                        // Creation takes priority over update; a failure is logged and the loop
                        // continues with the next license.
                        if (needCreate) {
                            success = this.createLicenseInDb(mmcLicense);
                            if (!success) {
                                logger.error("could not create: " + mmcLicense.getLicenseId() + ", in the db.");
                            }
                        } else if (forceQueryMMC) {
                            success = this.updateLicenseInDb(mmcLicense);
                            if (!success) {
                                logger.error("could not update: " + mmcLicense.getLicenseId() + ", in the db.");
                            }
                        }
                    }
                } else {
                    logger.info("No licenses available from mmc.");
                }

                // A non-null server list is returned even when empty; only a null one falls back
                // to the stored rows.
                return licensesFromMMC != null ? licensesFromMMC : licensesFromDB;
            } else {
                return licensesFromDB;
            }
        }
    }

    /**
     * Get local licenses
     */
    public List<ProductLicense> getLicensesFromDb(String productId) {
        // A non-null product id already in the cache is served from the map without opening the
        // database; a null id or a cache miss reads the database and updates the cache. Database
        // errors return an empty list rather than null.
        List<ProductLicense> licenses = null;

        synchronized (LOCK) {
            if(productId == null || licensesByProduct.get(productId) == null) {
                try {
                    licenseDataSource.open();
                } catch (SQLException ex) {
                    Preconditions2.logMessage(Platform.isAppleUI(), "could not open license data source: {}", ex);
                    return Collections.emptyList();
                }
                try {
                    logger.warn("getLicensesFromDB, productId: {}", productId);
                    if (productId == null) {
                        licenses = licenseDataSource.selectAll();

                        // update local licenses cache
                        licensesByProduct.clear();
                        // Rebuilds the cache from scratch, grouping the full table into one
                        // LinkedList per product id.
                        for (ProductLicense item : licenses) {
                            if (licensesByProduct.get(item.getProductId()) == null) {
                                licensesByProduct.put(item.getProductId(), new LinkedList<>());
                            }
                            licensesByProduct.get(item.getProductId()).add(item);
                        }

                    } else {
                        licenses = licenseDataSource.selectByProduct(productId);
                        licensesByProduct.put(productId, licenses);
                    }

                } catch (SQLException ex) {
                    Preconditions2.logMessage(Platform.isAppleUI(), "SQLException accessing licenseDataSource: {}", ex);
                    return Collections.emptyList();
                } finally {
                    licenseDataSource.close();
                }
            } else {
                logger.debug("returning licenses from local map: {}", productId);
                // Returns the cached list itself, so callers that change its licenses change what
                // later cache reads return.
                licenses = licensesByProduct.get(productId);
            }
        }

        return licenses;
    }


    /**
     * Default server query by product id only; subclasses can override it to use the other
     * arguments.
     */
    public List<ProductLicense> queryServerLicenses(boolean needsUpdate, String productId, DialogListener listener) {
        CommunicationsResult result = mmcService.getLicensesForProduct(productId);
        return result.getResultList();
    }


    /**
     * Returns null, not an empty list, until PURCHASE_TO_MMC_STATE_KNOWN is set.
     */
    public List<ProductLicense> getLicensesFromServer(boolean needsUpdate, String productId, DialogListener listener) {
        if (!preferences.getBoolean(PrefKey.PURCHASE_TO_MMC_STATE_KNOWN)) {
            return null;
        }
        logger.warn("getLicensesFromServer, productId: " + productId);
        List<ProductLicense> licenses = queryServerLicenses(needsUpdate, productId, listener);

        long diff = preferences.getLong(PrefKey.ACTIVATE_ALL_LICENSES_MINS);
        if (!(licenses == null || licenses.isEmpty())) {
            // When the config forces a provider query and ACTIVATE_ALL_LICENSES_MINS is 0,
            // licenses not yet initialized get their expiration and cancel date reset to 0 before
            // fetchLicenses merges them.
            if (MoboConfigInstance.get().getGlobal().getBillingConfig().isForceProviderQuery() && diff == 0) {
                for (ProductLicense productLicense : licenses) {
                    if (!isLicenseInitialized(productLicense)) {
                        productLicense.setLicenseExpirationDate(0, false);
                        productLicense.setCancelledDate(0);
                    }
                }
            }
        }

        return licenses;
    }

    /**
     * Returns the shared ERROR constant after storing the localized purchase-failed title as its
     * message; that message stays on the constant afterward.
     */
    public BillingResponseCode getErrorResponse() {
        BillingResponseCode errorResponse = BillingResponseCode.BILLING_RESPONSE_RESULT_ERROR;
        errorResponse.setMessage(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.purchaseFailedPromptTitle.name()));
        return errorResponse;
    }

    /**
     * Wraps the list in a ListResult so the subclass's deliverResult can read it through
     * ValueGetter.
     */
    public void sendResult(PurchaseListener callbackHandler, BillingResponseCode code, List<ProductLicense> licenseList) {
        deliverResult(callbackHandler, code, new ListResult(licenseList));
    }

    public abstract void deliverResult(PurchaseListener callbackHandler, BillingResponseCode errorResponse, ValueGetter listGetter);

    /**
     * Holds a fixed license list that is handed out unchanged on every call.
     */
    public static class ListResult implements ValueGetter {
        public final List<ProductLicense> list;

        public ListResult(List<ProductLicense> list) {
            this.list = list;
        }

        @Override
        public Object func(Object args) {
            // The argument is cast to Void, so only null is accepted; any other object throws
            // ClassCastException.
            return this.getList((Void) args);
        }

        public List<ProductLicense> getList(Void args) {
            return this.list;
        }
    }
}
