/*
 * Main screen of the VPN-based caching client, deciding on each resume which step to run: the
 * trial-ended notice, the setup wizard, the activation email, or location and runtime permission
 * prompts, then starting VpnCacheService and, when enabled, the VPN. While no AOID is stored yet,
 * work that needs one is held behind a progress dialog. pendingRegistrationReason records which
 * work that is, and onSharedPreferenceChanged resumes it once the AOID preference changes. A trial
 * survey is shown in a SurveyFragment inside the main layout, either directly or after a feedback
 * dialog, and a successful survey restarts the activity with its intent. Intent extras such as
 * enable_and_close, force_check_vpn and show_survey steer the flow, and onNewIntent replaces the
 * intent so the next onResume sees them.
 */
package com.velledex.cacheengine.vpn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.CacheInitializer;
import com.velledex.cacheengine.app.cachefront.SimpleCacheFrontActivity;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.notification.ReminderConfig;
import com.velledex.common.config.trial.TrialPhaseConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.activation.NetworkUtils2;
import app.activation.ServiceLauncher;
import androidx.core.app.ActivityCompat;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.stats3.MmcContext;
import permissions.PermissionUtils;
import app.resources3.LayoutRes;
import app.resources3.IdRes;
import app.settings2.SurveyFragment;

public class VpnSimpleCacheFrontActivity extends SimpleCacheFrontActivity implements SurveyFragment.SurveyExitListener {

    /**
     * When this extra is true, onResume skips the setup wizard check entirely.
     */
    public final static String EXTRA_SETUPWIZARD_DONE = "setup_wizard_done";

    /**
     *  List of OEMs to check against, taken from the config.
     *  If null it hasn't been loaded yet.
     */
    private String[] oems = null;

    /**
     *  indicates the vpn dialog needs to re-open
     */
    private boolean showVpnDialog = true;

    /**
     * Location permission is asked at most once per activity instance: promptedLocationPermission
     * marks that the check ran, and shouldShowLocationPermission turns false when
     * PermissionUtils.promptLocationPermission returns false.
     */
    private boolean shouldShowLocationPermission = true;
    private boolean promptedLocationPermission = false;

    /**
     * Built once in onCreate and reused, so promptForDataUsagePermission can test isShowing and
     * avoid stacking copies of the dialog.
     */
    private Dialog usagePermissionPrompt;

    /**
     * Created lazily in two places: in onResume, and in onSharedPreferenceChanged when an
     * activation email was waiting for an AOID.
     */
    private ActivationEmailHelper emailHelper;

    /**
     * Loads the OEM whitelist from the global config on first use, then compares
     * Build.MANUFACTURER against each entry ignoring case, so "abc" matches "ABC"; an empty list
     * or a null manufacturer leaves exists false.
     */
    private void OEMCompatability(Context context){
        boolean exists = false;

        // we load them the first time the activity is used by the user
        if(oems == null)
            oems = MoboConfigInstance.get().getGlobal().getOemWhitelist().values().toArray(new String[0]);

        String manufacturer = android.os.Build.MANUFACTURER;

        if(oems != null && oems.length > 0 && manufacturer != null) {
            for (String oem : oems) {
                if (oem.equalsIgnoreCase(manufacturer)) {
                    exists = true;
                }
            }
        }

        if(!exists) {
            if(!moboSharedPrefs.getBoolean(PrefKey.WHITELIST_CHECKBOX)) {
                moboSharedPrefs.getBoolean(PrefKey.WHITELIST_SHOWN);
            }
        }

    }

