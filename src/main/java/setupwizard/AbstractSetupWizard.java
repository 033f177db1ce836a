/*
 * Runs a setup wizard whose steps come from a keyed map in the setup wizard config. A cursor,
 * currentStepIndex, moves through the steps, and completion is saved in preferences as the step
 * keys stored under SETUP_WIZARD_STEPS_COMPLETED. performStep sends a step's action to a handler
 * and wraps the caller's callback, so results can update preferences, move the cursor, or open the
 * auto-activation dialog on the last step. getCurrentStep and isStepComplete skip finished steps,
 * and isStepComplete also stores keys for several actions. Static helpers read the same global
 * config and preference set, so other code can query or change completion without an instance.
 */
package setupwizard;

import com.velledex.apache.commons.StringUtils;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.ManagedConfigurationConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.SetupInputConfig;
import com.velledex.common.config.SetupStepConfig;
import com.velledex.common.config.SetupStepConfig.SetupWizardStepAction;
import com.velledex.common.config.SetupStepConfig.StepPhase;
import com.velledex.common.config.SetupStepConfig.TextCondition;
import com.velledex.common.config.SetupStepPermissionsConfig;
import com.velledex.common.config.SetupWizardConfig;
import com.velledex.utilities.Platform;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.exceptions.OtherVpnRunningException;
import com.velledex.utilities.logging.MoboLogger;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

import app.core.ControlMessageFactory;
import app.core.InputFormatter;
import app.core.PrefKey;
import app.core.Preconditions2;
import app.core.PreferenceApi;
import app.core.TaskScheduler;
import app.core.TaskScheduler2;
import app.core.Version;

import app.cache3.FlagListener;
import app.cache3.ManagedConfigActivationHelper;
import app.cache3.ManagedConfiguration;
import app.cache3.ReportStateListener;

import app.accounts.VpnManager;
import app.json.JsonParser;
import app.notification.PromptInfo;
import app.notification.StatusListener;
import app.otp.ActivationController;
import app.otp.OtpManager;
import app.subscription.SubscriptionListener;
import activation.AutoActivationHelper;
import app.deeplink.DeeplinkHandler;

/**
 * Base setup wizard: walks through the configured steps and tracks which of them are complete.
 */
public abstract class AbstractSetupWizard implements FlagListener {

    /**
     * Shared by the static helpers and the instance methods, so it is created once per class
     * rather than per wizard.
     */
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(AbstractSetupWizard.class.getSimpleName());
    public static boolean isStarted = false;
    public ManagedConfigActivationHelper activationHandler;
    public final ManagedConfiguration managedConfig;
    public final SetupWizardConfig wizardConfig;
    /**
     * Raw map of the configured steps. Its size is the total step count in numStepsRemaining2 and
     * the upper bound that getCurrentStep checks.
     */
    public final Map steps;
    public final DeeplinkHandler deeplinkHandler;
    public final PreferenceApi settings;
    public final VpnManager connectionManager;
    public final ReportStateListener authListener;
    public final AutoActivationHelper connectivityMonitor;
    public final ControlMessageFactory executor;
    public final JsonParser deviceInfo;
    public final UiHelper dataManager;
    public final SubscriptionListener stepTracker;

    /**
     * Cursor into the wizard's ordered steps, passed to wizardConfig.getKey and getStep. It starts
     * at 0 and is only changed by proceedToNextStep, which increments it.
     */
    public int currentStepIndex;
    /**
     * Set by showAutoActivationDialog and cleared by triggerAutoActivation. While it is true, a
     * second dialog is refused and the first trigger wins.
     */
    public boolean autoActivationPending = false;
    public StatusListener dialogManager;
    /**
     * Callback held back by showAutoActivationDialog. It receives true only when the cancel
     * callback installed by triggerAutoActivation runs.
     */
    public SimpleCallbackAPI autoActivationCallback;
    /**
     * Created lazily by getAuthManager; read it through that method rather than directly.
     */
    public ActivationController activationController;
    /**
     * Created lazily by getOtpManager; read it through that method rather than directly.
     */
    public OtpManager otpManager;
    /**
     * Three-state flag read by isOtpStepComplete. TRUE makes the OTP step complete at once, null
     * makes it incomplete unless preferences or the purchase step say otherwise, and FALSE falls
     * through to the stored-key check.
     */
    public Boolean activationVerified = null;

    /**
     * Set by setInputFields2 and cleared by clearInputFields. The activation link and invite steps
     * throw IllegalStateException when it is null.
     */
    public Map inputFields;

    /* pending timeout of the auto activation dialog */
    public TaskScheduler2.TaskFuture pendingActivationTask;

    /**
     * Stores the collaborators and takes the step map from the config. The cursor starts at the
     * first step.
     */
    public AbstractSetupWizard(SetupWizardConfig wizardConfig, PreferenceApi settingsParam,
                               DeeplinkHandler deeplinkHandler, VpnManager connectionManager,
                               ManagedConfiguration managedConfig, ReportStateListener authListener,
                               AutoActivationHelper connectivityMonitor, ControlMessageFactory executor, JsonParser deviceInfo, UiHelper dataManager, ManagedConfigActivationHelper activationHandler, SubscriptionListener stepTracker) {
        this.wizardConfig = wizardConfig;
        this.steps = wizardConfig.getSteps();
        this.settings = settingsParam;
        this.deeplinkHandler = deeplinkHandler;
        this.connectionManager = connectionManager;
        this.managedConfig = managedConfig;
        this.activationHandler = activationHandler;
        this.authListener = authListener;
        this.connectivityMonitor = connectivityMonitor;
        this.executor = executor;
        this.deviceInfo = deviceInfo;
        this.dataManager = dataManager;
        this.stepTracker = stepTracker;
        // Registers this wizard so onFlagChanged receives the monitor's flag changes, which can
        // cancel the auto-activation timeout and trigger activation early.
        connectivityMonitor.register(this);
        currentStepIndex  = 0;

        LOG.warn("SetupWizard: first step: {}", currentStepIndex);
    }

    /**
     * Completion check used by isStepComplete for OPTIMIZE_CELLULAR steps.
     */
    public abstract boolean isCellularOptimized();

    /**
     * Completion check for REQUEST_PERMISSION steps. When it returns true, isStepComplete stores
     * the key.
     */
    public abstract boolean isPermissionStepComplete(String key);

    /**
     * Receives performStep's wrapping handler and must call it back with a Boolean, because the
     * handler casts its argument.
     */
    public abstract void performVpnPrompt(SimpleCallbackAPI resultHandler);

