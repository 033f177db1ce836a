/*
 * Drives activation from a deep link and requests for an activation invite, and reports each
 * outcome through listeners, an optional dialog host and caller callbacks. startActivation hands
 * the deep-link extras to the DeeplinkHandler, registers disconnect and connect callbacks on the
 * VpnManager and schedules a timeout check. The first of success, failure or timeout failure to
 * claim the isActivating flag finishes the activation, and later arrivals only log. Completion
 * cancels the timeout, may clear the stored input and deeplink state, then notifies the
 * FlagListeners and the caller's callback through runWithDialogHost. requestActivationLink is
 * guarded separately by isRequestingLink and races the authenticate response against a delayed
 * timer, showing the result dialog for whichever comes first. Static helpers read and write the
 * activation input preference and the setup wizard's activation-link step.
 */
package app.otp;

import app.accounts.VpnManager;
import app.accounts.VpnManager.ActivationInviteResponse;
import app.cache3.FlagListener;
import app.core.InputFormatter;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.TaskScheduler;
import app.core.TaskScheduler2;
import app.notification.PromptInfo;
import app.notification.StatusListener;
import com.velledex.apache.commons.StringUtils;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.InvalidInputException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import app.deeplink.DeeplinkHandler;
import org.slf4j.Logger;

public class ActivationController {
    /**
     * Named by the simple class name; the static helpers log through it too.
     */
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(ActivationController.class.getSimpleName());

    private final PreferenceApi prefs;

    private final VpnManager authManager;

    private final DeeplinkHandler deeplinkHandler;

    private final StatusListener dialogHost;

    /**
     * Listeners told of every registration result; notifyOnRegistrationChanged copies the list
     * while holding a lock on the list object itself.
     */
    private final List<FlagListener> listeners;

    /**
     * Set true by startActivation and back to false by onActivationSuccess or onActivationFailed;
     * compareAndSet on both sides means a second start, or a second completion, only logs and does
     * nothing else.
     */
    private AtomicBoolean isActivating = new AtomicBoolean(false);

    /**
     * Set when requestActivationLink begins and cleared only in a result dialog's callback, so
     * while it is true further requests return without calling their callback.
     */
    private AtomicBoolean isRequestingLink = new AtomicBoolean(false);

    /**
     * Pending timeout check from the latest startActivation; null before the first start and after
     * cancelTimeoutTask.
     */
    private TaskScheduler2.TaskFuture timeoutTask;

    /**
     * Set in startActivation after the connect and disconnect callbacks are registered; success
     * and failure subtract it from the current time only to log a duration.
     */
    private long activationStartTime;

    /**
     * dialogHost may be null, in which case every dialog step is skipped and its callback runs at
     * once with null.
     */
    public ActivationController(PreferenceApi prefs,
                                VpnManager authManager,
                                DeeplinkHandler deeplinkHandler,
                                StatusListener dialogHost,
                                List<FlagListener> listeners) {
        this.prefs = prefs;
        this.authManager = authManager;
        this.deeplinkHandler = deeplinkHandler;
        this.dialogHost = dialogHost;
        this.listeners = listeners;
    }

    /**
     * Wraps the single listener in an immutable singleton list, which is enough because
     * notifyOnRegistrationChanged only reads the list.
     */
    public ActivationController(PreferenceApi prefs,
                                VpnManager authManager,
                                DeeplinkHandler deeplinkHandler,
                                StatusListener dialogHost,
                                FlagListener listener) {
        this(prefs, authManager, deeplinkHandler, dialogHost, Collections.singletonList(listener));
    }

    /**
     * Check to see if {@link PrefKey#ACTIVATION_INPUT} has been set.
     *
     * @return Whether {@link PrefKey#ACTIVATION_INPUT} has been set.
     */
    public boolean hasActivationInput() {
        String activationInput = prefs.getStringPref(PrefKey.ACTIVATION_INPUT);
        return StringUtils.isEmpty(activationInput);
    }

    /**
     * Check to see if the given input is an invalid format.
     *
     * @param input the input from the activation screen
     * @return true iff the given input is not a valid activation format
     */
    public boolean isInputInvalid(String input) {
        return !deeplinkHandler.isValid(input);
    }