    /**
     * Shows a cancelable warning dialog and marks WHITELIST_SHOWN straight away, before the user
     * answers. On OK, WHITELIST_CHECKBOX is stored as the opposite of the show_again box (checked
     * stores false, unchecked stores true), then the dialog closes and checkVpn runs.
     */
    private void showIncompatabilityDialog(final PreferenceApi preferences, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflator = LayoutInflater.from(context);
        View layout = inflator.inflate(LayoutRes.incompatability_dialog, null);

        builder.setTitle("Compatibility Warning")
                .setCancelable(true)
                .setView(layout);

        final AlertDialog dialog = builder.create();

        final CheckBox showAgainBox = (CheckBox) layout.findViewById(IdRes.show_again);

        layout.findViewById(IdRes.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showAgainBox.isChecked()){
                    preferences.putBoolean(PrefKey.WHITELIST_CHECKBOX, false);
                }
                else{
                    preferences.putBoolean(PrefKey.WHITELIST_CHECKBOX, true);
                }
                dialog.dismiss();
                checkVpn();
            }
        });
        preferences.putBoolean(PrefKey.WHITELIST_SHOWN, true);
        dialog.show();
    }

    /**
     * Starts the VPN and enables the presenter only when VpnUtils.canStartVpn approves for this
     * activity and prefs; otherwise nothing happens here.
     */
    private void checkVpn(){
        if(VpnUtils.canStartVpn(this, moboSharedPrefs)){
            startVpn();
            presenter.enable();
        }
    }

    /**
     * Reads the enable_and_close extra; when true, the screen finishes right after the VPN is
     * started or the VPN request is cancelled.
     */
    private boolean shouldCloseActivity(){
        return getIntent().getBooleanExtra("enable_and_close", false);
    }

    /**
     * force_check_vpn lets onResume run checkVpn even after a cancelled VPN request has cleared
     * showVpnDialog.
     */
    private boolean shouldForceCheckVpn(){
        return getIntent().getBooleanExtra("force_check_vpn", false);
    }

    /**
     * Starts VpnCacheService through ServiceLauncher with the platform restrictions, client
     * context and prefs held by the base activity.
     */
    public void startCacheService() {
        ServiceLauncher.startService(this, new Intent(this, VpnCacheService.class), platformRestrictions,
                clientContext, moboSharedPrefs);
    }

    /**
     * Sends command 111 through ServiceManager, then finishes when the activity was opened with
     * enable_and_close.
     */
    private void startVpn() {
        ServiceManager.sendCommand(this, 111);

        if (shouldCloseActivity()) {
            finish();
        }
    }

    @Override
    public void startSettingsActivity() {
        Intent settingsIntent = new Intent(this, VpnSettingsActivity.class);
        startActivity(settingsIntent);
    }

    /**
     * Tries the prompts in a fixed order and stops at the first that applies: dangerous
     * permissions the user can still be asked for, then data-usage permissions that can be
     * re-requested, then the usage-access dialog. The UI prompting flag is cleared here only when
     * none of them applies.
     */
    public void handlePermissions() {
        ui.setPromptingPermissions(true);

        List<String> dangerousPermissions = PermissionUtils.getDangerousPermissions(telephonyManager, gpsLocation,
                featureManager, prHelper);

        dangerousPermissions = filterPromptablePermissions(dangerousPermissions);

        // requestPermissions must also return true for this branch; if it returns false, the
        // data-usage checks below still run.
        if (!dangerousPermissions.isEmpty()
                && PermissionUtils.requestPermissions(this, dangerousPermissions,
                        moboSharedPrefs, permResultHandlerFactory)) {

            LOGGER.warn("Prompting for permissions {}",
                    Arrays.toString(dangerousPermissions.toArray(new String[] {})));
        } else if (!filterPromptablePermissions(prHelper.getDataUsagePermissions()).isEmpty()) {
            LOGGER.warn("Re-prompting for permission {}", Arrays
                    .toString(filterPromptablePermissions(prHelper.getDataUsagePermissions()).toArray(new String[] {})));
            // The list is filtered again just before the call, so permissions under "don't ask
            // again" are left out of the re-request.
            PermissionUtils.rerequestPermissions(this,
                    filterPromptablePermissions(prHelper.getDataUsagePermissions()), moboSharedPrefs, true, permResultHandlerFactory);
        } else if (prHelper.shouldPromptDataUsagePermission()) {
            LOGGER.warn("Prompting for datausage permission");
            promptForDataUsagePermission();
        } else {
            ui.setPromptingPermissions(false);
        }
    }

    /**
     * Keeps a permission if it has never been requested, or if the system says a rationale should
     * be shown. A permission refused with "don't ask again" fails both tests and is dropped. Empty
     * input gives an empty list.
     */
    public List<String> filterPromptablePermissions(List<String> permissions) {
        List<String> filteredList = new ArrayList<String>();
        for (String permission : permissions) {
            if (PermissionUtils.isFirstRequest(permission, moboSharedPrefs)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                filteredList.add(permission);
            } else {
                LOGGER.warn("Excluding {} perm, user says don't ask again", permission);
            }
        }
        return filteredList;
    }

    /**
     * Set in onResume from the show_survey extra, which is removed after reading so it acts only
     * once.
     */
    private boolean showSurveyFromNotification;
    private static final String SURVEY_FRAGMENT_TAG = "survey_fragment_tag";

    /**
     * Non-null while a survey fragment added by this activity is on screen; onKeyDown uses it to
     * route the back key.
     */
    private SurveyFragment surveyFragment = null;
    /**
     * AOID value meaning none has been assigned; any other stored value counts as registered.
     */
    private long defaultAOID = -1L;
    private ProgressDialog progressDialog;
    /**
     * Kept so onDestroy can cancel a pending registration timeout.
     */
    private Timer registrationTimer;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ALLOW_DISABLE is reset to false each time the activity is created.
        moboSharedPrefs.putBoolean(PrefKey.ALLOW_DISABLE, false);

        // Registers this activity as the listener, which drives onSharedPreferenceChanged for the
        // AOID and disable flags; onDestroy removes it.
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);

        usagePermissionPrompt = makeUsagePermissionPromptDialog();
    }

    /**
     * Shows the prebuilt usage-access dialog unless it is already up, so repeated
     * handlePermissions calls do not stack it.
     */
    public void promptForDataUsagePermission() {
        if (usagePermissionPrompt.isShowing())
            return;

        usagePermissionPrompt.show();
    }

    /**
     * Builds a non-cancelable dialog from the usage-permission prompt config, replacing every
     * "${APP_NAME}" in the body with the app label; its OK button opens the system usage access
     * settings.
     */
    public Dialog makeUsagePermissionPromptDialog() {

        String body = MoboConfigInstance.get().getGlobal().getUsagePermissionPromptConfig().getDialogText();
        String body_customized = body.replace("${APP_NAME}", CacheInitializer.getAppLabel(this));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(MoboConfigInstance.get().getGlobal().getUsagePermissionPromptConfig().getDialogTitle())
                .setMessage(body_customized)
                .setCancelable(false)
                .setPositiveButton(
                        LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.promptButtonOK.name()),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                                startActivity(intent);
                            }
                        });

        return builder.create();
    }

    /** The RegistrationWait enum represents the current state of the app registration process. */
    public enum RegistrationWait {
        /**
         * Each waiting value tells onSharedPreferenceChanged what to resume when the AOID arrives:
         * ACTIVATION_EMAIL sends the email, SURVEY shows the survey, and MMC_REGISTRATION only
         * clears the wait.
         */
        NOT_WAITING, ACTIVATION_EMAIL, SURVEY, MMC_REGISTRATION;
    }

    /**
     * Set by the first waitForRegistration call of a wait; later calls during the same wait do not
     * replace it.
     */
    private RegistrationWait pendingRegistrationReason = RegistrationWait.NOT_WAITING;
    private boolean waitingForRegistration = false;
    /**
     * 1000 * 10 = 10,000 ms, after which a timer cancels the MMC_REGISTRATION progress dialog; the
     * other reasons have no timeout.
     */
    public long registrationWaitTimeMs = 1000 * 10;

    /**
     * boolean indicating if we are currently showing the survey
     */
    protected boolean showingSurvey = false;

    /**
     * boolean indicating if we have prompted the user for feedback
     */
    protected boolean promptedFeedback = false;

    /**
     * boolean indicating that we should show the survey on exit from the feedback dialogue
     */
    protected boolean showSurveyFeedback = false;

    /**
     * Shows a progress dialog while no AOID has been assigned yet.
     * @return True while waiting for registration, false if the AOID is already set.
     */
    private boolean waitForRegistration(String message, RegistrationWait registrationWaitReason) {

        // The AOID is already set, so the caller can go ahead at once.
        if (moboSharedPrefs.getLong(PrefKey.AOID) != defaultAOID) {
            LOGGER.warn("survey: AOID has been set: {} ",
                    moboSharedPrefs.getLong(PrefKey.AOID) != defaultAOID);
            return false;
        }
        // Only the first call of a wait shows a dialog; a later call while waiting returns true
        // with no second dialog and no change of reason.
        if (!waitingForRegistration) {
            LOGGER.warn("launchRegistrationDialog");
            moboSharedPrefs.putBoolean(PrefKey.MMC_WAITING_FOR_REGISTRATION, true);
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.show();
            waitingForRegistration = true;
            pendingRegistrationReason = registrationWaitReason;

            // Only the plain registration wait times out; the email and survey waits last until
            // the AOID changes.
            if (registrationWaitReason.equals(RegistrationWait.MMC_REGISTRATION)) {
                final Timer timer = new Timer();
                registrationTimer = timer;
                LOGGER.warn("Timer: start registration timer");
                // The task runs on the Timer's own thread; after cancelling the dialog it cancels
                // its own timer.
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        clearActivationDialog();
                        timer.cancel();
                    }

                }, registrationWaitTimeMs);
            }

        }
        // Always true at this point, since the flag was set either just now or by an earlier call.
        return waitingForRegistration;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 111 and 113 are matched first; any other code is handled by its result as
        // the VPN consent answer.
        if (requestCode == 111) {
            finish();
        } else if (requestCode == 113) {
            // Nothing to do for this request.
        } else if (resultCode == RESULT_OK) {
            // Consent granted: HASVPN is saved, then the VPN is started and the presenter enabled,
            // as in checkVpn but without the canStartVpn test.
            LOGGER.warn("HASVPN to true");
            moboSharedPrefs.putBoolean(PrefKey.HASVPN, true);
            startVpn();
            presenter.enable();
        } else if (resultCode == RESULT_CANCELED) {
            // Cleared so the next onResume does not reopen the VPN request straight away; onPause
            // sets it back to true.
            showVpnDialog = false;
            if (shouldCloseActivity()) {
                finish();
            }
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Hooks the exit listener onto any SurveyFragment that gets attached, including one the
        // fragment manager adds back itself.
        if (fragment instanceof SurveyFragment)
            ((SurveyFragment) fragment).setExitListener(this);
    }

    @Override
    public void onResume() {
        boolean setupWizardCompleted = getIntent().getBooleanExtra(EXTRA_SETUPWIZARD_DONE, false);

        // Make sure we clear any existing pending/shown status.
        ui.setWizardShown(false);
        // show_survey is removed after reading, so a later resume with the same intent does not
        // open the survey again.
        Intent i = getIntent();
        if (i != null) {
            showSurveyFromNotification = i.getBooleanExtra("show_survey", false);
            i.removeExtra("show_survey");
        } else {
            showSurveyFromNotification = false;
        }

        LOGGER.warn(
                "Survey: onResume: setupWizardCompleted={} MMC_DISABLE={} showSurvey: {}",
                setupWizardCompleted, MmcContext.hasDisablingFlag(moboSharedPrefs),
                showSurveyFromNotification);

        // Always assume that Simple client needs to check to see if trial has expired
        trialUtils.checkTrialExpiry();
        // With a disabling flag set, the wizard, email, permission and VPN block is skipped, but
        // the survey check below still runs.
        if (MmcContext.hasDisablingFlag(moboSharedPrefs)) {
            onMMCClientDisable();
        } else {
            // For an expired trial, super.onResume runs here before presenter.isTrialEnded is
            // asked; when that returns true, the trial-ended screen is shown and the rest of
            // onResume is skipped.
            if (trialUtils.isTrialMode() && trialUtils.isTrialExpired()) {
                super.onResume();
                if (presenter.isTrialEnded()) {
                    ui.showTrialEnded();
                    return;
                }
            }

            if (!setupWizardCompleted
                    && VpnSetupWizardActivity.shouldShowWizard(getApplicationContext(),
                    serviceManagerState, moboSharedPrefs)) {
                // The wizard is started with enable_and_close forwarded and this activity
                // finishes; ui.setWizardShown(true) then records that the wizard was shown.
                LOGGER.warn("WIZ: start setup wizard");
                Intent wizardIntent = new Intent(this, clientContext.getSetupWizardClass());
                if (i != null) {
                    wizardIntent.putExtra("enable_and_close",
                            i.getBooleanExtra("enable_and_close", false));
                }
                startActivity(wizardIntent);
                finish();
                ui.setWizardShown(true);
            } else if (MoboConfigInstance.get().getGlobal().getActivationEmailConfig().getRecipients().length > 0
                    && !moboSharedPrefs.getBoolean(PrefKey.ACTIVATION_EMAIL_SENT)) {
                // Reached when the config lists email recipients and none has been sent yet. If no
                // AOID exists, waitForRegistration shows a dialog and onSharedPreferenceChanged
                // sends the email later; otherwise it is sent now.
                LOGGER.warn("WIZ: setup is complete, sending email");
                if (emailHelper == null)
                    emailHelper = new ActivationEmailHelper(moboSharedPrefs, this);
                if (!waitForRegistration(LocalizedTextConfig.get(
                        LocalizedTextConfig.CustomizableStrings.registrationProgressDialogEmail.name()),
                        RegistrationWait.ACTIVATION_EMAIL)) {
                    emailHelper.sendActivationEmail();
                }

                LOGGER.warn("WIZ: Activation email required.");
            } else {

                // The location prompt runs at most once per instance; a false return from
                // promptLocationPermission turns it off for this instance.
                if (featureManager.isLocationFeatureEnabled() && shouldShowLocationPermission
                        && !promptedLocationPermission) {
                    if (PermissionUtils.promptLocationPermission(this, moboSharedPrefs)){
                    } else {
                        shouldShowLocationPermission = false;
                    }
                    promptedLocationPermission = true;
                }

                LOGGER.warn("WIZ: Activation email already sent.");
                // Permission prompts run only on this branch, never while the wizard or the
                // activation email is pending.
                handlePermissions();
            }

            // The service is started on every non-disabled path that reaches here, including after
            // the wizard branch has called finish.
            ServiceLauncher.startService(this, new Intent(getApplicationContext(), VpnCacheService.class),
                    platformRestrictions, clientContext, moboSharedPrefs);

            // The VPN check needs ENABLED set, no prompt on screen, and either showVpnDialog still
            // true or force_check_vpn.
            if (moboSharedPrefs.getBoolean(PrefKey.ENABLED)
                    && (showVpnDialog || shouldForceCheckVpn()) && !ui.isShowingPrompt()) {
                LOGGER.warn("VpnSimpleActivity: checkVpn()");
                checkVpn();
            }
        }

        // Check to see if we need to determine whether to show the Survey page
        if (trialUtils.getCurrentPhase() != null
                && NetworkUtils2.getConnectionType(getApplicationContext()) != ConnectionType.NONE) {
            // The survey check needs a current trial phase and a network connection. When a survey
            // phase is due, the wait reason is SURVEY; otherwise it is MMC_REGISTRATION, which
            // times out after registrationWaitTimeMs.
            String message;
            RegistrationWait registrationWaitTrialSurvey;
            if (trialUtils.getSurveyPhase(showSurveyFromNotification) != null) {
                message = LocalizedTextConfig.get(
                        LocalizedTextConfig.CustomizableStrings.registrationProgressDialogTrialSurvey.name());
                registrationWaitTrialSurvey = RegistrationWait.SURVEY;
            } else {
                message = LocalizedTextConfig.get(
                        LocalizedTextConfig.CustomizableStrings.registrationProgressDialog.name());
                registrationWaitTrialSurvey = RegistrationWait.MMC_REGISTRATION;
            }

            // A null message skips the wait; a false result from waitForRegistration means the
            // AOID is set. The survey then shows directly if it came from the notification,
            // feedback was already prompted, or the phase needs no feedback prompt; otherwise the
            // feedback dialog is shown once per instance.
            if (!ui.isShowingPrompt()
                    && (message == null || !waitForRegistration(message,
                    registrationWaitTrialSurvey))) {
                if (showSurveyFromNotification
                        || promptedFeedback
                        || !trialUtils.shouldPromptFeedback(trialUtils.getCurrentPhase())) {
                    showTrialSurveyIfNeeded();
                } else {
                    launchFeedbackDialog(trialUtils.getCurrentPhase().getSurvey().getReminder());
                    promptedFeedback = true;
                }

            }
        }

        super.onResume();

    }

    /**
     * Yes opens the survey through onFeedbackNeeded; No only cancels, and promptedFeedback, set by
     * the caller, keeps the dialog from reappearing in this instance.
     */
    private void launchFeedbackDialog(ReminderConfig config) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(config.getNotification().getTitle())
                .setMessage(config.getNotification().getBody())
                .setPositiveButton(
                        LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.feedbackDialogBtnYes.name()),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onFeedbackNeeded();
                            }
                        })
                .setNegativeButton(
                        LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.feedbackDialogBtnNo.name()),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                .setCancelable(true);
        builder.create().show();
    }

    /**
     * With showSurveyFeedback set, getSurveyPhase is asked with true, the same as when the survey
     * is opened from the notification.
     */
    private void onFeedbackNeeded() {
        LOGGER.warn("Feedback: onFeedbackNeeded");
        showSurveyFeedback = true;
        showTrialSurveyIfNeeded();
    }

    /**
     * Acts only in trial mode with no survey on screen; nothing happens if getSurveyPhase returns
     * null.
     */
    private void showTrialSurveyIfNeeded() {
        if (trialUtils.isTrialMode() && !showingSurvey) {
            TrialPhaseConfig trialPhaseConfig = trialUtils
                    .getSurveyPhase(showSurveyFromNotification
                            || showSurveyFeedback);
            if (trialPhaseConfig != null) {
                startWebSurveyActivity(trialPhaseConfig);
                showingSurvey = true;
            }
        }
    }

    /**
     * Start fragment to display web survey.
     */

    private void startWebSurveyActivity(TrialPhaseConfig trialPhaseConfig) {

        // This guard passes when called from showTrialSurveyIfNeeded, which sets showingSurvey
        // only after this call returns.
        if (!showingSurvey) {
            // The fragment is added into the main_cacheFront_UI container under
            // SURVEY_FRAGMENT_TAG, with the phase name passed as its "phase_name" argument.
            View ui = findViewById(IdRes.main_cacheFront_UI);
            Bundle b = new Bundle();
            b.putString("phase_name", trialPhaseConfig.getName());
            surveyFragment = new SurveyFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            surveyFragment.setArguments(b);
            transaction.add(ui.getId(), surveyFragment, SURVEY_FRAGMENT_TAG);
            transaction.commit();
            LOGGER.warn("survey: start fragment webview");
            showingSurvey = true;
        }
    }

    @Override
    public void onSurveyExit(boolean success) {

        // The fragment is removed and the state reset for both outcomes, so a later survey can be
        // shown.
        if (surveyFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(surveyFragment);
            transaction.commit();
        }
        surveyFragment = null;
        showingSurvey = false;

        // On success the activity finishes and restarts with its current intent, so onResume runs
        // again from the start; on failure the screen stays as it is.
        if (success) {
            LOGGER.warn("Survey: UI completed closing web fragment");
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        } else {
            LOGGER.warn("Survey: UI failed to load");
        }
    }

    @Override
    public void setShowingFalse() {
        // Marks the activity as not showing only when the wizard config has steps and they are
        // completed; otherwise the showing state is left alone.
        if (MoboConfigInstance.get().getGlobal().getSetupWizardConfig().getSteps().size() > 0 &&
                (MoboConfigInstance.get().getGlobal().getSetupWizardConfig().isWizardCompleted(moboSharedPrefs))) {
            serviceManagerState.setActivityShowing(getClass().getSimpleName(), false);
        }
    }

    /**
     * This getter and the three after it give the base screen the VPN variant of each feature
     * activity.
     */
    @Override
    public Class<?> getSimpleSafeWebClass() {
        return VpnSimpleSafeWebActivity.class;
    }

    @Override
    public Class<?> getSimpleDataSaverClass() {
        return VpnSimpleDataSaverActivity.class;
    }

    @Override
    public Class<?> getSimpleSecureWifiClass() {
        return VpnSimpleSecureWifiActivity.class;
    }

    @Override
    public Class<?> getSimpleWifiBoostClass() {
        return VpnSimpleWifiBoostActivity.class;
    }

    @Override
    public void onPause() {
        // Re-arms the VPN check for the next onResume, undoing a cancel recorded in
        // onActivityResult.
        showVpnDialog = true;
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key is handed to the survey while it is shown
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the key, so the activity does not also act on back; without
            // a survey fragment the base class handles it.
            if (surveyFragment != null) {
                surveyFragment.handleBackPressed();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replaces the stored intent so that onResume, which reads the extras, sees the new
        // request.
        setIntent(intent);
    }

    /**
     * With an empty disable message, only a log entry is made and the screen stays usable.
     * Otherwise the features UI is hidden and a non-cancelable dialog appears whose OK button
     * closes the activity.
     */
    private void onMMCClientDisable() {

        // check whether we have a message.
        if (MoboConfigInstance.get().getGlobal().getMmcClientDisableMessage().isEmpty()) {
            LOGGER.warn("DISABLE: No MMC client disable messsge found");
        } else {
            LOGGER.warn("WIZ: DISABLE: MMC_CLIENT_DISABLED message: {}", MoboConfigInstance.get().getGlobal()
                    .getMmcClientDisableMessage());
            hideFeaturesUI();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(MoboConfigInstance.get().getGlobal().getMmcClientDisableMessage())
                    .setCancelable(false)
                    .setPositiveButton(
                            LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.promptButtonOK.name()),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
            builder.create().show();
        }
    }

    /**
     * Called from the registration timer's task to cancel the progress dialog.
     */
    private void clearActivationDialog() {
        LOGGER.warn("Timer: clear registration");
        progressDialog.cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // the registration wait ends with the screen: its timer and dialog go with it
        if (registrationTimer != null) {
            registrationTimer.cancel();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Pairs with the listener registration in onCreate.
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Reacts to the AOID being assigned and to MMC disable flags.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        // When the AOID changes to a real value, the progress dialog is dismissed and the held
        // work for pendingRegistrationReason is run. The wait state is then reset and the
        // presenter told that registration is done. This also runs when no wait was pending, with
        // the reason NOT_WAITING.
        if (key.equalsIgnoreCase(PrefKey.AOID.getKey())
                && moboSharedPrefs.getLong(PrefKey.AOID) != defaultAOID) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (pendingRegistrationReason == RegistrationWait.ACTIVATION_EMAIL) {
                LOGGER.warn("WIZ: AOID changed: {}", moboSharedPrefs.getLong(PrefKey.AOID));
                if (emailHelper == null)
                    emailHelper = new ActivationEmailHelper(moboSharedPrefs, this);
                emailHelper.sendActivationEmail();
            } else if (pendingRegistrationReason == RegistrationWait.SURVEY) {
                showTrialSurveyIfNeeded();
            }
            waitingForRegistration = false;
            pendingRegistrationReason = RegistrationWait.NOT_WAITING;
            presenter.onRegistrationComplete();
        } else if (MmcContext.isDisablingFlag(PrefKey
                .fromKey(key)) && MmcContext.hasDisablingFlag(moboSharedPrefs)) {
            // handle any MMC reason to disable the client
            onMMCClientDisable();
        }
    }

}