    /**
     * performStep treats OtherVpnRunningException as "not running" and prompts. isStepComplete
     * treats it as incomplete.
     */
    public abstract boolean isVpnRunning() throws OtherVpnRunningException;

    /**
     * Like the other prompt hooks, it must report a Boolean result through the handler it is
     * given.
     */
    public abstract void performWifiPrompt(SimpleCallbackAPI resultHandler);

    /**
     * Sole check behind isWifiPromptComplete, so a PROMPT_WIFI step counts as complete whenever
     * this returns true.
     */
    public abstract boolean isWifiEnabled();

    /**
     * Called after the ACTIVATION_OTP_VERIFIED preference is set and before the current step is
     * recorded and the cursor moves on.
     */
    public abstract void onOtpVerified();

    /**
     * Handles OPTIMIZE_CELLULAR. Completion is checked separately through isCellularOptimized.
     */
    public abstract void performOptimizeCellular(SimpleCallbackAPI resultHandler);

    /**
     * Handles COLLECT_USER_INFO. Completion is checked through hasUserProfile, so the profile
     * preferences decide, not this callback.
     */
    public abstract void performCollectUserInfo(SimpleCallbackAPI resultHandler);

    /**
     * Receives the step itself so the permission configs of that step can be read.
     */
    public abstract void performRequestPermission(SimpleCallbackAPI resultHandler, SetupStepConfig completionStep);

    /**
     * Returns the first key, in the global step map's iteration order, whose step is in the PREREQ
     * phase, or null when no step is a prerequisite.
     */
    public static String getPrereqStepKey() {
        Map<String, SetupStepConfig> steps = MoboConfigInstance.get().getGlobal().getSetupWizardConfig().getSteps();
        for (String key : steps.keySet()) {
            SetupStepConfig step = steps.get(key);
            if (step.getPhase().equals(StepPhase.PREREQ)) {
                return key;
            }
        }
        return null;
    }

    /**
     * Shortcut for the first configured PURCHASE step. It throws NotFoundException when the config
     * has none.
     */
    public static SetupStepConfig getPurchaseStep() throws NotFoundException {
        return getStepForAction(SetupWizardStepAction.PURCHASE);
    }

    /**
     * Linear scan of the global config's steps in map order, returning the first match. A step
     * with a null action never matches, because equals is called on the argument.
     */
    public static SetupStepConfig getStepForAction(SetupWizardStepAction action) throws NotFoundException {
        for (SetupStepConfig step : MoboConfigInstance.get().getGlobal().getSetupWizardConfig().getSteps().values()) {
            if (action.equals(step.getStepAction())) {
                return step;
            }
        }
        throw new NotFoundException("No step for action=" + action);
    }

    /* Executes the action of the given step */
    public void performStep(final SetupStepConfig step, final SimpleCallbackAPI callback) {
        // Every branch below and the wrapping handler compare against this one captured value.
        final SetupStepConfig.SetupWizardStepAction TheStepAction = step.getStepAction();
        // The key comes from the cursor, not from step, so callers must pass the step at
        // currentStepIndex or the wrong key is recorded.
        final String key = wizardConfig.getKey(currentStepIndex);

        // Every other action has its key stored before its handler runs, so the key stays stored
        // even if the handler later reports false. For example, a PROMPT_WIFI step is recorded
        // before the prompt is shown.
        if (!SetupWizardStepAction.PROMPT_VPN.equals(TheStepAction) &&
                !SetupWizardStepAction.CHECK_CARRIER.equals(TheStepAction) &&
                !SetupWizardStepAction.ACTIVATION_LINK.equals(TheStepAction) &&
                !SetupWizardStepAction.REQUEST_PERMISSION.equals(TheStepAction) &&
                !SetupWizardStepAction.OTP_VERIFICATION_MSISDN.equals(TheStepAction) &&
                !SetupWizardStepAction.OTP_VERIFICATION_CODE.equals(TheStepAction) &&
                !SetupWizardStepAction.REQUEST_ACTIVATION_INVITE.equals(TheStepAction)) {
            // The excluded steps are marked complete elsewhere
            LOG.warn("SETUP_WIZARD_STEPS_COMPLETED: performStep adding key={} for action={}", key, TheStepAction);
            // Each completion write in this class uses setStringPref with this preference and one
            // step key, and getSet later reads those keys as the completed set.
            settings.setStringPref(PrefKey.SETUP_WIZARD_STEPS_COMPLETED, key);
        }

        // Every handler below receives this wrapper, never the caller's callback, so results pass
        // through the preference updates and last-step logic first.
        SimpleCallbackAPI preResultHandler = new SimpleCallbackAPI() {
            public void handleResult(Boolean param) {
                LOG.debug("WIZ: performStep.preResultHandler.callback() step={}, key={}, param={}, currentStep={}",
                        step, key, param, currentStepIndex);
                // A false result goes straight to the caller. Nothing is recorded and the cursor
                // does not move.
                if (param) {
                    // A successful VPN prompt also turns on the ENABLED preference if it was off.
                    if (TheStepAction == SetupWizardStepAction.PROMPT_VPN && !settings.isEnabledPref(PrefKey.ENABLED)) {
                        LOG.warn("WIZ: performStep.preResultHandler.callback() step={}, key={}, currentStep={}, setting ENABLED=true", step, key, currentStepIndex);
                        settings.setBooleanPref(PrefKey.ENABLED, true);
                    }

                    // The order matters here. markCurrentStepComplete reads the key at the cursor,
                    // so calling proceedToNextStep first would record the next step's key instead.
                    if (TheStepAction == SetupWizardStepAction.OTP_VERIFICATION_CODE) {
                        settings.setBooleanPref(PrefKey.ACTIVATION_OTP_VERIFIED, true);
                        onOtpVerified();
                        markCurrentStepComplete();
                        proceedToNextStep();
                    } else if (TheStepAction == SetupWizardStepAction.OTP_VERIFICATION_MSISDN) {
                        markCurrentStepComplete();
                        proceedToNextStep();
                    }

                    // Show auto activation dialog for last step
                    if (numStepsRemaining2() <= 1 && (TheStepAction != SetupWizardStepAction.PROMPT_VPN || isWizardCompleted())) {
                        // isStepComplete may store the key itself as a side effect, for example
                        // for PROMPT_WIFI or REQUEST_PERMISSION.
                        if (isStepComplete(step, key)) {
                            // Finish right away if the auto activation dialog is not shown
                            if(!showAutoActivationDialog(callback)) {
                                callback.callback(true);
                            }
                        } else {
                            // Reports a failed condition. The caller's callback is not invoked on
                            // this path.
                            Preconditions2.checkCondition(false, "Performing last step with no resultHandler callback");
                        }
                    } else {
                        // Not the last step, so success is reported straight away.
                        callback.callback(true);
                    }
                } else {
                    callback.callback(false);
                }
            }

            @Override
            public void callback(Object o) {
                handleResult((Boolean) o);
            }
        };

        // Each supported action gets the wrapping handler. Any action without a case reaches the
        // default and throws IllegalStateException.
        switch (TheStepAction) {
            case PROMPT_VPN:
                try {
                    // When the VPN already runs, the key is stored and success is delivered
                    // synchronously, without showing a prompt.
                    if (isVpnRunning()) {
                        LOG.warn("SETUP_WIZARD_STEPS_COMPLETED: performStep adding key={} for PROMPT_VPN", key);
                        settings.setStringPref(PrefKey.SETUP_WIZARD_STEPS_COMPLETED, key);
                        preResultHandler.callback(true);
                    } else {
                        performVpnPrompt(preResultHandler);
                    }
                } catch (OtherVpnRunningException e) {
                    performVpnPrompt(preResultHandler);
                }
                break;

            case PROMPT_WIFI:
                performWifiPrompt(preResultHandler);
                break;

            case REQUEST_PERMISSION:
                performRequestPermission(preResultHandler, step);
                break;

            case OTP_VERIFICATION_MSISDN:
                performOtpMsisdnStep(preResultHandler, step);
                break;

            case OTP_VERIFICATION_CODE:
                performOtpCodeStep(preResultHandler, step);
                break;

            case OTP_VERIFICATION_RESEND:
                performOtpResendStep(preResultHandler, step);
                break;

            case CHECK_CARRIER:
                performCheckCarrierStep(preResultHandler);
                break;

            case COLLECT_USER_INFO:
                performCollectUserInfo(preResultHandler);
                break;

            case REQUEST_ACTIVATION_INVITE:
                performActivationInviteStep(preResultHandler);
                break;

            case ACTIVATION_LINK:
                performActivationLinkStep(preResultHandler);
                break;

            case OPTIMIZE_CELLULAR:
                performOptimizeCellular(preResultHandler);
                break;

            case PURCHASE:
                performPurchaseStep(preResultHandler);
                break;

            case NO_ACTION:
                performNoAction(step, preResultHandler);
                break;

            case OTP_VERIFICATION_IS_SUBSCRIBER:
                performOtpIsSubscriberStep(preResultHandler, step);
                break;

            default:
                throw new IllegalStateException("stepAction not supported=" + TheStepAction);
        }
    }

