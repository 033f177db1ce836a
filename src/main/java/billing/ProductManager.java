/*
 * Manages one billing category's products and licenses across an ordered list of billing methods,
 * each served by a LicenseManager that the factory builds and that is cached in billingProviders
 * under the method's enum name. loadProductHolder is the central path: for each enabled method,
 * getProduct2 resolves the product from the local product database or the MMC service, then that
 * method's provider queries its licenses. The combined results set the holder's expired flag, the
 * LICENSE_ACTIVE preference and the preferred BILLING_METHOD. Methods named in the
 * DISABLED_BILLING_METHODS preference set are dropped from billingMethods and their providers
 * removed. Purchase, restore, unsubscribe and sync calls look up the provider for a license's
 * billing method and delegate to it. Three locks are used: productHolderLock serializes holder
 * loads per instance, loadingLock guards the async loading flag, and licenseLock guards product
 * database access inside getProduct2.
 */
package billing;

import com.velledex.agent.messaging.model.LicenseType;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.apache.commons.StringUtils;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.SettingsDefaults;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.DatabaseOperationsException;
import com.velledex.utilities.exceptions.MissingPermissionException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.cache3.DeviceInfo;
import app.core.BillingCategory;
import app.core.Preconditions2;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.TaskScheduler;
import app.notifications.ProductLicense;
import app.otp.LicenseHelper;
import app.stats3.MmcContext;
import app.subscription.SubscriptionListener;

import billing.mmc.MmcCommunications;

import billing2.BillingResponseCode;
import billing2.LicenseManager;
import billing2.LicenseManagerFactory;
import billing2.WrappedException;

import datasource.DataSourceFactory;
import datasource.LicenseDataSource;
import dataaccess.ProductStore;

import client.ClientContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

import licensing.BillingCallbacks;
import listeners.BillingSetupListener;
import licensing.DevOptions;
import listeners.DialogListener;
import listeners.PermissionListener;
import licensing.ProductHolder;
import listeners.PurchaseListener;
import listeners.SettingsChangeListener;

import static billing2.BillingResponseCode.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
import static billing2.BillingResponseCode.BILLING_RESPONSE_RESULT_ERROR;
import static billing2.BillingResponseCode.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED;
import static billing2.BillingResponseCode.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE;
import static billing2.BillingResponseCode.BILLING_RESPONSE_RESULT_OK;

public abstract class ProductManager {

    /**
     * Set of ProductForClient last stored by getLicensesFromServer or getDbLicenses; it stays null
     * until one of them runs, and subscribePremiumFeature buys against its first element.
     */
    public Set products;

    /**
     * Static, so it is shared by every instance; getProduct2 holds it while reading or writing the
     * product database and productsFromDb, and deliberately releases it during the MMC request.
     */
    public static final Object licenseLock = new Object();
    /**
     * Static lock guarding the per-instance loading flag used by getProductHolderAsync to merge
     * overlapping non-forced loads.
     */
    public static final Object loadingLock = new Object();

    public static final Logger log = MoboLogger.INSTANCE.getLogger(ProductManager.class.getSimpleName());

    /**
     * Set to true by shutdown, after the providers have been stopped.
     */
    public boolean closed;
    /**
     * Raw map from ProductBillingMethod.name() to LicenseManager; addBillingProvider rebuilds it
     * if it is null, and getBillingMethods and getBillingProviders throw IllegalStateException
     * when it is null.
     */
    public Map billingProviders = new HashMap();
    public final PreferenceApi preferences;
    public final UiHelper cacheManager;
    public final SubscriptionListener analytics;
    public LicenseManagerFactory billingProviderFactory;
    /**
     * Per-instance monitor; loadProductHolder checks that the caller holds it, so holder loads on
     * one instance run one at a time.
     */
    public final Object productHolderLock = new Object();

    public MmcCommunications mmcLicenseService;
    public final BillingCategory category;
    /**
     * Ordered list of billing methods: loadProductHolder tries them in this order and falls back
     * to element 0 as the preferred method. updateBillingMethods replaces it with a filtered copy,
     * so a method removed once is not added back even if it is enabled later.
     */
    public ProductBillingMethod[] billingMethods;

    public DeviceInfo deviceInfo;
    public ProductStore productDatabase;
    public LicenseDataSource licenseDataSource;

    public final SettingsDefaults settingsDefaults;
    public DataSourceFactory ds;

    public ClientContext eventBus;

    /**
     * Set by getProduct2 to true when the returned product came from the local product database
     * rather than the server; loadProductHolder copies it into each holder.
     */
    public boolean productsFromDb;

    /**
     * Optional hook run by fireCallback; null means nothing is registered.
     */
    public SimpleCallbackAPI callback;
    /**
     * True from the moment an async load is accepted until its task finishes; read and written
     * only under loadingLock.
     */
    public boolean loading;

    public String unknownBillingId = "-1@";

    /**
     * ProductManager Constructor
     */
    public ProductManager(final LicenseManagerFactory billingProviderFactory,
        final ClientContext eventBus,
        final DataSourceFactory datasource,
        final MmcCommunications mmcLicenseService,
        final BillingCategory category,
        final ProductBillingMethod[] billingMethods,
        final PreferenceApi preferences,
        final DeviceInfo deviceInfo,
        final SettingsDefaults settingsDefaults,
        final UiHelper cacheManager,
        final SubscriptionListener analytics
    ) {

        // Field assignments come before updateBillingMethods below, because that call reads
        // preferences and billingMethods and can build providers through the factory and the MMC
        // service.
        this.billingProviderFactory = billingProviderFactory;
        this.mmcLicenseService = mmcLicenseService;
        this.category = category;
        this.billingMethods = billingMethods;
        this.preferences = preferences;
        this.deviceInfo = deviceInfo;
        this.ds = datasource;
        this.eventBus = eventBus;
        // Both data sources are taken from the factory once here and reused by every later
        // database call.
        productDatabase = datasource.getProductDatabase();
        licenseDataSource = datasource.getLicenseDataSource();
        this.settingsDefaults = settingsDefaults;
        this.cacheManager = cacheManager;
        this.analytics = analytics;

        log.warn("ProductManager constructor called, category={}, billingMethods={}, billingProviderFactory class:{}",
                category, billingMethods,
                billingProviderFactory.getClass().getName());
        // Runs last so that every field it reads is already assigned. Providers it creates receive
        // this instance through getBillingProvider before any subclass constructor body has run.
        updateBillingMethods();
    }


    /**
     * Get the product holder, or an empty one while deep link activation is enabled.
     *
     * @param forceUpdate      true to force an update
     * @param isShowWaitDialog passed on to the billing providers
     * @param isPurchaseDialog true if we are in purchase dialog
     * @return the product holder
     * @throws WrappedException if there was an error while trying to load product license(s)
     */
    public ProductHolder getProductHolder(final boolean forceUpdate, DialogListener isShowWaitDialog, boolean isPurchaseDialog) throws WrappedException {
        // While deep link activation is on, an empty, non-expired holder is returned without
        // contacting providers, the database or preferences.
        if (isDeepLinkActivationEnabled(preferences)) {
            ProductHolder productHolder = new ProductHolder();
            productHolder.setProducts(new HashSet<ProductForClient>());
            productHolder.setLicenses(new ArrayList<ProductLicense>());
            productHolder.setExpired(false);
            return productHolder;
        }
        // Takes productHolderLock itself, because loadProductHolder rejects callers that do not
        // hold it.
        synchronized (productHolderLock) {
            return loadProductHolder(forceUpdate, isShowWaitDialog, isPurchaseDialog);
        }
    }