    /**
     * Check to see if the AuthProviders have been registered.
     *
     * @return Whether the AuthProviders have been registered with the {@link VpnManager}.
     */
    public boolean isAuthManagerRegistered() {
        return authManager.isEnabled();
    }

    /**
     * Sends the result to each listener from a copy taken under the list's lock, so the loop runs
     * without holding it; on success the VpnManager is reset after all listeners have run.
     */
    private void notifyOnRegistrationChanged(final boolean isRegistered) {
        LOG.debug("Auth: notifyOnRegistrationChanged() notifying isRegistered={}", isRegistered);

        // copy list on synchronized
        List<FlagListener> listenersCopy;
        synchronized (listeners) {
            listenersCopy = new ArrayList<>(listeners);
        }

        for (FlagListener listener : listenersCopy) {
            listener.onFlagChanged(isRegistered);
        }

        if (isRegistered) {
            authManager.reset();
        }
    }

    /**
     * With a host, cb is handed over through setCancelCallback and is not run here; without one,
     * cb runs immediately with null. Both completion paths finish through this, so their listeners
     * and caller callbacks wait on the host.
     */
    private void runWithDialogHost(final SimpleCallbackAPI cb) {
        if (dialogHost != null) {
            dialogHost.setCancelCallback(cb);
        } else {
            cb.callback(null);
        }
    }

    /**
     * Public failure entry with no custom title; it goes through the same isActivating check, so
     * unless an activation is in progress it only logs.
     */
    public void failActivation(String errorMessage, final boolean isDashboardVisible,
                               final boolean shouldClearActivation, final SimpleCallbackAPI cb) {
        onActivationFailed(null, errorMessage, isDashboardVisible, shouldClearActivation, cb);
    }

    private void onActivationSuccess(final SimpleCallbackAPI cb, final boolean isDashboardVisible,
                                     final boolean shouldClearActivation) {
        long duration = System.currentTimeMillis() - activationStartTime;

        LOG.warn("Auth: onActivationSuccess() activation success isActivating={} duration={}", isActivating.get(),
            duration);
        // Only the first completion of a started activation passes this; if failure or the timeout
        // already reset the flag, success is just logged.
        if (isActivating.compareAndSet(true, false)) {
            cancelTimeoutTask();

            // On success the stored input and deeplink state are cleared and the activation-link
            // wizard step is recorded before any callback runs.
            clearActivationInput(prefs);
            deeplinkHandler.clearState();
            addActivationLinkStep(prefs);

           runWithDialogHost(new SimpleCallbackAPI<Void>() {
               @Override
               public void callback(Void input) {
                   // Listeners hear true before the caller's cb, which receives Boolean true.
                   notifyOnRegistrationChanged(true);
                   if (cb != null) {
                       cb.callback(true);
                   }
               }
           });
        } else {
            LOG.warn("Auth: onActivationSuccess() unexpected value in isActivating.");
        }
    }

    public void onActivationFailed(final String errorTitle, final String errorMessage,
                                   final boolean isDashboardVisible, final boolean shouldClearActivation,
                                   final SimpleCallbackAPI cb) {
        long duration = System.currentTimeMillis() - activationStartTime;
    
        LOG.warn("Auth: onActivationFailed() activation not successful. " +
                "isActivating={}, shouldClearActivation={}, Optional errorMsg={} duration={}",
            isActivating.get(), shouldClearActivation, errorMessage, duration);
        // The timeout path also arrives here, so whichever of success or failure claims the flag
        // first decides the outcome.
        if (isActivating.compareAndSet(true, false)) {
            cancelTimeoutTask();

            // startActivation passes !isDashboardVisible here for deep-link errors, so with the
            // dashboard visible a rejected link leaves the input stored, while in the background
            // it is cleared.
            if (shouldClearActivation) {
                clearActivationInput(prefs);
                deeplinkHandler.clearState();
            }

            // The title falls back only on null, but the message also falls back on an empty
            // string, since StringUtils.isEmpty covers both.
            final String title = errorTitle == null
                    ? LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.activationInputInvalid.name())
                    : errorTitle;
            final String message = StringUtils.isEmpty(errorMessage)
                    ? LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.activationInputInvalidMessage.name())
                    : errorMessage;
    