    /**
     * The base version never calls resultHandler, so the caller hears nothing unless a subclass
     * overrides it.
     */
    public void performCheckCarrierStep(SimpleCallbackAPI resultHandler) {
        // do nothing
    }

    /**
     * Completes the configured PURCHASE step as a no-action step. When there is none, it reports
     * the condition and logs, and resultHandler is not called.
     */
    public void performPurchaseStep(SimpleCallbackAPI resultHandler) {
        LOG.warn("completePurchaseStep");
        try {
            performNoAction(getPurchaseStep(), resultHandler);
        } catch (NotFoundException e) {
            Preconditions2.checkCondition(false, "No step to complete purchase");
            LOG.error("purchaseStep not found for purchase completion");
        }
    }

    /**
     * PREREQ steps go through completePrereqStep, which may report false. Any other phase moves
     * the cursor first and then reports success.
     */
    public final void performNoAction(final SetupStepConfig step, SimpleCallbackAPI resultHandler) {
        LOG.warn("performNoActionStep");
        if (step.getPhase().equals(StepPhase.PREREQ)) {
            completePrereqStep(resultHandler);
        } else {
            proceedToNextStep();
            resultHandler.callback(true);
        }
    }

    /**
     * Moves past the subscriber check without any check of its own; step is not read.
     */
    public final void performOtpIsSubscriberStep(SimpleCallbackAPI resultHandler, SetupStepConfig step) {
        proceedToNextStep();
        resultHandler.callback(true);
    }

    /**
     * Perform PREREQ step movement
     * Proceed to next step even if PREREQ step is the last one
     */
    public final void completePrereqStep(SimpleCallbackAPI resultHandler) {
        // Looks at the step after the cursor. For steps [PREREQ, PREREQ, MAIN]: at index 0 the
        // next step is PREREQ, so the cursor moves to 1 and true is reported. At index 1 the next
        // step is MAIN, so false is reported, the cursor stays, and the wrapping handler passes
        // false to the caller. A null from getStep counts as no next step.
        SetupStepConfig nextStep = wizardConfig.getStep(currentStepIndex + 1);
        // No next step, or the next step is a PREREQ step as well
        if (nextStep == null || nextStep.getPhase() == StepPhase.PREREQ) {
            LOG.warn("additional PREREQ: callback with true");
            proceedToNextStep();
            resultHandler.callback(true);
        } else {
            LOG.warn("Completing PREREQ: callback with false");
            resultHandler.callback(false);
        }
    }

    /**
     * Built on first use with the dialogManager current at that moment. Later setDialogManager
     * calls do not reach an existing manager, so set the dialog manager before the first OTP step.
     */
    public final OtpManager getOtpManager() {
        if (otpManager == null) {
            otpManager = new OtpManager(executor, settings, dialogManager, deviceInfo, dataManager);
        }

        return otpManager;
    }

    /**
     * Complete OTP Request
     */
    public void performOtpMsisdnStep(SimpleCallbackAPI resultHandler, SetupStepConfig step) {
        // The step's OTP billing method is passed along, and the manager reports the request
        // result through resultHandler.
        getOtpManager().sendOtpRequest(resultHandler, step.getOtpBillingMethod());
    }

    /**
     * Resend OTP verification code request
     */
    public void performOtpResendStep(SimpleCallbackAPI resultHandler, SetupStepConfig step) {
        // Same as the request step, but it goes through the manager's cooldown-aware request path.
        getOtpManager().requestOtpWithCooldown(resultHandler, step.getOtpBillingMethod());
    }

    /**
     * Complete OTP Verification code
     */
    public void performOtpCodeStep(SimpleCallbackAPI resultHandler, SetupStepConfig step) {
        // The entered code was saved to ACTIVATION_OTP_CODE by setInputFields2, which must run
        // before this.
        getOtpManager().sendOtpVerificationWithLoading(resultHandler, step.getOtpBillingMethod());
    }