    /**
     * Loads the product holder in the background and reports the result to the callbacks.
     *
     * @param forceUpdate true to force an update, even while another load is running
     * @param callbacks   receives the loaded product holder or the error
     */
    public void getProductHolderAsync(final boolean forceUpdate, final BillingCallbacks callbacks) {

        // When LicenseHelper.isUpgradeRequired() is false, the error callback fires at once and no
        // task is scheduled; the loading flag is left untouched.
        if (!LicenseHelper.isUpgradeRequired()) {
            callbacks.onProductHolderLoadError(new NotFoundException("No license enabled features"));
            log.warn("Billing: getProductHolderAsync no license enabled features");
            return;
        }

        log.warn("Billing: getProductHolderAsync started, forceUpdate={}", forceUpdate);
        // A non-forced request that arrives while a load is running returns without any callback,
        // so its caller hears nothing. A forced request always proceeds, even alongside a running
        // load; the two then queue on productHolderLock inside getProductHolder.
        synchronized (loadingLock) {
            if (loading && !forceUpdate) {
                log.warn("Billing: already loading product holder async");
                return;
            }
            loading = true;
        }

        // The load runs on the TaskScheduler, so callbacks fire on that thread rather than the
        // caller's; callback() casts its argument to Void and hands it to loadAsync.
        TaskScheduler.INSTANCE.scheduleCallback(new SimpleCallbackAPI() {

            public void loadAsync(Void v) {
                try {
                    // The callbacks object is also passed as the DialogListener for the providers;
                    // a deep link activation holder comes back empty and is reported as loaded.
                    ProductHolder productHolder = getProductHolderDefault(forceUpdate, callbacks);
                    callbacks.onProductHolderLoaded(productHolder);
                } catch (WrappedException e) {
                    log.error("Billing: getProductHolderAsync error", e);
                    // Only WrappedException is reported to the callbacks; any other exception
                    // leaves the task after the finally block has cleared the flag.
                    callbacks.onProductHolderLoadError(e);
                } finally {
                    // The flag is cleared in finally so that a failed load does not block later
                    // non-forced loads.
                    synchronized (loadingLock) {
                        // A forced run can overlap another run, so another run may already have
                        // cleared the flag when it finishes; the check allows that only when this
                        // run was forced.
                        Preconditions2.checkState(loading || forceUpdate, "Not getting product holder when setting loading flag to false");
                        loading = false;
                    }
                }
            }

            @Override
            public void callback(Object result) {
                loadAsync((Void) result);
            }
        });

    }

    /**
     * Get the ProductHolder based on selected preferences
     * @param forceUpdate                       if we should get services from the server
     * @param dialogListener                    passed on to the billing providers
     * @param isPurchaseDialog                  true if we are in purchase dialog
     * @return productHolder                    the productHolder with the list of current licenses
     * @throws WrappedException                 if there was an error while trying to load product license(s)
     */
    public final ProductHolder loadProductHolder(final boolean forceUpdate, DialogListener dialogListener, boolean isPurchaseDialog) throws WrappedException {
        // Callers must hold productHolderLock; getProductHolder is the path that takes it.
        Preconditions2.checkState(Thread.holdsLock(productHolderLock));

        // Refilters disabled methods first, so the loop below works only on the methods still
        // enabled.
        updateBillingMethods();

        ProductHolder productHolder = new ProductHolder();
        List<ProductLicense> currentLicenses = new ArrayList<ProductLicense>();
        Set<ProductForClient> products = new HashSet<ProductForClient>();
        // Stays true unless at least one license across all methods is not expired; it is forced
        // to false later when no product was found at all.
        boolean holderExpired = true;
        // Set when a method returns no licenses or fails; when it is set, LICENSE_ACTIVE is left
        // as it was, because the results are incomplete.
        boolean noProducts = false;
        // Lowest selection order seen so far; it starts at UNKNOWN's order, so a license's method
        // replaces it only with a strictly lower value.
        int minSO=ProductBillingMethod.UNKNOWN.getSelectionOrder();
        // Combined across every method processed so far, not reset per method. For example, method
        // A with one expired license leaves it true, and method B with one active license then
        // makes it false.
        boolean allExpired=true;
        // The preferred method is the stored BILLING_METHOD name unless this is a forced update or
        // no preference exists; in those cases it is billingMethods[0].
        log.warn("Billing: getProductHolder, forceUpdate: {} billing method set? {} as: {} ",forceUpdate,preferences.getStringValue(PrefKey.BILLING_METHOD, false), preferences.getStringValue(PrefKey.BILLING_METHOD));
        //Check billing method, if set use default to limit options
        ProductBillingMethod prefBillingMethod = (!forceUpdate && preferences.hasPref(PrefKey.BILLING_METHOD)) ? ProductBillingMethod.valueOf(preferences.getStringValue(PrefKey.BILLING_METHOD)) : billingMethods[0];
        if (forceUpdate) {
            log.warn("Billing: Billing getProductHolder force update: forcing billing method: {} default: {}", prefBillingMethod, preferences.getStringValue(PrefKey.BILLING_METHOD));
        }
        // Each iteration resolves one method's product and then asks that method's provider for
        // licenses for the product's id.
        for (ProductBillingMethod billingMethod : billingMethods) {
             /* get product from server or from database */
            if (isBillingMethodDisabled(billingMethod, preferences)) {
                // A method disabled since the filtering above is skipped, and its cached provider
                // is dropped.
                log.warn("Billing: getProductHolder billing method: {} is disabled", billingMethod);
                removeBillingProvider(billingMethod);
                continue;
            }
            log.warn("getLicenses billingMethod: {}", billingMethod.toString());
            ProductForClient product = null;
            try {
                // A null product means getProduct2 found the MMC disabling flag; the method is
                // skipped without marking noProducts.
                product = getProduct2(forceUpdate, billingMethod, isPurchaseDialog);
                log.warn("Billing: getProductHolder getLicenses productId: {}", product != null ? product.getProductId() : null);
                if (product == null) {
                    continue;
                }
                // The product joins the holder's set even if its licenses turn out empty.
                products.add(product);
                log.warn("Billing: getLicenses productId: " + product.getProductId());

                /* get the specific billing provider for the billing method */
                final LicenseManager billingProvider = getBillingProvider(billingMethod);
                final String productId = product.getProductId();
                // Licenses come back with the cache manager attached as localizer; a null list is
                // treated the same as an empty one below.
                final List<ProductLicense> current = getLicensesFromProvider(billingProvider, productId, forceUpdate, dialogListener);
                if (current != null && current.size() > 0) {
                    for (ProductLicense license : current) {
                        // The bitwise and evaluates isExpired() for every license; holderExpired
                        // turns false on the first active one.
                        allExpired = allExpired & license.isExpired();
                        if (!license.isExpired()) {
                            log.warn("Billing: getProductHolder holderExpired set to false");
                            holderExpired = false;
                        }
                    }
                    // The preferred method is changed only when some license so far is active or
                    // the holder's product set is still null.
                    if(!allExpired || productHolder.getProducts()==null){
                        // The first license's billing method stands for the whole list.
                        ProductBillingMethod billingMethodLic = current.get(0).getBillingMethod();
                        // Strict comparison keeps the earliest method on ties. If minSO is 5 and
                        // the license's method has order 2, minSO becomes 2 and BILLING_METHOD is
                        // written; a later method with order 3 leaves it alone.
                        if (billingMethodLic.getSelectionOrder() < minSO) {
                            minSO = billingMethodLic.getSelectionOrder();
                            log.warn("Billing: getProductHolder setting billing method in preferences: {}", billingMethodLic);
                            prefBillingMethod = billingMethodLic;
                            preferences.setStringValue(PrefKey.BILLING_METHOD,  prefBillingMethod.name());
                        }
                    }
                    // Makes sure a provider is cached for the product's own billing method, which
                    // may differ from the loop's method.
                    this.addBillingProvider(product.getProductBillingMethod());
                    currentLicenses.addAll(current);
                } else {
                    // An empty or null license list marks the run incomplete but lets the loop
                    // continue with the next method.
                    noProducts = true;
                }
            } catch (MissingPermissionException | WrappedException | NotFoundException e) {
                // While deep link activation is on, these errors are not reported or thrown at
                // all.
                if (!isDeepLinkActivationEnabled(preferences)) {
                    // A missing phone-state or phone-numbers permission flags the holder with a
                    // permission error instead of failing the load.
                    if (e instanceof MissingPermissionException
                            && (((MissingPermissionException)e).getMissingPermission().equals(PHONE_STATE_PERMISSION) || ((MissingPermissionException)e).getMissingPermission().equals(PHONE_NUMBERS_PERMISSION))) {
                        log.error("getlicenses RPS exception");
                        productHolder.setPermissionError(true);
                    } else {
                        if (e instanceof WrappedException) {
                            // A WrappedException leaves the whole load; licenses gathered so far
                            // are discarded with the unfinished holder.
                            throw (WrappedException) e;
                        }
                        log.error("Billing: getLicenses(ProductHolder) - Unexpected error", e);
                    }
                }
                // Any of these checked errors that is not rethrown stops the loop, so later
                // methods are not queried.
                noProducts = true;
                break;
            } catch (RuntimeException re) {
                log.error("getLicenses(ProductHolder) - RuntimeException Exception", re);
                noProducts = true;
            } finally {
                // The finally block also runs on continue, so the holder ends up with
                // productsFromDb from the last getProduct2 call.
                productHolder.setProductsFromDb(productsFromDb);
            }
        }

        productHolder.setLicenses(currentLicenses);
        productHolder.setProducts(products);
        log.warn("Billing: getProductHolder licenses set in product holder: {}", productHolder.getLicenseCount());
        // A holder with no products must not carry licenses, and it is reported as not expired
        // instead of keeping the initial true.
        if (products.isEmpty()) {
            Preconditions2.checkState(currentLicenses.isEmpty(), "Unexpected licenses without products");
            holderExpired=false;
        }
        productHolder.setExpired(holderExpired);
        log.warn("getProductHolder expired? {}", holderExpired);

        // LICENSE_ACTIVE is written only when no method ended with an empty license list or an
        // error.
        if (!noProducts) {
            log.warn("getProductHolder set LICENSE_ACTIVE {}", !holderExpired);
            setLicenseActive(!holderExpired);
        }

        return productHolder;
    }

