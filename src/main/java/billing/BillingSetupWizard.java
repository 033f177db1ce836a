/*
 * Setup-wizard base that loads the product holder for the configured billing category and passes
 * load results on to registered BillingCallbacks listeners. The wizard is itself the callback
 * handed to the ProductManager. onProductHolderLoaded, onProductHolderLoadError and
 * unableToValidateService each clear the loading flag under the static LOCK, then notify a
 * snapshot of the listeners outside the lock. loadLicenses starts at most one load at a time and
 * asks for a fresh fetch only when no non-empty holder is cached. Helper predicates decide
 * purchase-step behaviour from the LICENSE_ACTIVE preference, and nested callbacks chain
 * restore-purchases through the dialog manager.
 */
package billing;

import static com.velledex.common.config.SetupStepConfig.SetupWizardStepAction.PURCHASE;

import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.LocalizedTextConfig.CustomizableStrings;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.SetupStepConfig;
import com.velledex.common.config.SetupWizardConfig;
import com.velledex.utilities.SimpleCallbackAPI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import activation.AutoActivationHelper;
import app.accounts.VpnManager;
import app.cache3.ManagedConfigActivationHelper;
import app.cache3.ManagedConfiguration;
import app.cache3.ReportStateListener;
import app.core.ControlMessageFactory;
import app.core.PreferenceApi;
import app.core.Preconditions2;
import app.core.PrefKey;
import app.core.TaskScheduler;
import app.core.TextUtils2;
import app.json.JsonParser;
import app.otp.LicenseHelper;
import app.subscription.SubscriptionListener;
import billing2.BillingResponseCode;
import app.deeplink.DeeplinkHandler;
import licensing.BillingCallbacks;
import listeners.PermissionListener;
import licensing.ProductHolder;
import setupwizard.AbstractSetupWizard;