    /* Validates the activation link entered by the user */
    public final void performActivationLinkStep(final SimpleCallbackAPI resultHandler) {
        // inputFields is filled by setInputFields2, which must be called for this step before
        // performStep.
        if (inputFields == null) {
            throw new IllegalStateException("inputFields is NULL. Make sure to call setInputFields() before performStep() is called");
        }

        // The map must contain an activationLink entry, otherwise getValue fails with a
        // NullPointerException.
        final String inputValue = ((InputField) inputFields.get("activationLink")).getValue();
        // With no link entered, activation starts at once with an empty field map instead of the
        // user's input.
        if (StringUtils.isEmpty(inputValue)) {
            LOG.warn("Auth: validateActivationInput() key from input field is empty");
            Map<String, InputField> emptyFields = new HashMap<>();
            getAuthManager().startActivation(emptyFields, true, false, resultHandler);
        } else {
            LOG.warn("Auth: validateActivationInput() validating input form. Activation link={}", InputFormatter.mask(inputValue));
            // With a link entered, activation waits until the user confirms the dialog. The
            // callback reads the inputFields field when OK fires, so calling clearInputFields in
            // between would pass null.
            SimpleCallbackAPI okCallback = new SimpleCallbackAPI() {
                public void handleResult(Void param) {
                    getAuthManager().startActivation(inputFields, true, false, resultHandler);
                }

                @Override
                public void callback(Object o) {
                    handleResult((Void) o);
                }
            };
            // dialogManager must already be set, because the link path depends on the dialog's OK
            // action.
            dialogManager.setOkCallback(okCallback);
        }
    }

    /**
     * Has no upper bound. Once the cursor passes the last index, getCurrentStep throws
     * NotFoundException.
     */
    public void proceedToNextStep() {
        LOG.warn("proceedToNextStep");
        currentStepIndex++;
    }

    /**
     * Configured total minus the size of the stored set. With 6 steps and 2 stored keys it returns
     * 4. Stored keys that are not among the steps still count, so the result can be smaller than
     * the number of unstored steps.
     */
    public int numStepsRemaining2() {
        Set completedKeys = settings.getSet(PrefKey.SETUP_WIZARD_STEPS_COMPLETED);
        int totalSteps = steps.size();
        int completed = completedKeys.size();

        int remaining = totalSteps - completed;
        LOG.warn("WIZ: numStepsRemaining() totalSteps={}, completed={}", totalSteps, completed);
        return remaining;
    }

    /**
     * The config decides completion from the stored preferences, independently of the cursor.
     */
    public boolean isWizardCompleted() {
        return wizardConfig.isWizardCompleted(settings);
    }

    /* Returns the first incomplete step starting at currentStepIndex */
    public SetupStepConfig getCurrentStep() throws NotFoundException {
        // Past the end it throws NotFoundException. With 3 steps and the cursor at 3, the message
        // reports index 3.
        if (currentStepIndex > steps.size() - 1) {
            throw new NotFoundException("Completed: " + currentStepIndex);
        }
        SetupStepConfig step = wizardConfig.getStep(currentStepIndex);
        // Each complete step moves the cursor and recurses, so a run of finished steps is skipped
        // in one call. It can end in NotFoundException if every remaining step is complete.
        if (isStepComplete(step, wizardConfig.getKey(currentStepIndex))) {
            // The step is already complete: move on and look at the next one
            LOG.warn("getCurrentStep, stepCompleted: proceedToNextStep");
            proceedToNextStep();
            step = getCurrentStep();
        }
        return step;
    }

    /**
     * A matching conditional text takes priority, otherwise the step's plain subtitle is used.
     */
    public String getSubtitle(SetupStepConfig step) {
        String subtitle = getConditionalText(step.getSubtitleConditional());
        return subtitle == null ? step.getSubtitle() : subtitle;
    }

    /**
     * Same fallback as getSubtitle, applied to the title.
     */
    public String getTitle(SetupStepConfig step) {
        String title = getConditionalText(step.getTitleConditional());
        if (title == null) {
            return step.getTitle();
        }
        return title;
    }

    /* Picks the localized text for the first matching condition, falling back to the "other" text */
    public final String getConditionalText(Map conditionalTexts) {
        // Keys are checked in the map's order. upgrade wins and ends the loop when
        // SHOW_SETUP_WIZ_UPGRADE is on. subscribed sets the text when LICENSE_ACTIVE is on but the
        // loop goes on, so a later upgrade match still replaces it. For {subscribed, other} with
        // no license, the other entry is used. The chosen value is a lookup key for
        // LocalizedTextConfig. A null or empty map returns null, which makes callers fall back.
        String text = null;
        if (conditionalTexts != null && !conditionalTexts.isEmpty()) {
            loop:
            for (TextCondition condition : (Set<TextCondition>) conditionalTexts.keySet()) {
                switch (condition) {
                    case upgrade:
                        if (settings.isEnabledPref(PrefKey.SHOW_SETUP_WIZ_UPGRADE)) {
                            text = (String) conditionalTexts.get(TextCondition.upgrade);
                            // The upgrade text takes precedence over all other conditions
                            break loop;
                        }
                        break;
                    case subscribed:
                        if (settings.isEnabledPref(PrefKey.LICENSE_ACTIVE)) {
                            text = (String) conditionalTexts.get(TextCondition.subscribed);
                        }
                        break;
                    default:
                        break;
                }
            }
            return LocalizedTextConfig.get(text == null ? (String) conditionalTexts.get(TextCondition.other) : text);
        }
        return null;
    }

    /**
     * The stored ACTIVATION_INPUT preference comes first. Only when it is empty is the deeplink
     * handler's activationLink field read, and any exception there keeps the stored value, which
     * may be empty.
     */
    public String getActivationInput() {
        String activationInput = settings.getString(PrefKey.ACTIVATION_INPUT);
        if (StringUtils.isEmpty(activationInput)) {
            try {
                activationInput = ((InputField) deeplinkHandler.getInputFields().get("activationLink")).getValue();
            } catch (Exception e) {
                // keep the stored activation input
            }
        }
        return activationInput;
    }

    /**
     * The base wizard lets every step be skipped. Subclasses can override this.
     */
    public boolean isSkippable() {
        return true;
    }

    /**
     * Passes the cursor position along with the step, so the tracker sees where the step sits in
     * the order.
     */
    public void reportStep(SetupStepConfig step) {
        stepTracker.onSetupStep(currentStepIndex, step);
    }