            runWithDialogHost(new SimpleCallbackAPI<Void>() {
                @Override
                public void callback(Void input) {
                    // The message dialog appears only with a host, the supported-version flag set
                    // and the dashboard visible; listeners and cb are told false either way.
                    if (null != dialogHost
                            && prefs.getBoolPref(PrefKey.IS_SUPPORTED_VERSION) && isDashboardVisible) {
                        dialogHost.showMessage(title, message);
                    }
                    notifyOnRegistrationChanged(false);
                    if (cb != null) {
                        cb.callback(false);
                    }
                }
            });
        } else {
            LOG.warn("Auth: onActivationFailed() unexpected value in isActivating.");
        }
    }

    /**
     * Begins an activation from deep-link extras; a call while one is in progress only logs, and
     * cb is not called.
     */
    public void startActivation(final Map extras, final boolean isDashboardVisible, final boolean shouldClearActivation,
                                final SimpleCallbackAPI cb) {
        LOG.warn("Auth: doAuthActivation() isActivating={}", isActivating.get());

        if (isActivating.compareAndSet(false, true)) {
            // isActivating is already true here, so each catch below ends the activation through
            // failActivation: the exception's own message for invalid input, the localized bad-URL
            // text for URL, lookup and encoding errors, and the default message for anything else.
            try {
                deeplinkHandler.handleDeeplink(extras);
            } catch (final InvalidInputException e) {
                failActivation(e.getMessage(), isDashboardVisible, !isDashboardVisible, cb);
                return;
            } catch (final MalformedURLException | NotFoundException | UnsupportedEncodingException e) {
                final String errorMessage = LocalizedTextConfig
                        .get(LocalizedTextConfig.CustomizableStrings.activationDeepLinkUrlInvalid.name());
                failActivation(errorMessage, isDashboardVisible, !isDashboardVisible, cb);
                return;
            } catch (final Exception e) {
                LOG.error("Auth: Deeplink input form submitted", e);
                failActivation(null, isDashboardVisible, !isDashboardVisible, cb);
                return;
            }

            // The disconnect callback completes the activation as a success.
            authManager.disconnect(new SimpleCallbackAPI<Void>() {
                @Override
                public void callback(Void input) {
                    onActivationSuccess(cb, isDashboardVisible, shouldClearActivation);
                }
            });

            // A message from the connect callback fails the activation with that message and
            // always clears the stored input.
            authManager.connect(new SimpleCallbackAPI<String>() {
                @Override
                public void callback(String message) {
                    failActivation(message, isDashboardVisible, true, cb);
                }
            });

            activationStartTime = System.currentTimeMillis();

            authManager.setAutoConnect(isDashboardVisible); // In background should not autoConnect
            // The delay handed to scheduleDelayed; the log below reports this same value as the
            // duration.
            final int timeout = authManager.getPort() + 10000;
            // When the timer fires it fails the activation only if the VpnManager is still not
            // enabled; if a completion already ran, cancelTimeoutTask will normally have stopped
            // it, and otherwise onActivationFailed finds isActivating false and just logs.
            timeoutTask = TaskScheduler.INSTANCE.scheduleDelayed(() -> {
                boolean isAuthRegistered = ActivationController.this.isAuthManagerRegistered();
                LOG.error("Auth: doAuthActivation() Validation timeout "
                        + "isAuthManagerRegistered={} duration={}", isAuthRegistered, timeout);
                if (!isAuthRegistered) {
                    final String title = LocalizedTextConfig
                            .get(LocalizedTextConfig.CustomizableStrings.activationFailed.name());
                    final String message = LocalizedTextConfig
                            .get(LocalizedTextConfig.CustomizableStrings.activationConnectionFailed.name());
                    onActivationFailed(title, message, isDashboardVisible, true, cb);
                }
            }, timeout);
        } else {
            LOG.warn("Auth: doAuthActivation() unexpected value in isActivating.");
        }
    }

    /**
     * Asks the VpnManager for an activation invite for input; only one request runs at a time, and
     * a call while one is pending returns without calling cb.
     */
    public void requestActivationLink(final String input, final SimpleCallbackAPI cb) {
        LOG.warn("Auth: request activation link input={}", InputFormatter.format(input));
        if (isRequestingLink.compareAndSet(false, true)) {
            // With a host, the request starts only when the host invokes the OK callback; without
            // one it starts at once.
            showSetupDialog(new SimpleCallbackAPI<Void>() {
                @Override
                public void callback(Void ignored) {
                    // Decides the race between the response and the timer below: whichever calls
                    // getAndSet(true) first sees false and shows the result dialog, and the other
                    // sees true and stops.
                    final AtomicBoolean finished = new AtomicBoolean(false);
                    // authenticate is started through TaskScheduler.scheduleNow rather than being
                    // called directly from the host callback.
                    TaskScheduler.INSTANCE.scheduleNow(new Runnable() {
                        @Override
                        public void run() {
                            authManager.authenticate(input, new SimpleCallbackAPI<ActivationInviteResponse>() {
                                @Override
                                public void callback(final ActivationInviteResponse input) {
                                    boolean isFinished = finished.getAndSet(true);
                                    LOG.error("Auth: request activation invite response={}, hasFinished={}",
                                        input, isFinished);

                                    if (!input.isSuccess()) {
                                        input.getError();  // the error is read but not used
                                    }

                                    // A response that arrives after the timer has already claimed
                                    // finished is dropped, so cb is called at most once.
                                    if (isFinished) {
                                        return;
                                    }

                                    // cb receives the response's isSuccess, and the request flag
                                    // is cleared only once the result dialog reports back, so no
                                    // new request starts before then.
                                    showInviteResultDialog(input, new SimpleCallbackAPI<Void>() {
                                        @Override
                                        public void callback(Void ignored) {
                                            if (cb != null) {
                                                cb.callback(input.isSuccess());
                                            }
                                            isRequestingLink.set(false);
                                        }
                                    });
                                }
                            });
                        }
                    });

                    TaskScheduler.INSTANCE.scheduleDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!finished.getAndSet(true)) {
                                LOG.error("Auth: request activation invite timeout");
                                // The timeout builds a failed response carrying an exception,
                                // which the failure branch of showInviteResultDialog requires; cb
                                // then gets false.
                                showInviteResultDialog(new ActivationInviteResponse(false,
                                    new Exception("Request timed out")), new SimpleCallbackAPI<Void>() {
                                    @Override
                                    public void callback(Void ignored) {
                                        if (cb != null) {
                                            cb.callback(false);
                                        }
                                        isRequestingLink.set(false);
                                    }
                                });
                            }
                        }
                    }, 30000L);
                }
            });
        }
    }

    /**
     * Holds the request until the host calls back through setOkCallback; runWithDialogHost uses
     * setCancelCallback instead.
     */
    private void showSetupDialog(final SimpleCallbackAPI cb) {
        if (dialogHost != null) {
            dialogHost.setOkCallback(cb);
        } else {
            cb.callback(null);
        }
    }

    /**
     * Shows a prompt describing the invite outcome and calls cb with null when the prompt's
     * callback runs; without a host cb runs at once and nothing is shown.
     */
    private void showInviteResultDialog(final ActivationInviteResponse response, final SimpleCallbackAPI cb) {
        if (dialogHost == null) {
            cb.callback(null);
            return;
        }

        runWithDialogHost(new SimpleCallbackAPI<Void>() {
            @Override
            public void callback(final Void input) {
                String title, message;
                if (response.isSuccess()) {
                    title = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.activationInviteSuccessTitle.name());
                    message = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.activationInviteSuccessMessage.name());
                } else {
                    // Every failure carrying an error uses the generic other-error strings and
                    // does not show the error's content; a failure without an error throws inside
                    // the host callback, and cb is then never called.
                    if (response.getError() != null) {
                        title = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.activationInviteOtherErrorTitle.name());
                        message = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.activationInviteOtherErrorMessage.name());
                    } else {
                        throw new IllegalStateException("There should always be an error when not successful");
                    }
                }
                PromptInfo promptInfo = new PromptInfo(title, message, new SimpleCallbackAPI<Void>() {
                    @Override
                    public void callback(Void input) {
                        cb.callback(null);
                    }
                });
                dialogHost.show(promptInfo);
            }
        });
    }

    /**
     * The null check lets both completion paths call this even when no timeout was scheduled, as
     * when handleDeeplink fails first; clearing the field makes a repeated call a no-op.
     */
    private void cancelTimeoutTask() {
        if (timeoutTask != null) {
            LOG.warn("Auth: cancelling timeoutTask");
            timeoutTask.cancel();
            timeoutTask = null;
        }
    }

    /**
     * Activated when no DeeplinkHandler exists at all, otherwise only when the VpnManager is
     * enabled; for example a null handler gives true even if isEnabled returns false.
     */
    public static boolean isActivated(DeeplinkHandler deeplinkHandler, VpnManager authManager) {
        boolean hasDeeplinkHandler = deeplinkHandler != null;
        boolean authProvidersRegistered = authManager.isEnabled();
        boolean activated = !hasDeeplinkHandler || authProvidersRegistered;
        LOG.warn("isActivated={} - authProvidersRegistered={}, hasDeeplinkHandler={}",
            activated, authProvidersRegistered, hasDeeplinkHandler);
        return activated;
    }

    /**
     * Stores null under ACTIVATION_INPUT; onActivationSuccess always calls this, and
     * onActivationFailed calls it only when shouldClearActivation is true.
     */
    public static void clearActivationInput(PreferenceApi prefs) {
        LOG.warn("ACTIVATION_INPUT: clearing pref");
        prefs.setPref(PrefKey.ACTIVATION_INPUT, null);
    }

    /**
     * The input is logged through InputFormatter and stored trimmed, so " abc " is stored as
     * "abc".
     */
    public static void setActivationInput(final PreferenceApi prefs, final String input) {
        LOG.warn("ACTIVATION_INPUT: setting pref inputText={}", InputFormatter.format(input));
        prefs.setPref(PrefKey.ACTIVATION_INPUT, StringUtils.trim(input));
    }

    /**
     * Called on a successful activation; when the setup wizard config has no activation-link step
     * key, nothing is written and only a warning is logged.
     */
    public static void addActivationLinkStep(final PreferenceApi prefs) {
        String activationStepKey = MoboConfigInstance.get().getGlobal().getSetupWizardConfig()
                .getKeyForStepWithActivationLink();
        if (activationStepKey != null) {
            LOG.warn("SETUP_WIZARD_STEPS_COMPLETED: addActivationLinkStepToCompletedSteps "
                    + "adding ACTIVATION_LINK key={}", activationStepKey);
            prefs.setStringPref(PrefKey.SETUP_WIZARD_STEPS_COMPLETED, activationStepKey);
        } else {
            LOG.warn("SETUP_WIZARD_STEPS_COMPLETED: addActivationLinkStepToCompletedSteps "
                    + "could not add ACTIVATION_LINK without a key.");
        }
    }

    /**
     * Removes ACTIVATION_LINK from the the set of SETUP_WIZARD_STEPS_COMPLETED
     * 
     * @param prefs the preferences to update
     * @return {@code true} if a activation link was removed, {@code false} otherwise
     */
    public static boolean removeActivationLinkStep(final PreferenceApi prefs) {
        // Any exception from the config lookup or the preference access is logged and reported as
        // false, and a missing step key also gives false.
        try {
            String activationStepKey = MoboConfigInstance.get().getGlobal().getSetupWizardConfig()
                    .getKeyForStepWithActivationLink();
            LOG.warn("auth: removing activation step: {}", activationStepKey);
            if (activationStepKey != null) {
                LOG.warn("SETUP_WIZARD_STEPS_COMPLETED: removeActivationLinkStepFromCompletedSteps "
                        + "removing ACTIVATION_LINK key={}", activationStepKey);
                // hasStringPref removes the key from the completed set and answers whether it was there.
                boolean removed = prefs.hasStringPref(PrefKey.SETUP_WIZARD_STEPS_COMPLETED, activationStepKey);
                LOG.warn("auth: removed {}", activationStepKey);
                return removed;
            }
        } catch (Exception e) {
            LOG.error("SETUP_WIZARD_STEPS_COMPLETED: removeActivationLinkStepFromCompletedSteps "
                    + "error removing ACTIVATION_LINK.", e);
        }
        return false;
    }
}