public abstract class BillingSetupWizard extends AbstractSetupWizard
        implements BillingCallbacks {

    /**
     * Static, so every wizard instance shares it; it guards listeners, productHolder and
     * loadingInProgress.
     */
    public static final Object LOCK = new Object();

    /**
     * BillingCallbacks waiting for a product holder, with no duplicates added. Nothing in this
     * class removes entries, so a listener stays registered after it has been notified.
     */
    public final List listeners = new ArrayList<>();

    public final ProductManager productManager;

    public ProductHolder productHolder;

    /**
     * True while a load started by loadLicenses is still outstanding; each of the three result
     * callbacks resets it.
     */
    public boolean loadingInProgress = false;

    public BillingSetupWizard(SetupWizardConfig config, PreferenceApi globalVariable,
            DeeplinkHandler deepLinkProvider, VpnManager vpnManager,
            ManagedConfiguration managedConfig, ReportStateListener activationHelper,
            AutoActivationHelper autoActivationHelper,
            ProductManagerFactory productManagerFactory, ControlMessageFactory msgFactory,
            JsonParser mapper, UiHelper helper, ManagedConfigActivationHelper reportCallback,
            SubscriptionListener reporter) {
        super(config, globalVariable, deepLinkProvider, vpnManager, managedConfig, activationHelper,
                autoActivationHelper, msgFactory, mapper, helper, reportCallback, reporter);

        // The manager is fetched once, for the globally configured billing category, with register
        // set to true; the factory returns its cached instance if it already has one.
        productManager = productManagerFactory.getProductManager(MoboConfigInstance.get()
                .getGlobal().getBillingConfig().getCategory(), true);
    }

    public boolean isCancelPurchaseAllowed(SetupStepConfig stepConfig, boolean inProgress) {
        boolean cancelButtonTextExists = TextUtils2.isNotEmpty(stepConfig.getCancelButtonText());
        // A PURCHASE step must have cancel text, and checkArgument rejects it otherwise. Cancel is
        // then allowed only for an already licensed user with a purchase in progress; for any
        // other step, having cancel text is enough. Example: a PURCHASE step with text, licensed,
        // with inProgress false, gives false.
        if (stepConfig.getStepAction() == PURCHASE) {
            Preconditions2.checkArgument(cancelButtonTextExists,
                    "cancelButtonText cannot be empty for PURCHASE action step");

            return LicenseHelper.isLicensed(this.settings) && inProgress;
        }
        return cancelButtonTextExists;
    }

    /**
     * @return <code>true</code> if the step is a purchase step and either no license is active
     *         or a licensed purchase is in progress.
     */
    public boolean isPurchaseStepPending(SetupStepConfig stepConfig, boolean inProgress) {
        if (stepConfig.getStepAction() == PURCHASE) {
            if (!this.settings.getBoolean(PrefKey.LICENSE_ACTIVE)
                    || (LicenseHelper.isLicensed(this.settings) && inProgress)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only for a PURCHASE step while LICENSE_ACTIVE is false; unlike isPurchaseStepPending,
     * it ignores whether a purchase is in progress.
     */
    public boolean isPurchaseRequired(SetupStepConfig stepConfig) {
        if (stepConfig.getStepAction() == PURCHASE) {
            if (!this.settings.getBoolean(PrefKey.LICENSE_ACTIVE)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onOtpVerified() {
        LOG.warn("refreshProductHolder");
        // OTP verification triggers a reload, which loadLicenses skips if a load is already
        // running.
        loadLicenses();
    }

    public final void addListener(BillingCallbacks listener) {
        synchronized (LOCK) {
            // A listener that arrives after a non-empty holder has loaded is answered at once, on
            // the caller's thread while LOCK is held, and is not registered. With no holder, or an
            // empty one, it is queued for the next load result.
            if (productHolder != null) {
                if (productHolder.getCount() > 0) {
                    listener.onProductHolderLoaded(productHolder);
                    return;
                } else {
                    LOG.warn("Wiz:Billing: empty productHolder");
                }
            }

            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    @Override
    public void onProductHolderLoadError(Exception e) {
        synchronized (LOCK) {
            loadingInProgress = false;
        }

        // Listeners are copied under LOCK and called outside it, so a callback can add listeners
        // or call back into the wizard without deadlocking or disturbing the iteration.
        List copy = copyListeners();
        Iterator it = copy.iterator();
        while (it.hasNext()) {
            ((BillingCallbacks) it.next()).onProductHolderLoadError(e);
        }
    }

    @Override
    public void onProductHolderLoaded(ProductHolder productHolder) {
        synchronized (LOCK) {
            loadingInProgress = false;
            // The holder is stored even when it is empty; a zero count makes the next loadLicenses
            // ask for a fresh fetch.
            this.productHolder = productHolder;
            LOG.warn("BillingWizard: productHolder count: {}",
                    Integer.valueOf(productHolder.getCount()));
        }
        Preconditions2.checkState(true);

        // Same snapshot pattern as the error path: every queued listener receives the new holder.
        List copy = copyListeners();
        Iterator it = copy.iterator();
        while (it.hasNext()) {
            ((BillingCallbacks) it.next()).onProductHolderLoaded(productHolder);
        }

    }

    public boolean isLicensedPurchaseStep(SetupStepConfig stepConfig) {
        // The inverse of the isPurchaseRequired check: true for a PURCHASE step once
        // LICENSE_ACTIVE is set.
        return stepConfig.getStepAction() == PURCHASE
                && this.settings.getBoolean(PrefKey.LICENSE_ACTIVE);
    }

    public void clearProductHolder() {
        synchronized (LOCK) {
            // Dropping the cached holder makes the next loadLicenses ask for a fresh fetch and
            // stops addListener from answering at once.
            this.productHolder = null;
        }
    }

    public void requestProductHolder(BillingCallbacks billingCallbacks) {
        // Registering first queues the listener before the load can finish. If a non-empty holder
        // is already cached, the listener is answered immediately, and loadLicenses still calls
        // the manager with shouldLoad false.
        addListener(billingCallbacks);
        loadLicenses();
    }

    public abstract boolean hasLicensePermission();

    public final List copyListeners() {
        synchronized (LOCK) {
            // The snapshot is taken under LOCK so callers can iterate without holding it.
            ArrayList copy = new ArrayList(this.listeners);
            return copy;
        }
    }

    public ProductHolder getProductHolder() {
        synchronized (LOCK) {
            return productHolder;
        }
    }

    @Override
    public void unableToValidateService(String serviceName, String reason, String details) {
        synchronized (LOCK) {
            loadingInProgress = false;
        }

        List copy = copyListeners();
        Iterator it = copy.iterator();
        while (it.hasNext()) {
            ((BillingCallbacks) it.next()).unableToValidateService(serviceName, reason, details);
        }
    }

    /**
     * Installed by restoreLicense as the dialog's OK callback. When invoked, it schedules the
     * restore through TaskScheduler and carries the caller's callback, which in the end receives
     * true or false.
     */
    public static class RestoreCallback implements SimpleCallbackAPI {

        public final BillingSetupWizard wizard;

        public final SimpleCallbackAPI callback;

        public RestoreCallback(BillingSetupWizard wizard, SimpleCallbackAPI simpleCallbackAPI) {
            this.wizard = wizard;
            this.callback = simpleCallbackAPI;
        }

        public void onRestoreStart(Void v) {
            TaskScheduler.INSTANCE.scheduleCallback(
                    (SimpleCallbackAPI<Void>) (x) -> restorePurchases(this.callback, x));

        }

        public final void restorePurchases(SimpleCallbackAPI callbackSimpleCallbackAPI, Void v) {
            // Records a restore tracking event, then asks the product manager to restore
            // purchases; the outcome arrives in RestoreLicenseCallback.
            this.wizard.stepTracker.onTrackingEvent("restore", null);
            this.wizard.getProductManager().restorePurchases(
                    new RestoreLicenseCallback(this, callbackSimpleCallbackAPI));
        }

        @Override
        public void callback(Object arg0) {
            onRestoreStart((Void) arg0);
        }

        /**
         * Receives the manager's restore result. Both outcomes install a follow-up as the dialog
         * manager's cancel callback, so the caller hears the final answer only when that callback
         * fires.
         */
        public static class RestoreLicenseCallback implements PermissionListener {

            public final RestoreCallback owner;

            public final SimpleCallbackAPI callback;

            public RestoreLicenseCallback(RestoreCallback owner, SimpleCallbackAPI callback) {
                this.owner = owner;
                this.callback = callback;
            }

            public static void completeRestore(RestoreLicenseCallback self) {
                self.completeRestoreFailure();
            }

            @Override
            public void onRestoreFinished(BillingResponseCode responseCode, List purchaseList) {
                // responseCode and purchaseList are not inspected here; success is decided later
                // from LICENSE_ACTIVE.
                this.owner.wizard.dialogManager.setCancelCallback(new RestoreSuccessCallback(this));
            }

            public final void completeRestoreFailure() {
                this.owner.wizard.dialogManager.setCancelCallback(new RestoreFailureCallback(this));
            }

            @Override
            public void onRestoreFailed() {
                completeRestoreFailure();
            }

            public static class RestoreSuccessCallback implements SimpleCallbackAPI {
                public final RestoreLicenseCallback licenseCallback;

                public RestoreSuccessCallback(RestoreLicenseCallback licenseCallback) {
                    this.licenseCallback = licenseCallback;
                }

                public void onSuccess(Void v) {
                    LOG.warn("onRestoreFinished completePurchaseStep");
                    // The restore counts as successful only if LICENSE_ACTIVE is now set.
                    // Otherwise it falls back to the failure path, which installs
                    // RestoreFailureCallback as the next cancel callback.
                    boolean licenseActive = this.licenseCallback.owner.wizard.settings
                            .getBoolean(PrefKey.LICENSE_ACTIVE);
                    if (licenseActive) {
                        this.licenseCallback.callback.callback(Boolean.valueOf(true));
                    } else {
                        RestoreLicenseCallback.completeRestore(licenseCallback);
                    }
                }

                @Override
                public void callback(Object arg0) {
                    onSuccess((Void) arg0);
                }
            }

            public static class RestoreFailureCallback implements SimpleCallbackAPI {

                public final RestoreLicenseCallback licenseCallback;

                public RestoreFailureCallback(RestoreLicenseCallback licenseCallback) {
                    this.licenseCallback = licenseCallback;
                }

                public void onFailure(Void v) {
                    // The caller is told false before the localized failure title and body are
                    // shown.
                    this.licenseCallback.callback.callback(Boolean.valueOf(false));
                    this.licenseCallback.owner.wizard.dialogManager.showMessage(
                            this.licenseCallback.owner.wizard.dataManager.formatText(LocalizedTextConfig
                                    .get(CustomizableStrings.restorePurchasesFailedTitle)),
                            this.licenseCallback.owner.wizard.dataManager.formatText(LocalizedTextConfig
                                    .get(CustomizableStrings.restorePurchasesFailedBody)));
                }

                @Override
                public void callback(Object arg0) {
                    onFailure((Void) arg0);
                }
            }
        }
    }

    public ProductManager getProductManager() {
        return this.productManager;
    }

    /**
     * Loading depends on the subclass's hasLicensePermission; without that permission nothing is
     * loaded and only a warning is logged.
     */
    public void loadLicensesIfPermitted() {
        if (hasLicensePermission()) {
            loadLicenses();
        } else {
            LOG.warn("SetupWizard missing permission to load license on instantiation");
        }
    }

    public void loadLicenses() {
        boolean shouldLoad;
        // The check and the flag update share one LOCK block, so two concurrent calls cannot both
        // start a load.
        synchronized (LOCK) {
            if (this.loadingInProgress) {
                return;
            }
            // Example: a null holder gives shouldLoad true and sets the flag. A holder with 3
            // products gives false, the flag stays clear, and the manager is still called with
            // false.
            shouldLoad = (this.productHolder == null || this.productHolder.getCount() == 0);
            if (shouldLoad) {
                this.loadingInProgress = true;
            }
        }
        LOG.warn("WIZ: Load Licenses async, shouldLoad={}", Boolean.valueOf(shouldLoad));
        // Called outside the lock; the wizard is the callback, so results return through
        // onProductHolderLoaded, onProductHolderLoadError or unableToValidateService.
        this.productManager.getProductHolderAsync(shouldLoad, this);
    }

    public void restoreLicense(SimpleCallbackAPI callback) {
        LOG.warn("Billing SW: restoreLicense: showLoading");
        // No restore starts here; it begins only when the dialog's OK callback fires and
        // RestoreCallback schedules it.
        this.dialogManager.setOkCallback(new RestoreCallback(this, callback));
    }

}