    /**
     * Sets the problem-report preference only when the config asks for it. It always clears
     * SHOW_SETUP_WIZ_UPGRADE, so getConditionalText stops choosing upgrade texts.
     */
    public void onWizardCompleted() {
        boolean shouldUploadProblemReportOnWizardCompletion = wizardConfig.getShouldUploadProblemReportOnWizardCompletion();
        LOG.info("onWizardCompleted shouldUploadProblemReportOnWizardCompletion={}",
                shouldUploadProblemReportOnWizardCompletion);
        if (shouldUploadProblemReportOnWizardCompletion) {
            settings.setBooleanPref(PrefKey.SETUP_WIZARD_NEEDS_PROBLEM_REPORT, true);
        }
        settings.setBooleanPref(PrefKey.SHOW_SETUP_WIZ_UPGRADE, false);
    }

    /**
     * Static form of isWizardCompleted that reads the global config instead of an instance's
     * config.
     */
    public static boolean isWizardCompleted2(PreferenceApi settings) {
        return MoboConfigInstance.get().getGlobal().getSetupWizardConfig().isWizardCompleted(settings);
    }

    /**
     * Pure membership test on the stored set; it does not look at device state.
     */
    public static boolean isStepComplete(PreferenceApi settings, String key) {
        Set completedKeys = settings.getSet(PrefKey.SETUP_WIZARD_STEPS_COMPLETED);
        boolean isComplete = !completedKeys.isEmpty() && completedKeys.contains(key);
        LOG.warn("isStep {} Complete: {}", key, isComplete);
        return isComplete;
    }

    /**
     * Stores every configured key, in map order, but only when the config does not already
     * consider the wizard complete.
     */
    public static void completeAllSteps(PreferenceApi settings) {
        SetupWizardConfig setupWizardConfig = MoboConfigInstance.get().getGlobal().getSetupWizardConfig();
        if (!setupWizardConfig.isWizardCompleted(settings)) {
            for (String key : setupWizardConfig.getSteps().keySet()) {
                LOG.warn("setupwizard: updateAllStepsComplete adding to steps completed, key={}", key);
                settings.setStringPref(PrefKey.SETUP_WIZARD_STEPS_COMPLETED, key);
            }
        }
        LOG.warn("setupwizard: completedAllSteps");
    }

    /* Shows the wizard again after an upgrade from a version older than the configured one */
    public static void onUpgrade(PreferenceApi settings) {
        // Example: a threshold of 3.0 with a previous version of 2.5 turns on the upgrade texts
        // and removes the whole stored set, so every step is pending again. If either version is
        // missing nothing happens, and a parse failure is only logged.
        String redisplayOnUpgradeToVersion = MoboConfigInstance.get().getGlobal().getSetupWizardConfig()
                .getRedisplayOnUpgradeToVersion();
        String previousVersion = settings.getString(PrefKey.PREVIOUS_APP_VERSION);
        if (redisplayOnUpgradeToVersion != null && previousVersion != null) {
            try {
                if (new Version(redisplayOnUpgradeToVersion).isNewerThan(new Version(previousVersion))) {
                    LOG.warn("SetupWizard: onUpgrade: Going to show SetupWizard again from: {}", previousVersion);
                    settings.setBooleanPref(PrefKey.SHOW_SETUP_WIZ_UPGRADE, true);
                    settings.removePref(PrefKey.SETUP_WIZARD_STEPS_COMPLETED);
                } else {
                    LOG.warn("SetupWizard: onUpgrade: Not showing wizard for upgrade from: {} to {}", previousVersion,
                            redisplayOnUpgradeToVersion);
                }
            } catch (ParseException e) {
                LOG.error("SetupWizard: onUpgrade: Failed to parse version threshold", e);
            }
        }
    }

    /**
     * Resolves the key through the global config. An action with no configured step is logged as
     * an error and nothing changes.
     */
    public static void removeCompletedStepForAction(SetupWizardStepAction action, PreferenceApi settings) {
        String key = MoboConfigInstance.get().getGlobal().getSetupWizardConfig().getKeyForActionOrNull(action);
        if (key != null) {
            LOG.warn("WIZ: removing step from completed steps: action={} key={}", action, key);
            removeCompletedStep(key, settings);
        } else {
            LOG.error("WIZ: cannot remove step: action={} key=null", action);
        }
    }

    /**
     * Remove key from completed steps array
     */
    public static void removeCompletedStep(String key, PreferenceApi settings) {
        // Only remove when the completed steps set exists
        final PrefKey prefKey = PrefKey.SETUP_WIZARD_STEPS_COMPLETED;
        // Reads the stored set first. When it is null, the removal is skipped and only a warning
        // is logged.
        Set stepsCompleted = settings.getSet(prefKey);
        if (stepsCompleted != null) {
            LOG.warn("remove: {} step from completedSteps", key);
            settings.hasStringPref(prefKey, key);

        } else {
            LOG.warn("WIZ: cannot remove key from completed steps: key={} completedKeys=null", key);
        }
    }

    /**
     * The key is added only when the action maps to a step and the stored set exists. For a
     * missing key, PURCHASE on the SDK platform only logs a warning; every other action goes
     * through Preconditions2.logWarning.
     */
    public static void addCompletedStepForAction(SetupWizardStepAction action, PreferenceApi settings) {
        final SetupWizardConfig setupWizardConfig = MoboConfigInstance.get().getGlobal().getSetupWizardConfig();
        String key = setupWizardConfig.getKeyForActionOrNull(action);
        if (key != null) {
            PrefKey prefKey = PrefKey.SETUP_WIZARD_STEPS_COMPLETED;
            Set stepsCompleted = settings.getSet(prefKey);
            if (stepsCompleted != null) {
                LOG.warn("add: {} step to completedSteps", key);
                settings.setStringPref(prefKey, key);

            } else {
                LOG.warn("WIZ: cannot add key to completed steps: key={} completedKeys=null", key);
            }
        } else {
            if (SetupWizardStepAction.PURCHASE == action && Platform.isSdk()) {
                LOG.warn("WIZ: cannot add action to completed steps: action={} key=null", action);
            } else {
                Preconditions2.logWarning("WIZ: Cannot add a null key to completed steps: action={}", action);
            }
        }
    }

    /**
     * Saving the link is delegated to ActivationController, which owns how activation input is
     * stored.
     */
    public static void setActivationLink(PreferenceApi settings, final String inputString) {
        ActivationController.setActivationInput(settings, inputString);
    }

    /**
     * Convenience for marking the PURCHASE step complete, with the same null-key handling as
     * addCompletedStepForAction.
     */
    public static void addPurchaseStep(PreferenceApi settings) {
        SetupWizardStepAction action = SetupWizardStepAction.PURCHASE;
        addCompletedStepForAction(action, settings);
    }