    /**
     * Getter for product
     *
     * @return current instance variable representing the product to licenses
     */
    public Set getProducts() {
        // Returns the shared set itself, which may be null before any load.
        log.warn("getProducts current count: {}", products == null ? "null" : products.size());
        return products;
    }

    /**
     * Reads this category's products with an open and close around each call; it returns null on
     * SQLException.
     */
    public List getProductsFromDatabase() {
        log.debug("getProductsFromDatabase category={}", category);
        List products = null;
        try {
            productDatabase.open();
            products = productDatabase.getProductsByCategory(category);
        } catch (SQLException e) {
            log.error("SQLException accessing productDataSource", e);
        } finally {
            // The close in finally runs even if open or the query threw.
            productDatabase.close();
        }

        return products;
    }

    /**
     * Returns null until PURCHASE_TO_MMC_STATE_KNOWN is set; getProduct2 then treats the server as
     * having no products. The flag argument is passed to getProducts2 as given; getProduct2
     * supplies its isPurchaseDialog value.
     */
    public final List getMmcLicenses(boolean isShowWaitDialog) throws MissingPermissionException {
        if (!preferences.getBooleanValue(PrefKey.PURCHASE_TO_MMC_STATE_KNOWN)) {
            return null;
        } else {
            return mmcLicenseService.getProducts2(category, preferences, isShowWaitDialog);
        }
    }

    /**
     * Creates the LicenseManager for the given billing method through the factory.
     *
     * @param billingMethod used to select the proper billing provider/service
     * @param fetchLicenses passed on to the factory
     * @return the LicenseManager for the billing method
     * @throws NotFoundException if a proper billing provider/service cannot be found
     */
    public LicenseManager createBillingProvider(final ProductBillingMethod billingMethod, final boolean fetchLicenses) throws NotFoundException {
        // Returns whatever the factory builds; unlike getBillingProvider, it does not read or
        // update the billingProviders cache.
        return billingProviderFactory.getManager(billingMethod, fetchLicenses);
    }

    /**
     * Passes the license to its method's provider through onLicenseChanged, creating and caching
     * that provider if needed.
     */
    public void handleUnsubscribeFail2(final ProductLicense productLicense) {
        final LicenseManager licenseManager = getBillingProvider(productLicense.getBillingMethod());
        // Null only when the factory has no manager for the method or the method is disabled and
        // was already cached.
        if (licenseManager == null) {
            log.error("handleUnsubscribeFail() billing provider is null, is there no provider available for productId: {}", productLicense.getProductId());
            return;
        }
        log.debug("handleUnsubscribeFail: billingProvider={}", licenseManager.getBillingMethod().toString());
        licenseManager.onLicenseChanged(productLicense);

    }

    /**
     * Hands the listener to every cached provider, in HashMap iteration order.
     */
    public void notifyProviders(BillingSetupListener listener) {
        for(Iterator<LicenseManager> it = billingProviders.values().iterator(); it.hasNext(); ) {
            LicenseManager lm = it.next();
            lm.notifyListener(listener);
        }
    }


    /**
     * Delegates to the provider's getRemainingTime; it returns 0 when no provider can be obtained
     * for the license's method.
     */
    public long initFreePeriod(ProductLicense productLicense){
        final LicenseManager licenseManager = getBillingProvider(productLicense.getBillingMethod());
        if (licenseManager == null) {
            log.error("could not get billing provider to initialize free period");
            return 0;
        }
        return licenseManager.getRemainingTime(productLicense);
    }

    public boolean verifyLicense(ProductLicense productLicense){
        // Searches only providers already cached, without creating one, and asks the first whose
        // method matches; it returns false when none matches.
        for (LicenseManager licenseManager : (Collection<LicenseManager>) billingProviders.values())
        {
            if(licenseManager.getBillingMethod().equals(productLicense.getBillingMethod())){
                return licenseManager.canAddLicense(productLicense);
            }
        }
        return false;
    }

    /**
     * If a callback has been registered, fire it
     */
    public void fireCallback() {
        // Does nothing when no callback is registered; otherwise the callback is invoked with a
        // null result.
        if (callback == null) {
            return;
        }
        callback.callback(null);
    }


    /**
     * Sync licenses on upgrade
     */
    public void onUpgrade(){

        log.warn("onUpgrade");

        // The global billing config can switch the upgrade refresh off entirely.
        if(!MoboConfigInstance.get().getGlobal().getBillingConfig().isRefreshLicensesOnUpgrade()) {
            log.warn("onUpgrade: refreshLicensesOnUpgrade is false, skipping");
            return;
        }

        // Resets the initialized-licenses set to empty and the last check time to the default
        // date, then schedules a forced async reload whose callbacks only log; the forced load
        // runs even if another load is already in progress.
        preferences.setSetValue(PrefKey.BILLING_PROVIDER_INITIALIZED_LICENSES, Collections.<String>emptySet());
        preferences.setLongValue(PrefKey.LAST_LICENSE_CHECK_TIME, SettingsDefaults.DEFAULT_DATE.getDefaultLong());

        /* reload the product holder to get the current active licenses */
        getProductHolderAsync(true, new BillingCallbacks() {

            @Override
            public void onProductHolderLoaded(ProductHolder productHolder) {
                log.warn("onUpgrade: productHolder loaded count={}, licenseActive= {}", productHolder.getLicenseCount(), preferences.getBooleanValue(PrefKey.LICENSE_ACTIVE));
            }

            @Override
            public void onProductHolderLoadError(Exception e) {
                log.error("onUpgrade: onProductHolderLoadError", e);
            }

            @Override
            public void unableToValidateService(String message, String title, String code) {
                log.error("onUpgrade: unableToValidateService errorDescription={}, errorCode={}", message, title);
            }

        });
    }


    /**
     * Buys through the provider of the license's billing method; with no provider, the listener
     * gets BILLING_UNAVAILABLE and a null list.
     */
    public void purchase(final ProductForClient product, final ProductLicense productLicense, final String skuDetails, final int resultCode, final PurchaseListener purchaseListener, final long purchaseWaitMillis) {

        //getting the BillingProvider from the given productLicense
        final LicenseManager billingProvider = getBillingProvider(productLicense.getBillingMethod());
        if (billingProvider == null) {
            log.error("could not get billing provider for billing method {} in order to purchase", productLicense.getBillingMethod());
            purchaseListener.onPurchaseResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
        } else {
            log.debug("purchase: billingProvider={}", billingProvider.getBillingMethod().toString());
            // When the license asks for a deferred resubscribe, the store is not contacted: the
            // license is marked for resubscribe, saved locally, and reported asynchronously.
            if(productLicense.shouldDeferResub()) {
                // markForResubscribe returns the license used for the report, while the database
                // update below stores the original productLicense.
                final ProductLicense deferred = new ResubscribeManager(preferences).markForResubscribe(productLicense);
                if (billingProvider.updateLicenseInDb(productLicense)) {
                    // Send resubscribe event
                    TaskScheduler.INSTANCE.scheduleNow(new Runnable() {
                        @Override
                        public void run() {
                            billingProvider.reportPurchase(null, deferred);
                        }
                    });
                    List licenses = getDbLicenses();
                    // After a successful update the database must hold licenses; the listener then
                    // receives OK with the full database list.
                    Preconditions2.checkState(!licenses.isEmpty(), "Deferred purchase with no local DB licenses");
                    purchaseListener.onPurchaseResult(BILLING_RESPONSE_RESULT_OK, licenses);
                } else {
                    log.warn("failed to update purchase in DB: {} exp: {}", productLicense.getLicenseId(), productLicense.getLicenseExpirationDate());
                    // A failed database update answers ERROR, and no resubscribe report is
                    // scheduled.
                    purchaseListener.onPurchaseResult(BILLING_RESPONSE_RESULT_ERROR, null);
                }
            } else {
                // Otherwise the provider runs the purchase itself and reports to the listener.
                billingProvider.purchase(product, productLicense, skuDetails, resultCode, purchaseListener, purchaseWaitMillis);
            }
        }
    }

