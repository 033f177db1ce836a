package com.velledex.cacheengine.vpn;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.VpnDetector;
import com.velledex.cacheengine.manager.CacheService2;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.SetupStepConfig;
import com.velledex.common.config.SetupStepConfig.SetupWizardStepAction;
import com.velledex.common.config.SetupStepPermissionsConfig;
import com.velledex.common.config.SetupWizardConfig;
import com.velledex.manager.EventBus;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.exceptions.OtherVpnRunningException;

import java.util.ArrayList;
import java.util.List;

import activation.AutoActivationHelper;
import app.accounts.VpnManager;
import app.cache3.ManagedConfigActivationHelper;
import app.cache3.ManagedConfiguration;
import app.cache3.ReportStateListener;
import app.core.ControlMessageFactory;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.deeplink.DeeplinkHandler;
import app.json.JsonParser;
import app.problemreport.EventBusListener;
import app.subscription.SubscriptionListener;
import billing.AbstractProductManagerFactory;
import billing.BillingSetupWizard;
import licensing.BillingCallbacks;
import permissions.PermResultHandlerFactory;
import permissions.PermissionUtils;
import setupwizard.InputField;

/**
 * The VPN build's setup wizard: the steps of the configuration's wizard as this app performs them.
 * The VPN step asks for VPN consent (VpnPromptActivity) and starts the VPN; the Wi-Fi step opens the
 * Wi-Fi settings; permission steps ask through the permission request screen; purchases and
 * licences come from the billing wizard it extends. VpnSetupWizardActivity shows the steps and
 * calls it; the activity tells it when Wi-Fi goes on or off.
 */
public class SetupWizard extends BillingSetupWizard {

    private final Context context;
    private final CacheService2 serviceState;
    private final EventBus eventBus;
    private final AutoActivationHelper autoActivationHelper;
    private final PermResultHandlerFactory permResultHandlerFactory;
    private volatile Boolean wifiEnabled;
    /** The VPN step's result, answered once the engine redirects the traffic (the VPN is up). */
    private volatile SimpleCallbackAPI pendingVpnResult;
    private final EventBusListener vpnStartedListener = new EventBusListener(state -> {
        SimpleCallbackAPI pending = pendingVpnResult;
        if (state == NetworkTrafficRedirectingState.STARTED && pending != null) {
            pendingVpnResult = null;
            addCompletedStepForAction(SetupWizardStepAction.PROMPT_VPN, settings);
            pending.callback(Boolean.TRUE);
        }
    });

    public SetupWizard(SetupWizardConfig config, Context context, PreferenceApi settings, EventBus eventBus,
                       CacheService2 serviceState, FeatureManager featureManager, VpnManager vpnManager,
                       DeeplinkHandler deeplinkHandler, ManagedConfiguration managedConfig,
                       ReportStateListener statusListener, AutoActivationHelper autoActivationHelper,
                       AbstractProductManagerFactory productManagerFactory,
                       PermResultHandlerFactory permResultHandlerFactory, ControlMessageFactory msgFactory,
                       JsonParser jsonParser, UiHelper uiHelper, ManagedConfigActivationHelper activationHelper,
                       SubscriptionListener analytics) {
        super(config, settings, deeplinkHandler, vpnManager, managedConfig, statusListener, autoActivationHelper,
                productManagerFactory, msgFactory, jsonParser, uiHelper, activationHelper, analytics);
        this.context = context.getApplicationContext();
        this.serviceState = serviceState;
        this.eventBus = eventBus;
        this.autoActivationHelper = autoActivationHelper;
        this.permResultHandlerFactory = permResultHandlerFactory;
    }

    // ------------------------------------------------------------------ the screen's calls

    /** Performs the step; a null callback means the screen does not wait for the result. */
    public void performStep2(SetupStepConfig step, SimpleCallbackAPI callback) {
        performStep(step, callback != null ? callback : result -> { });
    }

    public boolean isWizardComplete() {
        return isWizardCompleted();
    }

    /** Input the activation step accepts (an activation link or code the deep-link handler knows). */
    public boolean isValidActivationInput(String input) {
        return input != null && !getAuthManager().isInputInvalid(input);
    }

    /** Follows connectivity and VPN changes, which may complete a pending auto-activation. */
    public void registerListeners() {
        if (autoActivationHelper != null) {
            autoActivationHelper.register(this);
        }
        eventBus.register(vpnStartedListener);
    }

    /**
     * The screen stops following changes: a pending auto-activation timeout no longer fires for a
     * screen that is gone.
     */
    public void unregisterListeners() {
        if (pendingActivationTask != null) {
            pendingActivationTask.cancel();
        }
        eventBus.unregister(vpnStartedListener);
    }

    public void setWifiEnabled(boolean enabled) {
        wifiEnabled = enabled;
    }

    /** Loads the products and licences; the listener hears when they are there. */
    public void loadProductHolder(BillingCallbacks listener) {
        requestProductHolder(listener);
    }

    /** Restores the user's purchases (licences) from the billing server. */
    public void refreshPurchases(SimpleCallbackAPI callback) {
        restoreLicense(callback);
    }

    /** Forgets the loaded products, so the next load asks the billing service again. */
    public void resetServiceValidation() {
        clearProductHolder();
    }

    /** A purchase step may offer restoring purchases when the licences can be read. */
    public boolean canRestorePurchases(SetupStepConfig step) {
        return step != null && step.getStepAction() == SetupWizardStepAction.PURCHASE && hasLicensePermission();
    }

    public boolean shouldShowCancel(SetupStepConfig step, boolean resubscribing) {
        return isCancelPurchaseAllowed(step, resubscribing);
    }