    /**
     * Convenience for clearing the PURCHASE step's completion.
     */
    public static void removePurchaseStep(PreferenceApi settings) {
        SetupWizardStepAction action = SetupWizardStepAction.PURCHASE;
        removeCompletedStepForAction(action, settings);
    }

    /*True, if any prereqStep is required and not completed. */
    public static boolean needsPrereqSetup(PreferenceApi settings) {
        // Only the first PREREQ key from getPrereqStepKey is checked. It returns true while that
        // key is not stored, and false when the config has no prerequisite step.
        String purchStepKey = getPrereqStepKey();
        if (purchStepKey != null) {
            boolean isPrereqComplete = isStepComplete(settings, purchStepKey);

            final boolean result = !isPrereqComplete; // not done keep going with other steps
            LOG.warn("setupwizard: needsSetupPrereqPhase: result={} key={} isStepComplete={}",
                    result, purchStepKey, isPrereqComplete);
            return result;
        }
        LOG.warn("setupwizard: needsSetupPrereqPhase: false key=null");
        return false;
    }

    /**
     * Profile setup is needed only when the config has a COLLECT_USER_INFO step and hasUserProfile
     * is false.
     */
    public static boolean needsProfileSetup(PreferenceApi settings) {
        if (hasUserInfoStep()) {
            return !hasUserProfile(settings);
        }
        return false;
    }
    
    /**
     * Checks the global config for any step whose action is COLLECT_USER_INFO.
     */
    public static boolean hasUserInfoStep() {
        final SetupWizardConfig setupWizardConfig = MoboConfigInstance.get().getGlobal().getSetupWizardConfig();
        boolean hasUserProfile = hasStepAction(SetupWizardStepAction.COLLECT_USER_INFO, setupWizardConfig);
        return hasUserProfile;
    }