    /**
     * Asks the license's provider to refresh the license and report to the listener; with no
     * provider, it answers BILLING_UNAVAILABLE and a null list.
     */
    public void purchaseAsync(final ProductLicense productLicense, final PurchaseListener purchaseListener, final boolean fallBackToGoogle, final long purchaseWaitMillis) {
        // getting the BillingProvider from the given productLicense
        final LicenseManager billingProvider = getBillingProvider(productLicense.getBillingMethod());
        if (billingProvider == null) {
            log.error("could not get billing provider for billing method {} in order to purchaseAsync", productLicense.getBillingMethod());
            purchaseListener.onPurchaseResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
        } else {
            billingProvider.refreshLicense(productLicense, purchaseListener, fallBackToGoogle, purchaseWaitMillis);
        }
    }

    /**
     * Clears all current active products and licenses from the DB as well as from MMC.
     * @return True if both the MMC and the client side DB were wiped, false otherwise
     */
    public boolean resetClient() {
        boolean mmcDeleted = false;
        boolean localDeleted = false;
        log.warn("PM: ResetClient");
        // MMC licenses are deleted first, and the local data is cleared only if that succeeds; a
        // failed MMC delete leaves the local database untouched.
        mmcDeleted = mmcLicenseService.deleteAllActiveLicenses();
        if (mmcDeleted) {
            mmcDeleted = true;
            //update db
            if (!clearLocalProducts()) {
                localDeleted = false;
                log.warn("CLIENT_RESET: delete local products failed");
            } else {
                localDeleted = true;
            }
        } else {
            mmcDeleted = false;
            log.warn("CLIENT_RESET: delete MMC active licenses failed");
        }
        log.warn("PM: ResetClient mmc: {}, client: {}", mmcDeleted, localDeleted);
        // True only when both the MMC delete and the local clear succeeded.
        return (mmcDeleted && localDeleted);
    }

    /**
     * Restores purchases by asking the enabled billing providers one after another.
     *
     * @param listener The callback to fire when purchase restoring completes
     */
    public void restorePurchases(final PermissionListener listener) {
        // Builds a chain over the enabled cached providers, sorted by their natural order. Each
        // provider reports to the shared combineListener, which either finishes on an active
        // license or hands the chain to the next provider.
        log.warn("restorePurchases: with listener");
        final List<LicenseManager> providers = new ArrayList<LicenseManager>();
        // Only providers already in billingProviders take part; disabled methods are skipped.
        for (Object o : billingProviders.values()) {
            final LicenseManager bp = (LicenseManager) o;
            if (isBillingMethodDisabled(bp.getBillingMethod(), preferences)) {
                log.warn("restorePurchases: ignore billing method disabled: {}", bp.getBillingMethod());
                continue;
            }
            providers.add(bp);
        }

        // Sort the license managers so we try to restore from providers in order
        Collections.sort(providers);

        // This iterator is shared with combineListener below, so every callback consumes the next
        // provider from the same position.
        final Iterator<LicenseManager> iterator = providers.iterator();
        final int size = providers.size();
        log.warn("restorePurchase iterator size: {}", size);


        // Wraps the caller's listener so analytics are recorded before it is notified.
        final RestoreCallbackWrapper restoreCallbackWrapper = new RestoreCallbackWrapper(analytics, listener);

        PermissionListener combineListener = new PermissionListener() {

            @Override
            public void onRestoreFinished(BillingResponseCode resultCode, List list) {
                log.warn("restorePurchases: onRestoreFinished");
                // The first license that is not expired ends the chain with success:
                // LICENSE_ACTIVE is set and the caller gets this provider's result and list.
                if (list != null) {
                    // This local iterator hides the provider iterator only inside this block; the
                    // checks after the block use the shared provider iterator again.
                    Iterator iterator = list.iterator();

                    while (iterator.hasNext()) {
                        ProductLicense licenseInfo = (ProductLicense) iterator.next();
                        if (!licenseInfo.isExpired()) {
                            ProductManager.this.setLicenseActive(true);
                            restoreCallbackWrapper.onRestoreFinished(resultCode, list);
                            log.warn("restorePurchases: active license restored: {}", licenseInfo.getBokuServiceId());
                            return;
                        }
                    }
                }

                // With no active license yet, the next provider is tried if one remains.
                if (iterator.hasNext()) {
                    LicenseManager lm = (LicenseManager) iterator.next();
                    log.warn("restorePurchase: next BP: {}", lm.getBillingMethod().name());

                    // Only an active provider continues the chain; an inactive one ends it with a
                    // failure instead of being skipped.
                    if (lm.isActive()) {
                        lm.addListener(this);
                    } else {
                        restoreCallbackWrapper.onRestoreFailed();
                    }
                } else {
                    log.warn("restorePurchase: all BP finished. restorePurchaseCallerListener.onRestoreFinished()");
                    // No provider returned an active license, so the last provider's result code
                    // and list are passed on as they are.
                    restoreCallbackWrapper.onRestoreFinished(resultCode, list);
                }
            }

            @Override
            public void onRestoreFailed() {
                log.warn("restorePurchases: onRestoreFailed");
                // A failure moves on to the next provider in the same way as an unsuccessful
                // finish.
                if (iterator.hasNext()) {
                    LicenseManager lm = iterator.next();
                    log.warn("restorePurchase: next BP: {}", lm.getBillingMethod().name());

                    if (lm.isActive()) {
                        lm.addListener(this);
                    } else {
                        restoreCallbackWrapper.onRestoreFailed();
                    }
                } else {
                    log.warn("restorePurchase: all BP failed. restorePurchaseCallerListener.onRestoreFailed()");
                    // Every provider failed, so the caller receives a single failure.
                    restoreCallbackWrapper.onRestoreFailed();
                }
            }

        };

        // add the first
        LicenseManager lm = (LicenseManager) iterator.next();
        // The first provider is registered without the isActive check that later providers get.
        log.warn("restorePurchase: first BP: {}", lm.getBillingMethod().name());

        lm.addListener(combineListener);

    }

    /**
     * Add the given billingMethod to the instance variable Map of billing providers.
     *
     * @param billingMethod the billingMethod type used to create a new LicenseManager instance
     */

    public final void addBillingProvider(ProductBillingMethod billingMethod) {

        // A null map is rebuilt, and the new provider is then created and added below.
        if (billingProviders == null) {
            billingProviders = new HashMap<>();
        } else if (billingProviders.containsKey(billingMethod.name())) {
            // An existing entry is checked again for being disabled and removed if so; otherwise
            // it is kept and no new manager is made.
            if(isBillingMethodDisabled(billingMethod, preferences)) {
                removeBillingProvider(billingMethod);
                log.warn("billing provider exist for {} and is disabled, removed from BP list", billingMethod.name());
            } else {
                log.warn("billing provider already exist for {}", billingMethod.name());
            }

            return;
        }
        try {
            // The MMC service's enabled state is passed as the factory's fetchLicenses argument.
            final LicenseManager manager = billingProviderFactory.getManager(billingMethod, mmcLicenseService.isEnabled());
            // The key comes from the manager's own billing method, not from the requested one.
            billingProviders.put(manager.getBillingMethod().name(), manager);
            log.warn("setting billing provider: {} {}", billingMethod.name(), System.identityHashCode(this));
        } catch (NotFoundException e) {
            log.error("Billing Provider not available: {}", billingMethod);
        }

        log.warn("total billing providers: {}", billingProviders.size());
    }