    public boolean shouldShowPurchaseButtons(SetupStepConfig step, boolean resubscribing) {
        return isPurchaseStepPending(step, resubscribing);
    }

    /** A purchase came back for a purchase step and the licence is active: the step is done. */
    public boolean shouldCompletePurchase(SetupStepConfig step) {
        return isLicensedPurchaseStep(step);
    }

    /**
     * The user declined the VPN step: the app stays enabled or not as given, and the step counts as
     * done (the wizard moves past it) when markComplete is set.
     */
    public void cancelVpnStep(boolean enabled, boolean markComplete) {
        settings.setBooleanPref(PrefKey.ENABLED, enabled);
        if (markComplete) {
            addCompletedStepForAction(SetupWizardStepAction.PROMPT_VPN, settings);
            try {
                if (getCurrentStep().getStepAction() == SetupWizardStepAction.PROMPT_VPN) {
                    proceedToNextStep();
                }
            } catch (NotFoundException e) {
                // no step left
            }
        }
    }

    // ------------------------------------------------------------------ the wizard's steps

    @Override
    public boolean isCellularOptimized() {
        return settings.getBoolean(PrefKey.OPTIMIZE_OPTED_IN);
    }

    @Override
    public void performOptimizeCellular(SimpleCallbackAPI resultHandler) {
        settings.setBooleanPref(PrefKey.OPTIMIZE_OPTED_IN, true);
        resultHandler.callback(Boolean.TRUE);
    }

    @Override
    public boolean isVpnRunning() throws OtherVpnRunningException {
        // the system's VPN network, or the engine redirecting the traffic (it says so as its tunnel comes up)
        return VpnDetector.isVpnRunning(context, settings)
                || serviceState.getNetworkTrafficRedirectingState() == NetworkTrafficRedirectingState.STARTED;
    }

    /**
     * With VPN consent the VPN is started; without, the consent screen opens and closes once the
     * user has answered (starting the VPN when allowed). The step is done when the VPN is up.
     */
    @Override
    public void performVpnPrompt(SimpleCallbackAPI resultHandler) {
        pendingVpnResult = resultHandler;
        if (VpnDetector.canStartVpn(context, settings)) {
            settings.setBooleanPref(PrefKey.HASVPN, true);
            ServiceManager.sendCommand(context, 111);
            return;
        }
        Intent intent = new Intent(context, VpnPromptActivity.class)
                .putExtra("force_check_vpn", true)
                .putExtra("enable_and_close", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public boolean isWifiEnabled() {
        Boolean known = wifiEnabled;
        if (known != null) {
            return known;
        }
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifi != null && wifi.isWifiEnabled();
    }

    /** Wi-Fi on: the step is done; off: the Wi-Fi settings open for the user to turn it on. */
    @Override
    public void performWifiPrompt(SimpleCallbackAPI resultHandler) {
        if (isWifiEnabled()) {
            resultHandler.callback(Boolean.TRUE);
            return;
        }
        context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        resultHandler.callback(Boolean.FALSE);
    }

    /** The name entered in the step's input form becomes the user's name; the profile needs it and an email. */
    @Override
    public void performCollectUserInfo(SimpleCallbackAPI resultHandler) {
        if (inputFields != null) {
            String first = valueOf("firstName");
            String last = valueOf("lastName");
            String name = (first + " " + last).trim();
            if (!name.isEmpty()) {
                settings.setStringValue(PrefKey.USERS_FULL_NAME, name);
            }
        }
        resultHandler.callback(hasUserProfile(settings));
    }

    private String valueOf(String id) {
        Object field = inputFields.get(id);
        String value = field instanceof InputField ? ((InputField) field).getValue() : null;
        return value == null ? "" : value.trim();
    }

    /** Every permission of the step that must be granted to go on is granted. */
    @Override
    public boolean isPermissionStepComplete(String key) {
        SetupStepConfig step = wizardConfig.getSteps().get(key);
        if (step == null || step.getPermissionsConfigs() == null) {
            return true;
        }
        for (SetupStepPermissionsConfig permission : step.getPermissionsConfigs()) {
            String name;
            try {
                name = PermissionUtils.getPermissionName(permission.getPermissionAsSetupWizardPermission());
            } catch (NotFoundException e) {
                continue;
            }
            if (!PermissionUtils.hasPermission(context, name)
                    && (Boolean.TRUE.equals(permission.isRequiredToProceed()) || PermissionUtils.isFirstRequest(name, settings))) {
                return false;
            }
        }
        return true;
    }

    /** Asks for the step's permissions; the result is whether the step is complete once answered. */
    @Override
    public void performRequestPermission(final SimpleCallbackAPI resultHandler, SetupStepConfig completionStep) {
        final String key = wizardConfig.getKey(currentStepIndex);
        List<String> missing = new ArrayList<>();
        if (completionStep.getPermissionsConfigs() != null) {
            for (SetupStepPermissionsConfig permission : completionStep.getPermissionsConfigs()) {
                try {
                    String name = PermissionUtils.getPermissionName(permission.getPermissionAsSetupWizardPermission());
                    if (!PermissionUtils.hasPermission(context, name)) {
                        missing.add(name);
                    }
                } catch (NotFoundException e) {
                    // nothing to ask on this release
                }
            }
        }
        PermissionUtils.requestSetupWizPermissions(missing, context, settings,
                unused -> resultHandler.callback(isPermissionStepComplete(key)), eventBus);
    }

    /** Licences are read with the phone state permission. */
    @Override
    public boolean hasLicensePermission() {
        return PermissionUtils.hasPermissions(context, PermissionUtils.PHONE_STATE_PERMISSIONS);
    }
}