    /**
     * Both values must be non-empty. An email with an empty full name returns false.
     */
    public static boolean hasUserProfile(PreferenceApi settings) {
        String email = settings.getString(PrefKey.USERS_EMAIL);
        if (email != null && email.length() > 0) {
            String name = settings.getString(PrefKey.USERS_FULL_NAME);
            if (name != null && name.length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for a null config or a null step map, and otherwise stops at the first step
     * with a matching action.
     */
    public static boolean hasStepAction(final SetupWizardStepAction action, final SetupWizardConfig setupWizardConfig) {
        if (setupWizardConfig != null) {
            Map<String, SetupStepConfig> steps = setupWizardConfig.getSteps();
            if (steps != null) {
                for (Map.Entry<String, SetupStepConfig> stringSetupStepConfigEntry : steps.entrySet()) {
                    Map.Entry pair = (Map.Entry) stringSetupStepConfigEntry;
                    SetupStepConfig stepConfig = (SetupStepConfig) pair.getValue();
                    if (stepConfig.getStepAction() == action) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Lets the static permission listing ask about device state without holding a wizard instance.
     */
    public interface PermissionChecker {
        boolean isPermissionGranted(SetupStepPermissionsConfig.SetupWizardPermissions permission);
    }

    /**
     * Creates and returns the list of permissions of the permission steps
     * @param onlyRequired only get the required permissions
     * @param permissionChecker checks each permission against the device state
     * @return the permissions of the setup wizard permission steps
     */
    public static List<SetupStepPermissionsConfig.SetupWizardPermissions> getSetupWizPermissions(boolean onlyRequired, PermissionChecker permissionChecker) {
        // Walks every REQUEST_PERMISSION step. A permission is added when it is required to
        // proceed, or when onlyRequired is false and the checker reports it as not granted. With
        // onlyRequired true, required permissions are listed whether granted or not. A permission
        // in two steps is listed twice.
        List<SetupStepPermissionsConfig.SetupWizardPermissions> permissions = new ArrayList<>();

        final SetupWizardConfig setupWizardConfig = MoboConfigInstance.get().getGlobal().getSetupWizardConfig();
        for (String stepKey : setupWizardConfig.getSteps().keySet()) {
            final SetupStepConfig setupConfig = setupWizardConfig.getSteps().get(stepKey);
            final SetupWizardStepAction stepAction = setupConfig.getStepAction();
            if (stepAction == SetupWizardStepAction.REQUEST_PERMISSION) {
                for (SetupStepPermissionsConfig permissionConfig : setupConfig.getPermissionsConfigs()) {
                    boolean permissionGranted = permissionChecker.isPermissionGranted(permissionConfig.getPermissionAsSetupWizardPermission());
                    Boolean isRequiredToProceed = permissionConfig.isRequiredToProceed();
                    boolean isNeverPromptPermission = isRequiredToProceed;
                    LOG.debug("WIZ:PERM: getSetupWizPermissions: permission={}, onlyRequired={}, isNeverPromptPermission={}, isRequiredToProceed={}",
                            permissionConfig.getPermission(), onlyRequired, permissionGranted, isRequiredToProceed);
                    if ((!onlyRequired && !permissionGranted) || permissionConfig.isRequiredToProceed()) {
                        permissions.add(permissionConfig.getPermissionAsSetupWizardPermission());
                    }
                }
            }
        }
        return permissions;
    }

    /**
     * Completion of the user-info step depends only on the stored profile preferences.
     */
    public boolean isUserInfoComplete() {
        return hasUserProfile(settings);
    }

    /**
     * Both conditions must hold: an active license preference and the purchase key stored as
     * complete.
     */
    public boolean isPurchaseComplete(String key) {
        return settings.isEnabledPref(PrefKey.LICENSE_ACTIVE) && isKeyComplete(key);
    }

    /**
     * Instance shortcut to the static stored-key check, using this wizard's preferences.
     */
    public boolean isKeyComplete(String key) {
        return isStepComplete(settings, key);
    }

    /**
     * Wi-Fi being enabled is enough to count the prompt as complete.
     */
    public boolean isWifiPromptComplete() {
        return isWifiEnabled();
    }


    /**
     * Complete the current step as marked by current step index
     */
    public void markCurrentStepComplete() {
        // Records the key at the cursor. Call it before proceedToNextStep, or the next step's key
        // is recorded.
        String key = wizardConfig.getKey(currentStepIndex);
        LOG.warn("setupwizard: setCurrentStepCompleted: adding to steps completed, key={} currentStep={}",
                key, currentStepIndex);
        settings.setStringPref(PrefKey.SETUP_WIZARD_STEPS_COMPLETED, key);
    }

    /**
     * Must be set before the first getAuthManager or getOtpManager call, since both capture it
     * when they are created, and before any dialog-based step runs.
     */
    public void setDialogManager(StatusListener dialogManager) {
        this.dialogManager = dialogManager;
    }


    /**
     * Lazy, single instance whose listener list holds authListener and this wizard, so activation
     * results reach both.
     */
    public final ActivationController getAuthManager() {
        if (activationController == null) {
            activationController = new ActivationController(settings, connectionManager, deeplinkHandler,
                    dialogManager, new ArrayList() {{
                add(authListener);
                add(AbstractSetupWizard.this);
            }});
        }

        return activationController;
    }

    /**
     * Checked in order: a TRUE flag or the verified preference, no PURCHASE step configured, or a
     * completed purchase all mean complete. After that, a null flag means incomplete, and FALSE
     * falls back to the stored key.
     */
    public boolean isOtpStepComplete(String key) {
        if (activationVerified == Boolean.TRUE || settings.isEnabledPref(PrefKey.ACTIVATION_OTP_VERIFIED)) {
            return true;
        }

        String purchaseKey = wizardConfig.getKeyForActionOrNull(SetupWizardStepAction.PURCHASE);
        if (purchaseKey == null) {
            return true;
        }

        if (isPurchaseComplete(purchaseKey)) {
            return true;
        }

        if (activationVerified == null) {
            return false;
        }

        return isKeyComplete(key);
    }

    /**
     * @return true if input key is valid and false if input key is not valid
     */
    public boolean isInputValid(String key) {
        // Returns false only when the controller reports the key invalid and the deeplink handler
        // can handle a null link. Invalid input where canHandle(null) is false still returns true.
        boolean otherAuth = getAuthManager().isInputInvalid(key);
        boolean canHandleDeeplink = deeplinkHandler.canHandle(null);
        boolean existingActivationLink = otherAuth && canHandleDeeplink;
        return !existingActivationLink;
    }

    /* Requests an activation link for the invite entered by the user */
    public final void performActivationInviteStep(SimpleCallbackAPI resultHandler) {
        // Same precondition as the activation link step: setInputFields2 must have supplied an
        // activationInvite entry.
        if (inputFields == null) {
            throw new IllegalStateException("inputFields is NULL. Make sure to call setInputFields() before performStep() is called");
        }

        final String inputValue = ((InputField) inputFields.get("activationInvite")).getValue();
        // Empty invite input is reported as false. With a dialog manager this happens only after
        // the user dismisses the prompt; without one it happens at once.
        if (StringUtils.isEmpty(inputValue)) {
            LOG.warn("Auth: request activation invite input is empty");

            if (dialogManager != null) {
                String promptTitle = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.activationInviteInputInvalidTitle.name());
                String promptMessage = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.activationInviteInputInvalidMessage.name());
                SimpleCallbackAPI okCallback = new SimpleCallbackAPI() {
                    public void handleResult(Void param) {
                        resultHandler.callback(Boolean.FALSE);
                    }

                    @Override
                    public void callback(Object o) {
                        handleResult((Void) o);
                    }
                };

                PromptInfo prompt = new PromptInfo(promptTitle, promptMessage, okCallback);
                dialogManager.show(prompt);
            } else {
                resultHandler.callback(Boolean.FALSE);
            }
        } else {
            // The controller sends the invite request and reports the outcome through
            // resultHandler.
            getAuthManager().requestActivationLink(inputValue, resultHandler);
        }
    }

    /**
     * After this, the activation link and invite steps throw until setInputFields2 runs again.
     */
    public void clearInputFields() {
        this.inputFields = null;
    }

    @Override
    public void onFlagChanged(boolean isConnectedOrVpnEnabled) {
        // Cancels the pending 10-second timeout so only this trigger runs. The flag value itself
        // is not read.
        if (pendingActivationTask != null) {
            pendingActivationTask.cancel();
        }
        if (triggerAutoActivation()) {
            LOG.warn("WIZ: hiding auto activation dialog after successful activation");
        }
    }

    /**
     * Set user inputs for custom steps
     */
    public void setInputFields2(SetupStepConfig step, Map inputFields) {
        // Does nothing if the step has no input config, leaving earlier fields in place. Otherwise
        // every value is trimmed in place, in the caller's map, before it is stored.
        if (step.getInputConfig() == null) {
            return;
        }
        for (Map.Entry entry : (Set<Map.Entry>) inputFields.entrySet()) {
            InputField inputField = (InputField) entry.getValue();
            String inputString = inputField.getValue();
            inputField.setValue(StringUtils.trim(inputString));
        }

        this.inputFields = inputFields;
        // The trimmed values are saved to preferences according to the step's action, and the OTP
        // handlers later read them from there.
        if (step.getStepAction() == SetupWizardStepAction.ACTIVATION_LINK) {
            String activationLink = ((InputField) inputFields.get("activationLink")).getValue();
            setActivationLink(settings, activationLink);
        } else if (step.getStepAction() == SetupWizardStepAction.OTP_VERIFICATION_MSISDN) {
            InputField msisdnField = (InputField) inputFields.get(SetupInputConfig.SetupInputConfigField.SUBSCRIBER_MSISDN.name());
            String msisdn = msisdnField.getValue();
            settings.setStringValue(PrefKey.MSISDN, msisdn);

            InputField isTncEnabledField = (InputField) inputFields.get(SetupInputConfig.SetupInputConfigField.OTP_TERMS_AND_CONDITIONS.name());
            // Only the exact string "true" counts as acceptance; any other value, including null,
            // stores false.
            boolean isTncEnabled = "true".equals(isTncEnabledField.getValue());
            settings.setBooleanPref(PrefKey.OTP_TERMS_AND_CONDITIONS_ACCEPTED,
                    isTncEnabled);
        } else if (step.getStepAction() == SetupWizardStepAction.OTP_VERIFICATION_CODE) {
            InputField otpCodeField = (InputField) inputFields.get(SetupInputConfig.SetupInputConfigField.SUBSCRIBER_OTP_CODE.name());
            String otpCode = otpCodeField.getValue();
            settings.setStringValue(PrefKey.ACTIVATION_OTP_CODE, otpCode);
        }
    }

    /**
     * Show the auto activation dialog to user, returns false if not shown and true otherwise
     */
    public boolean showAutoActivationDialog(final SimpleCallbackAPI resultCallback) {
        // Shows the dialog only with a network and no dialog already pending. It returns true to
        // tell performStep that the stored callback will be answered later by
        // triggerAutoActivation.
        if (connectivityMonitor.isNetworkAvailable() && !autoActivationPending) {
            LOG.warn("WIZ: showing auto activation dialog, currentStep={}", currentStepIndex);
            autoActivationPending = true;
            autoActivationCallback = resultCallback;
            SimpleCallbackAPI okCallback = new SimpleCallbackAPI() {
                public void handleResult(Void param) {
                    //timeout Auto-activation dialog after 10s
                    pendingActivationTask = TaskScheduler.INSTANCE.scheduleDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!connectionManager.isEnabled()) {
                                if (triggerAutoActivation()) {
                                    settings.setBooleanPref(PrefKey.SETUP_WIZARD_AUTO_ACTIVATION_TIMEOUT, true);
                                    LOG.warn("WIZ: hiding auto activation dialog after timeout");
                                }
                            }
                        }
                    }, 10000L);
                }

                @Override
                public void callback(Object o) {
                    handleResult((Void) o);
                }
            };

            dialogManager.setOkCallback(okCallback);
            return true;
        }
        return false;
    }


    /**
     * If auto activation dialog is pending, trigger it
     * @return True if auto-activation would have triggered. False otherwise
     */
    public final synchronized boolean triggerAutoActivation() {
        // Synchronized so the timeout task and onFlagChanged cannot both claim the pending flag.
        // The first caller clears it and installs the cancel callback, and any later caller gets
        // false.
        if (autoActivationPending) {
            autoActivationPending = false;
            SimpleCallbackAPI cancelCallback = new SimpleCallbackAPI() {
                // On cancel, the held callback gets true and the cursor moves past the last step.
                public void handleResult(Void param) {
                    autoActivationCallback.callback(true);
                    proceedToNextStep();
                }

                @Override
                public void callback(Object o) {
                    handleResult((Void) o);
                }
            };

            dialogManager.setCancelCallback(cancelCallback);
            return true;
        }
        return false;
    }

    /**
     * Lets the UI check whether a dialog is still waiting, for example before opening another one.
     */
    public boolean isAutoActivationPending() {
        return autoActivationPending;
    }

    /* Checks whether a step is complete, storing its key as completed where the check allows it */
    public final boolean isStepComplete(SetupStepConfig step, String key) {
        // Steps shown before the licensed UI are complete only once their key is stored
        if (step.isDisplayBeforeLicensedUI() && !isKeyComplete(key)) {
            // Steps shown before the licensed UI need their key stored, whatever the checks below
            // would say.
            return false;
        }

        /* With MDM activation values, every step except the activation link and the VPN prompt is complete */
        if (SetupWizardStepAction.ACTIVATION_LINK != step.getStepAction() && SetupWizardStepAction.PROMPT_VPN != step.getStepAction() && ManagedConfigurationConfig.isEnabledAndHasActivationValue(managedConfig)) {
            settings.setStringPref(PrefKey.SETUP_WIZARD_STEPS_COMPLETED, key);
            return true;
        }

        // MDM values let the VPN prompt step complete as soon as the VPN is running
        boolean hasMdmValues = ManagedConfigurationConfig.hasMdmValues(managedConfig);
        // Each action uses its own check. REQUEST_PERMISSION, PROMPT_VPN, PROMPT_WIFI and
        // ACTIVATION_LINK also store the key when they succeed.
        LOG.info("isStepComplete stepAction={} hasMdmValues={}", step.getStepAction(), hasMdmValues);
        switch (step.getStepAction()) {
            case NO_ACTION:
            case CHECK_CARRIER:
                return isKeyComplete(key);
            case COLLECT_USER_INFO:
                return isUserInfoComplete();
            case OPTIMIZE_CELLULAR:
                return isCellularOptimized();
            case REQUEST_PERMISSION:
                boolean isPermissionComplete = isPermissionStepComplete(key);
                if (isPermissionComplete) {
                    LOG.warn("WIZ: isStepComplete adding key={} for REQUEST_PERMISSION action", key);
                    settings.setStringPref(PrefKey.SETUP_WIZARD_STEPS_COMPLETED, key);
                }
                return isPermissionComplete;
            case PROMPT_VPN:
                try {
                    // The VPN must be running and either the key is already stored or managed
                    // values exist. OtherVpnRunningException leads to false.
                    if (isVpnRunning() && (isKeyComplete(key) || hasMdmValues)) {
                        settings.setStringPref(PrefKey.SETUP_WIZARD_STEPS_COMPLETED, key);
                        return true;
                    } else {
                        return false;
                    }
                } catch (OtherVpnRunningException e) {
                    e.printStackTrace();
                }
                return false;
            case PROMPT_WIFI:
                boolean isWifiPromptComplete = isWifiPromptComplete();
                if (isWifiPromptComplete) {
                    LOG.warn("SETUP_WIZARD_STEPS_COMPLETED: isStepComplete adding key={} for PROMPT_WIFI", key);
                    settings.setStringPref(PrefKey.SETUP_WIZARD_STEPS_COMPLETED, key);
                    return true;
                }
                return false;
            case ACTIVATION_LINK:
                ActivationController activationController = getAuthManager();
                final boolean isActivationInputEmpty = activationController.hasActivationInput();
                final boolean isAuthManagerRegistered = activationController.isAuthManagerRegistered();
                final boolean hasManagedConfigActivationInput = StringUtils.isNotEmpty(ManagedConfigurationConfig.getManagedConfigActivationInput(managedConfig));
                LOG.info("isStepComplete isActivationInputEmpty={} isAuthManagerRegistered={} hasManagedConfigActivationInput={}", isActivationInputEmpty, isAuthManagerRegistered, hasManagedConfigActivationInput);

                // Complete when the controller has activation input and is registered, or when the
                // managed configuration provides activation input. Completing without registration
                // turns auto-connect off.
                if ((isActivationInputEmpty && isAuthManagerRegistered) || hasManagedConfigActivationInput) {
                    LOG.warn("isStepComplete completing ACTIVATION_LINK step, isActivationInputEmpty={} isAuthManagerRegistered={} hasManagedConfigActivationInput={}",
                            isActivationInputEmpty, isAuthManagerRegistered, hasManagedConfigActivationInput);
                    settings.setStringPref(PrefKey.SETUP_WIZARD_STEPS_COMPLETED, key);
                    if (!isAuthManagerRegistered) {
                        connectionManager.setAutoConnect(false);
                    }
                    return true;
                }
                if (connectionManager.isBusy()) {
                }
                return false;
            case PURCHASE:
                return isPurchaseComplete(key);
            case OTP_VERIFICATION_IS_SUBSCRIBER:
            case OTP_VERIFICATION_MSISDN:
            case OTP_VERIFICATION_CODE:
                return isOtpStepComplete(key);
        }
        // Actions with no case above, such as OTP_VERIFICATION_RESEND and
        // REQUEST_ACTIVATION_INVITE, reach this false unless an earlier check returned true.
        return false;
    }

}