    /**
     * Writes LICENSE_ACTIVE only when the value changes, so repeated calls with the same value
     * cause no preference write.
     */
    public final void setLicenseActive(final boolean licenseActive) {
        if (preferences.getBooleanValue(PrefKey.LICENSE_ACTIVE) != licenseActive) {
            log.warn("setLicenseActive: now={}", licenseActive);
            preferences.setBooleanValue(PrefKey.LICENSE_ACTIVE, licenseActive);

        }
    }

    /**
     * Compares the license type by enum name against every LicenseType constant; it returns true
     * on the first match and false if none matches.
     */
    public static boolean isLicenseTypeKnown(final ProductLicense productLicense) {
        final LicenseType licenseType = productLicense.getLicenseType();
        boolean known = false;
        for (LicenseType lt : LicenseType.values()) {
            if (lt.name().equals(licenseType.name())) {
                return true;
            }
        }
        return known;
    }

    public void subscribePremiumFeature(final PurchaseListener callback, final ProductLicense productLicenseInfo, final String skuDetails) {
        log.warn("Billing: subscribePremiumFeature");
        // getDbLicenses also replaces the products set with the database products, which the
        // purchase below draws from.
        final List currentLicenses = getDbLicenses();
        // The skuDetails string becomes the id under which the wrapper records purchase analytics.
        final PurchaseListener restoreCallbackWrapper = new PurchaseCallbackWrapper(callback, analytics, skuDetails);
        ProductLicense found = null;
        for (Iterator<ProductLicense> iterator = currentLicenses.iterator(); iterator.hasNext(); ) {
            final ProductLicense current = iterator.next();
            // License ids are compared ignoring case, and the first match wins.
            if (StringUtils.equalsIgnoreCase(current.getLicenseId(), productLicenseInfo.getLicenseId())) {
                found = current;
                break;
            }
        }
        if (found == null) {
            log.error("Billing: ProductLicense not found");
            // An unknown license id answers ITEM_UNAVAILABLE together with the current database
            // licenses.
            restoreCallbackWrapper.onPurchaseResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, currentLicenses);
        } else if (!found.isExpired() && found.getCancelledDate() == 0) {
            log.warn("Billing: attempting to repurchase license that is not expired and not cancelled.");
            restoreCallbackWrapper.onPurchaseResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, currentLicenses);
        } else {
            log.warn("Billing: attempting to purchase: {}", found.getBokuServiceId());
            // Purchases against the first element of products, with the license type's text as
            // skuDetails, the method-specific result code and the configured purchase timeout.
            purchase((ProductForClient) products.iterator().next(), found, found.getLicenseType().toString(), getPurchaseResultCode(found), restoreCallbackWrapper, MoboConfigInstance.get().getGlobal().getBillingConfig().getPurchaseTimeoutMS());
        }
    }

    /**
     * Synchronizes the database licenses with the given licenses.
     *
     * @param newLicenses that are to be set to active, others will be inactive
     * @return True if the synchronization was successful, false otherwise
     */
    public boolean syncLicenses(final List newLicenses) {
        // A null map fails the sync instead of creating providers.
        if (billingProviders == null) {
            log.error("billing provider is null, is there no provider available?");
            return false;
        }

        // Use the billing provider of the first license
        final LicenseManager bp0 = getBillingProvider(((ProductLicense) newLicenses.get(0)).getBillingMethod());
        // The provider is chosen from the first license's method, and the whole list goes to that
        // one provider's handleLicenses.
        if (bp0 == null) {
            log.error("could not get billing provider to sync licenses");
            return false;
        }
        return bp0.handleLicenses(newLicenses);
    }

    /**
     * Stops every cached provider; a null map is skipped.
     */
    public final void stopProviders() {
        if (billingProviders != null) {
            Iterator iterator = billingProviders.values().iterator();
            while (iterator.hasNext()) {
                LicenseManager lm = (LicenseManager) iterator.next();
                lm.stop();
            }
        }
    }

    /**
     * Unsubscribes the given license.
     *
     * @param productLicenseInfo ProductLicense to unsubscribe.
     * @return the licenses returned by the billing provider, or null if no billing provider is available.
     */
    public List unsubscribe(final ProductLicense productLicenseInfo, final SettingsChangeListener listener) {
        // Returns null when no provider exists for the license's method.
        final LicenseManager licenseManager = getBillingProvider(productLicenseInfo.getBillingMethod());
        if (licenseManager == null) {
            log.error("billing provider is null, is there no provider available for productId: {}", productLicenseInfo.getProductId());
            return null;
        }

        log.warn("unsubscribe: billingProvider={} id={}", licenseManager.getBillingMethod().toString(), productLicenseInfo.getLicenseId());
        // Stays empty if the provider call throws DatabaseOperationsException and
        // Preconditions2.fail returns.
        List dbLicenses = Collections.emptyList();
        try {
            // The provider performs the unsubscribe and returns the resulting license details.
            dbLicenses = licenseManager.getLicenseDetails(productLicenseInfo, listener);
            for (ProductLicense license: (List<ProductLicense>) dbLicenses) {
                // The resubscribe mark is cleared for every returned license whose id matches,
                // ignoring case.
                if (license.getLicenseId().equalsIgnoreCase(productLicenseInfo.getLicenseId())) {
                    new ResubscribeManager(preferences).clearResubscribe(license);
                }
            }
        } catch (DatabaseOperationsException e) {
            Preconditions2.fail("Failed to unsubscribe: " + productLicenseInfo.getLicenseId() + " due to:" + e.getMessage());
        }

        return dbLicenses;
    }

    /**
     * Delegates to the license's provider; it returns false when none can be obtained.
     */
    public boolean updateLicenseInDb(final ProductLicense productLicense) {
        final LicenseManager licenseManager = getBillingProvider(productLicense.getBillingMethod());
        if (licenseManager == null) {
            log.error("could not get billing provider to update license in database");
            return false;
        }
        return licenseManager.updateLicenseInDb(productLicense);
    }

    /**
     * Sends the new expiration to the MMC service only; the license object is not changed here,
     * unlike expireLicenseWithDate.
     */
    public void setMmcExpiration(final ProductLicense productLicense, final long expiration) {
        log.warn("lastExp: setting MMC Expiration for: {}, exp: {}", productLicense.getBokuServiceId(), expiration);
        mmcLicenseService.updateExpiration(productLicense, expiration);
    }

    /**
     * Providers are stopped before the instance is marked closed.
     */
    public void shutdown() {
        stopProviders();
        closed = true;
    }

    /**
     * Get the Product for the given billing method from the local DB or the MMC.
     *
     * @param needUpdate       true if the products should be updated from the MMC
     * @param billingMethod    the billing method of the product
     * @param isPurchaseDialog passed on to the MMC request
     * @return the product, or null if the MMC is disabled
     * @throws NotFoundException if the product is available neither from the MMC nor from the DB
     */
    public final ProductForClient getProduct2(boolean needUpdate, final ProductBillingMethod billingMethod, boolean isPurchaseDialog) throws MissingPermissionException, NotFoundException {

        // Returns null when the MMC disabling flag is set; loadProductHolder then skips the
        // method.
        if (MmcContext.hasDisablingFlag(preferences)) {
            return null;
        }
        ProductForClient productForClient = null;
        ProductForClient productDB = null;
        boolean needCreate = false;
        log.warn("getProduct billingMethod={}",billingMethod);

        // True unless some configured method's provider requires setup; when false, the NAI
        // mismatch branches below replace the normal database lookup.
        Boolean needSubscriber = Boolean.TRUE;
        boolean noProducts = false;

        //Only use subscriber if no billing provider requires setup
        for(ProductBillingMethod bm: billingMethods) {
            // Builds temporary providers straight from the factory, without caching them, just to
            // ask isRequiresSetup; methods with no provider are ignored.
            try {
                final LicenseManager lm = createBillingProvider(bm, false);
                if (lm.isRequiresSetup()) {
                    needSubscriber = Boolean.FALSE;
                    break;
                }
            } catch(NotFoundException e){
                log.warn("Subscriber check, billing Provider not available for method: {}", bm);
            }
        }

        synchronized (licenseLock) {
            // Reset under the lock so it only turns true when this call actually reads products
            // from the database.
            productsFromDb = false;
            if(needSubscriber) {
                List products = getProductsFromDatabase();
                // The database already holds products, so only this method's entry needs checking.
                if (products != null && products.size() > 0) {
                    log.warn("found products in DB, size: {}  billingMethod 0: {}", products.size(), ((ProductForClient) products.get(0)).getProductBillingMethod());
                    productsFromDb = true;

                    productDB = getProductFromList(products, billingMethod);
                    if (productDB != null) {
                        log.debug("dbProduct={}", productDB);
                        // An update date later than now forces a server update. For example, a
                        // product updated at tomorrow's time gives needUpdate true and needCreate
                        // false.
                        if (productDB.getUpdateDate().getTime() > System.currentTimeMillis()) {
                            needCreate = false;
                            needUpdate = true;
                        }
                    } else {
                        log.warn("dbProduct == null, needCreate");
                        needCreate = true;
                    }
                } else {
                    // An empty or unreadable database means the product has to be created from the
                    // server.
                    log.warn("no products found in DB, getting them from server.");
                    productDB = null;
                    needCreate = true;
                    needUpdate = false;
                }
            } else {
                List products = getProductsFromDatabase();
                log.warn("agentChanged due to NAI mismatch");
                // handleNaiMismatch returns true when there were no products or the reset
                // succeeded, and false when the reset failed.
                needCreate = handleNaiMismatch(products, false);
            }
        }

        // The MMC request runs outside licenseLock, so the static lock is not held across the
        // network call.
        if (needCreate || needUpdate) {
            log.debug("getProduct before lock needCreate={}, needUpdate={}", needCreate, needUpdate);
            List products = getMmcLicenses(isPurchaseDialog);
            boolean atMMC = false;
            // A null list from getMmcLicenses, or a list without this billing method, cancels both
            // create and update.
            if (products != null) {
                Iterator<ProductForClient> iterator = products.iterator();
                while (iterator.hasNext()) {
                    ProductForClient product_ = iterator.next();
                    if (product_.getProductBillingMethod().equals(billingMethod)) {
                        atMMC = true;
                        break;
                    }
                }
            }
            // With the method not offered by the server, the code falls through to the database
            // product or the not-found error.
            if (!atMMC) {
                log.warn("BillingMethod: {} not returned by MMC", billingMethod);
                needCreate = false;
                needUpdate = false;
            }
            log.warn("needCreate: {} needUpdate: {} method: {}", needCreate, needUpdate, billingMethod);
            // The database is read again under the lock, because it may have changed while the MMC
            // request ran.
            synchronized (licenseLock) {
                //check again, products might have changed during the MMC request
                log.debug("getProduct after lock needCreate={}, needUpdate={}", needCreate, needUpdate);
                List dbProducts = null;
                if (needCreate) {
                    if(needSubscriber) {
                        dbProducts = getProductsFromDatabase();
                        // noProducts records an empty or unreadable database for the decision
                        // below.
                        if (dbProducts != null && !dbProducts.isEmpty()) {
                            log.warn("found products in DB, size: {}  billingMethod 0: {}", dbProducts.size(), ((ProductForClient) dbProducts.get(0)).getProductBillingMethod());
                            for (ProductForClient product : (List<ProductForClient>) dbProducts) {
                                log.warn("product_id found: {}", product.getProductId());
                            }
                        } else {
                            noProducts = true;
                            log.warn("needCreate products: {}", billingMethod);
                        }

                        productDB = getProductFromList(dbProducts, billingMethod);
                            // Creation stays needed when the database has no matching product or
                            // is empty.
                            if (productDB == null || dbProducts.isEmpty()) {
                                log.warn("needCreate dbProduct: {}", billingMethod);
                                needCreate = true;
                            } else {
                                // This branch is reached only with a non-empty database and a
                                // matching product, where noProducts is false, so creation is
                                // skipped.
                                needCreate = noProducts;
                            }
                    } else {
                        dbProducts = getProductsFromDatabase();
                        needCreate = handleNaiMismatch(dbProducts, false);
                    }
                    // When no creation is needed, the product is now considered to come from the
                    // database.
                    productsFromDb = !needCreate;
                }
                if (!needCreate && !needUpdate) {
                    // With nothing to create or update, the database product is returned directly,
                    // and it may be null.
                    return getProductFromList(dbProducts == null ? getProductsFromDatabase() : dbProducts, billingMethod);
                }

                if (products != null && products.size() > 0) {
                    log.warn("products from server: {}", products.size());

                    // Every server product is written, not only the one for this billing method.
                    Iterator<ProductForClient> it = products.iterator();
                    while (it.hasNext()) {
                        ProductForClient product = it.next();
                        log.warn("productId={} , needCreate={}, needUpdate={}", product.getProductId(), needCreate, needUpdate);


                        if (needCreate) {

                            // A failed insert is only logged; the server product is still returned
                            // below.
                            if (!createProductInDb(product)) {
                                log.warn("could not create: {}, in the db.", product.getProductId());
                            }
                        } else if (needUpdate) {
                            if (!updateProductInDb(product)) {
                                log.warn("could not update: {}, in the db.", product.getProductId());
                            }
                        }
                    }

                    // The returned product is the server's copy matching this category and method.
                    productForClient = getProductFromList(products, billingMethod);
                } else {
                    // An empty server list leaves productForClient null, so the database product
                    // is used below.
                    log.warn("Could not find matching products in the server. No offering available for {}", category.toString());
                }
            }
        }

        if (productForClient == null) {
            if (productDB == null) {
                // Thrown only when neither the server nor the database yielded a product for this
                // method.
                throw new NotFoundException("product not available from server or DB");
            } else {
                productForClient = productDB;
                log.debug("Product not available from the MMC, using from DB");
            }
        }

        return productForClient;
    }


    /**
     * Gets the product from a list of products using the product category and the provided billingMethod
     *
     * @param list of products
     * @return the current instance of product if it exists, null otherwise
     */
    public final ProductForClient getProductFromList(final List list, final ProductBillingMethod billingMethods) {
        // Returns the first product whose category text equals this manager's category and whose
        // billing method equals the given one, or null; the list must not be null.
        ProductForClient product = null;
        final Iterator iter = list.iterator();
        boolean found = false;
        while (iter.hasNext()) {
            final ProductForClient p = (ProductForClient) iter.next();
            if (p.getProductCategory().equals(category.toString()) && p.getProductBillingMethod().equals(billingMethods)) {
                product = p;
                found = true;
                break;
            }
        }

        log.debug("getProductFromProducts found={}, category={}, billingMethod={}", found ? "YES" : "NO", category, billingMethods);

        return product;
    }

    /**
     * Sets the new date on the license object first, with the fromMmc flag, then sends the same
     * date to the MMC service.
     */
    public void expireLicenseWithDate(final ProductLicense productLicenseInfo, final long newExpirationDate, final boolean fromMmc) {
        productLicenseInfo.setLicenseExpirationDate(newExpirationDate, fromMmc);
        mmcLicenseService.updateExpiration(productLicenseInfo, newExpirationDate);

        log.warn("lastExp: expireLicenseWithDateLong: license: {}, setValidatedExpiration {} expDat: {}, lastExpDt: {}", productLicenseInfo.getBokuServiceId(), fromMmc, productLicenseInfo.getLicenseExpirationDate(), productLicenseInfo.getLastVerifiedExpirationDate());
    }


    /**
     * Same as getProductHolder with isPurchaseDialog false, including the deep link activation
     * shortcut and productHolderLock.
     */
    public ProductHolder getProductHolderDefault(final boolean forceUpdate, final DialogListener dialogListener) throws WrappedException {
        return getProductHolder(forceUpdate, dialogListener, false);
    }


    /**
     * Synchronized on this instance; addBillingProvider runs first, so a missing provider is
     * created and cached, and a cached but disabled one is removed, which makes this return null.
     */
    public final synchronized LicenseManager getBillingProvider(final ProductBillingMethod billingMethod) {
        log.warn("getAvailableBillProvider for {}", billingMethod);
        addBillingProvider(billingMethod);
        if (billingProviders != null) {
            final LicenseManager provider = (LicenseManager) billingProviders.get(billingMethod.name());
            if (provider != null) {
                // The manager back-reference is set on every lookup, not only on creation.
                provider.setProductManager(this);
                return provider;
            }
        }
        log.error("could not return billing provider");
        return null;
    }

    /**
     * Collects the methods of the cached providers, not the billingMethods array, in HashMap
     * iteration order; it throws when the map is null.
     */
    public Collection getBillingMethods() {
        if (billingProviders == null) {
            throw new IllegalStateException("billing providers is null");
        }
        final Collection bps = new ArrayList();
        final Iterator iter = billingProviders.values().iterator();
        while (iter.hasNext()) {
            final LicenseManager provider = (LicenseManager) iter.next();
            bps.add(provider.getBillingMethod());
        }
        return bps;
    }

    public Collection getBillingProviders() {
        if (billingProviders == null) {
            throw new IllegalStateException("billing provider has not been set. Call getProduct() first.");
        }

        // Returns the map's live values view, which changes whenever providers are added or
        // removed.
        return billingProviders.values();
    }

    /**
     * Get the name of the first billing provider with a non-empty name.
     *
     * @return the name, or an empty string if there is none
     */
    public String getFirstBillingId() {
        // Walks cached providers in HashMap iteration order, so which provider counts as first
        // depends on that order; it returns an empty string when all names are empty.
        final Iterator iter = billingProviders.values().iterator();
        while (iter.hasNext()) {
            final LicenseManager bp = (LicenseManager) iter.next();
            // TODO: do we really want to pick the first?
            if (!bp.getName().isEmpty()) {
                return bp.getName();
            }
        }

        return "";
    }

    /**
     * Queries the provider and attaches the cache manager as localizer to each license; a null
     * result is returned as it is.
     */
    public List<ProductLicense> getLicensesFromProvider(LicenseManager licenseManager, String productId, boolean forceUpdate, DialogListener dialogListener) throws WrappedException {
        List current = licenseManager.queryLicenses(productId, forceUpdate, dialogListener);
        if (current != null) {
            for (ProductLicense license : (List<ProductLicense>) current) {
                license.setLocalizer(cacheManager);
            }
        }
        return current;
    }

    /**
     *  Get the active licenses by loading the product holder.
     *
     * @param authErrorCode  run when the product holder needs a refresh
     * @param refresh        true if we want to refresh the list of licenses
     * @param dialogListener passed on to the billing providers
     * @return The newly refreshed list of licenses, or null if a refresh is needed.
     * @throws WrappedException On any error while retrieving licenses.
     */
    public List getLicensesFromServer(Runnable authErrorCode, boolean refresh, DialogListener dialogListener) throws WrappedException {
        log.warn("Billing: getLicensesFromServer started");
        final long start = System.currentTimeMillis();
        // The refresh flag becomes forceUpdate for the holder load, which goes through
        // productHolderLock.
        final ProductHolder productHolder = getProductHolderDefault(refresh, dialogListener);

        // Products are stored on the instance only when the holder has a non-null set.
        if (productHolder.getProducts() != null) {
            this.products = productHolder.getProducts();
            log.warn("set products for ProductManager: {}", System.identityHashCode(this));
        }
        log.warn("Billing: getLicensesFromServer took {} to load licenses", System.currentTimeMillis() - start);

        // When the holder needs a refresh, the auth error code runs and null is returned, leaving
        // LICENSE_ACTIVE unchanged.
        if (productHolder.isRefreshNeeded()) {
            authErrorCode.run();
            return null;
        }

        List<ProductLicense> licenses = productHolder.getLicenses();
        final boolean expired = productHolder.isExpired();
        log.warn("Billing: getLicensesFromServer expired={}", expired);
        // Unlike loadProductHolder, this writes LICENSE_ACTIVE on every successful call; a deep
        // link activation holder is empty and not expired, so the value becomes true.
        setLicenseActive(!expired);

         /* loop through the list and localize the data/time expiration strings */
        for (ProductLicense license : licenses) {
            // Localizers are attached again here, including for licenses already handled in
            // getLicensesFromProvider.
            license.setLocalizer(cacheManager);
        }

        return licenses;
    }

    /**
     * Gets current active licenses from DB.
     *
     * @return A list with current base licenses.
     */
    public List getDbLicenses() {
        // Disabled methods are filtered first, so products with those methods are skipped by the
        // loops below.
        updateBillingMethods();
        final List<ProductForClient> products = getProductsFromDatabase();
        if (products != null && products.size() > 0) {
            log.warn("billing methods should be processed: {}", products.size());
            ArrayList licenses = new ArrayList();
            // The instance product set is replaced only when the database returns products.
            this.products = new HashSet<ProductForClient>();
            this.products.addAll(products);

            // Licenses are gathered in billingMethods order; every product whose method matches
            // contributes its provider's database licenses.
            for (ProductBillingMethod billingMethod : billingMethods) {
                for (ProductForClient product : products) {
                    if (product.getProductBillingMethod().equals(billingMethod)) {
                        final LicenseManager provider = getBillingProvider(billingMethod);
                        // A method without a provider is skipped, and the other methods still
                        // contribute.
                        if (provider == null) {
                            log.error("could not get billing provider to get licenses from database");
                            continue;
                        }
                        licenses.addAll(provider.getLicensesFromDb(product.getProductId()));
                    }
                }
            }
            if (licenses.isEmpty()) {
                log.warn("No licenses retrieved for billingMethods");
                // An empty result is returned as the immutable empty list, not the ArrayList built
                // above.
                return Collections.emptyList();
            }
            log.warn("retreived {} licenses", licenses.size());
            for (ProductLicense license : (ArrayList<ProductLicense>) licenses) {
                license.setLocalizer(cacheManager);
            }
            return licenses;
        }
        return Collections.emptyList();
    }


    /**
     * Creates a new entry for the given product in the local product database
     *
     * @param product - the product to create a new entry for
     * @return boolean value whether the attempt to create the product to database were successful or not
     */
    public final boolean createProductInDb(ProductForClient product) {
        try {
            log.warn("createProductInDB billingMethod: {}", product.getProductBillingMethod());
            productDatabase.open();
            // Dates are stored as epoch milliseconds and the billing method by enum name; any
            // SQLException makes the method return false.
            productDatabase.insertProduct(product.getProductId(),
                product.getProductName(),
                product.getOid(),
                product.getShortDescription(),
                product.getLongDescription(),
                product.getTermsAndConditions(),
                product.getProductCategory(),
                product.getCreateDate().getTime(),
                product.getUpdateDate().getTime(),
                product.getProductBillingMethod().name());
        } catch (SQLException e) {
            log.error("error, SQLException", e);
            return false;
        } finally {
            productDatabase.close();
        }
        return true;
    }

    /**
     * Updated product information in the database
     *
     * @param p - the product to update in the database
     * @return boolean value whether the attempt to update was successful or not
     */
    public final boolean updateProductInDb(ProductForClient p) {
        boolean success = false;

        try {
            productDatabase.open();
            // Success means exactly one row changed. Zero rows, for a product not in the database,
            // or two rows both return false.
            int updateProductRows = productDatabase.updateProductRow(p);
            if (updateProductRows != 1) {
                log.warn("Updated products DB, {} number of rows affected for product: {}", updateProductRows, p.getProductId());
            } else {
                success = true;
            }
        } catch (SQLException e) {
            log.error("SQLException ", e);

        } finally {
            productDatabase.close();
        }

        return success;
    }

    /**
     * Clears the user cache, then resets the client when products exist; it returns true when
     * there were none or the reset succeeded, and otherwise returns the given needCreate.
     */
    public final boolean handleNaiMismatch(List prods, boolean needCreate) {
        clearUserCache();
        if (prods != null && prods.size() != 0) {
            if (!resetClient()) {
                // A failed reset returns the caller's value, which is false at every call site.
                return needCreate;
            }
            log.warn("Local DB has been cleared due to NAI mismatch");
        }

        needCreate = true;
        return needCreate;
    }

    /**
     * Returns false when any of the three mock developer options is on, and true otherwise.
     */
    public boolean isSupported(PreferenceApi preferencesApi) {
        //Always supported unless we are overriding with mocks
        return !DevOptions.isMockLicensing() && !DevOptions.isMockPurchasing() && !DevOptions.isMockServer();
    }

    public boolean checkDbResetForUpdate() {
        // Synchronized on this, the same monitor getBillingProvider uses.
        synchronized (this) {
            log.debug("checkDBResetForUpdate");
            boolean reset = preferences.getBooleanValue(PrefKey.RESET_PRODUCT_LICENSE_DB_ON_UPGRADE);
            if (reset) {
                log.warn("shouldClearProductLicenseDB");
                // The flag is cleared only after a successful wipe, so a failed wipe is tried
                // again on the next call; it returns false when no reset was requested.
                reset = clearLocalProducts();
                if (reset) {
                  preferences.setBooleanValue(PrefKey.RESET_PRODUCT_LICENSE_DB_ON_UPGRADE, false);
                }
            }
            return reset;
        }
    }

    /**
     * Clears the products in the local database and resets the related preferences to their defaults.
     *
     * @return boolean true if the products reset was successful
     */
    public boolean clearLocalProducts() {
        try {
            log.warn("Clearing local products and resetting shared prefs");
            productDatabase.open();
            // The preferences are reset only after the database reset succeeds; an SQLException
            // there leaves them unchanged.
            productDatabase.reset();
            // Defaults come from settingsDefaults, and LICENSE_ACTIVE goes through
            // setLicenseActive, so it is written only if it differs.
            preferences.setLongValue(PrefKey.LAST_LICENSE_CHECK_TIME, settingsDefaults.getDefaultValue(PrefKey.LAST_LICENSE_CHECK_TIME).getDefaultLong());
            preferences.setSetValue(PrefKey.BILLING_PROVIDER_INITIALIZED_LICENSES, settingsDefaults.getDefaultValue(PrefKey.BILLING_PROVIDER_INITIALIZED_LICENSES).getStringSetValue());
            setLicenseActive(settingsDefaults.getDefaultValue(PrefKey.LICENSE_ACTIVE).getDefaultBoolean());
            preferences.setSetValue(PrefKey.LICENSES_TO_RESUBSCRIBE, new HashSet());
        } catch (SQLException e) {
            log.warn("Sql exception in clearing local products: {}", e);
            return false;
        } finally {
            productDatabase.close();
        }
        return true;
    }

    public final void clearUserCache() {
        log.warn("user change detected, clearing user cache");
        // Empties the disabled set, but methods already filtered out of billingMethods stay out,
        // because that array is only ever narrowed.
        preferences.setSetValue(PrefKey.DISABLED_BILLING_METHODS, new HashSet());
        preferences.setSetValue(PrefKey.BILLING_PROVIDER_INITIALIZED_LICENSES, new HashSet());
        for (ProductBillingMethod billingMethod : billingMethods) {
            // Calls onReset on the provider of each remaining method, creating providers that are
            // not yet cached.
            getBillingProvider(billingMethod).onReset();
        }
    }

    /**
     * Refilters billingMethods, then drops the method's cached provider.
     */
    public final void removeBillingProvider(ProductBillingMethod billingMethod) {
        updateBillingMethods();
        billingProviders.remove(billingMethod.name());
    }

    public final void updateBillingMethods() {
        // Filter out any disabled billing methods and remove from billing method array maintained by us
        // should contain subset of all billing methods
        List methods = new ArrayList<ProductBillingMethod>(Arrays.asList(billingMethods));
        // Removes disabled methods from a copy of the current array.
        Iterator iter = methods.iterator();
        while (iter.hasNext()) {
            ProductBillingMethod next = (ProductBillingMethod) iter.next();
            if (isBillingMethodDisabled(next, preferences)) {
                log.warn("Billing method: {} is disabled", next.name());
                iter.remove();
            }
        }
        // The array only narrows. For example, [A, B, C] with B disabled becomes [A, C], and
        // enabling B later does not restore it.
        billingMethods = (ProductBillingMethod[]) methods.toArray(new ProductBillingMethod[methods.size()]);

        // Eagerly creates providers for the remaining methods through getBillingProvider.
        for (ProductBillingMethod billingMethod : billingMethods) {
            // No-op if billing provider for billing method is already instantiated
            if (!billingProviders.containsKey(billingMethod.name())) {
                // This will create the new billing provider
                getBillingProvider(billingMethod);
            }
        }
    }

    /**
     * A method is disabled when its enum name is in the DISABLED_BILLING_METHODS set; a null set
     * disables nothing.
     */
    public static boolean isBillingMethodDisabled(ProductBillingMethod billingMethod, PreferenceApi preferencesApi) {
        final Set disabled = preferencesApi.getSetValue(PrefKey.DISABLED_BILLING_METHODS);
        return disabled != null && disabled.contains(billingMethod.name());
    }

    /**
     * Records restore analytics, then forwards to the wrapped listener: OK counts as success under
     * the "restore" id, and other codes are counted with their name, message and value.
     */
    public static class RestoreCallbackWrapper implements PermissionListener {
        public final SubscriptionListener analytics;
        public final PermissionListener listener;

        public RestoreCallbackWrapper(final SubscriptionListener analytics, final PermissionListener listener) {
            this.analytics = analytics;
            this.listener = listener;
        }

        @Override
        public void onRestoreFinished(final BillingResponseCode resultCode, final List licenses) {
            if (resultCode == BILLING_RESPONSE_RESULT_OK) {
                analytics.onBssid("restore");
            } else {
                analytics.onCount("restore", resultCode.name() + ": " + resultCode.getMessage(), resultCode.getValue());
            }
            listener.onRestoreFinished(resultCode, licenses);
        }

        @Override
        public void onRestoreFailed() {
            // Failures are forwarded without any analytics call.
            listener.onRestoreFailed();
        }
    }

    /**
     * Forwards purchase callbacks to an optional listener and records analytics under productId,
     * which subscribePremiumFeature fills with the skuDetails string.
     */
    public static class PurchaseCallbackWrapper implements PurchaseListener {
        public final PurchaseListener listener;
        public final SubscriptionListener analytics;
        public final String productId;

        public PurchaseCallbackWrapper(final PurchaseListener listener, final SubscriptionListener analytics, final String productId) {
            this.listener = listener;
            this.analytics = analytics;
            this.productId = productId;
        }

        @Override
        public void onPurchased(ProductLicense purchaseLicense) {
            if (listener != null) {
                listener.onPurchased(purchaseLicense);
            }
            // Analytics are recorded even when no listener is set.
            analytics.onCount(productId, DevOptions.DEFAULT_SOURCE, -1);
        }

        @Override
        public void onTimeout(ProductLicense license) {
            if (listener != null) {
                listener.onTimeout(license);
            }
        }

        @Override
        public void onPurchaseResult(final BillingResponseCode responseCode, final List productLicenses) {
            if (listener != null) {
                listener.onPurchaseResult(responseCode, productLicenses);
            }
            // Both OK and ITEM_ALREADY_OWNED are recorded as success; every other code is counted
            // with its name, message and value.
            if (responseCode == BILLING_RESPONSE_RESULT_OK || responseCode == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                analytics.onBssid(productId);
            } else {
                analytics.onCount(productId, responseCode.name() + ": " + responseCode.getMessage(), responseCode.getValue());
            }

        }

    }

    /**
     * Maps three billing methods to fixed result codes; every other method gives -1.
     */
    public static int getPurchaseResultCode(ProductLicense productLicenseInfo) {
        int resultCode = -1;
        switch (productLicenseInfo.getBillingMethod()) {
            case GOOGLE_PLAY_STORE:
                resultCode = 19573;
                break;
            case SPRINT_BOKU_SERVICE:
                resultCode = 19574;
                break;
            case SPRINT_PREMIUM_SERVICE:
                resultCode = 19576;
                break;
        }
        return resultCode;
    }

    /**
     * When true, getProductHolder returns an empty holder and loadProductHolder swallows its
     * checked errors.
     */
    public static boolean isDeepLinkActivationEnabled(PreferenceApi preferencesApi) {
        return preferencesApi.getBooleanValue(PrefKey.DEEP_LINK_ACTIVATION);
    }

    /**
     * Marks the license active and turns on deep link activation, which makes getProductHolder
     * return an empty, non-expired holder.
     */
    public static void initLicensePreferences(PreferenceApi preferences) {
        preferences.setBooleanValue(PrefKey.LICENSE_ACTIVE, true);
        preferences.setBooleanValue(PrefKey.DEEP_LINK_ACTIVATION, true);
        final long defaultActiveAll = 525960L; // minutes in an average year
        preferences.setLongValue(PrefKey.ACTIVATE_ALL_LICENSES_MINS, defaultActiveAll);
    }

    /**
     * Compared against the permission of a MissingPermissionException in loadProductHolder; as
     * field initializers, these are assigned before the constructor body runs, despite their place
     * at the end.
     */
    public String PHONE_STATE_PERMISSION = "android.permission.READ_PHONE_STATE";
    public String PHONE_NUMBERS_PERMISSION = "android.permission.READ_PHONE_NUMBERS";
}
