/*
 * Drives the main screen of the VPN build. Each resume may first show a one-time splash, then
 * schedules license and stats checks and acts on deep links. It then routes to one of the setup
 * wizard, an activation email, permission prompts, the VPN consent flow or a trial survey. The
 * activity also listens for shared preference changes: a later AOID write ends a registration wait
 * begun on resume, and client-disable or version flags raise dialogs while the screen is up.
 * Fields such as waitingForRegistration, pendingRegistrationReason, showingSurvey and
 * hasGoneToSetupWiz carry state between resume passes and callbacks, so dialogs and launches are
 * not repeated.
 */
package com.velledex.cacheengine.vpn;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import org.apache.commons.lang3.StringUtils;
import com.velledex.cacheengine.CacheInitializer;
import com.velledex.cacheengine.CacheRuntimeStarter;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.VpnDetector;
import com.velledex.cacheengine.app.main.MainMoboActivity;
import com.velledex.cacheengine.app.main.survey.SurveyActivity;
import com.velledex.cacheengine.app.main.web.WebViewActivity;
import com.velledex.cacheengine.app.misc.ProblemReportSharer;
import com.velledex.cacheengine.app.misc.SendSupportRequestActivity;
import com.velledex.cacheengine.app.trial.SimpleIconTextActivity;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.ManagedConfigurationConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.SetupStepConfig;
import com.velledex.common.config.SetupStepPermissionsConfig;
import com.velledex.common.config.notification.ReminderConfig;
import com.velledex.common.config.trial.TrialPhaseConfig;
import com.velledex.utilities.MmcEnvironmentSwitcher;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.NotFoundException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.slf4j.Logger;

import app.billing.AndroidBillingFactory;
import billing.ProductManager;
import graphics.ColorUtils;
import app.core.BillingCategory;
import app.core.InputFormatter;
import app.core.PrefKey;
import app.core.TaskScheduler;
import app.cache2.ConnectionMonitor;
import app.deeplink.DeeplinkHandler;
import app.otp.ActivationController;
import app.otp.LicenseHelper;
import permissions.PermissionUtils;
import app.activation.AppNotifications;
import app.activation.ServiceLauncher;
import licensing.BillingCallbacks;
import licensing.ProductHolder;
import app.resources3.DrawableIds;
import app.resources3.IdRes;
import app.resources3.LayoutRes;
import app.cache3.HttpResponse;
import app.settings2.SettingsFragment;
import setupwizard.AbstractSetupWizard;
import app.stats3.Scheduler;
import stats.StatsRefresher;

public class VpnMainMoboActivity extends MainMoboActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
  
  /**
   * Set to true by onNewIntent and reset to false at the end of onResumeAux, so it is true only
   * while a freshly delivered intent is being processed.
   */
  private static final String KEY_IS_NEW_INTENT = "isNewIntent";
  /**
   * Consent result code matched in onActivityResult; the three request codes (117, 118, 119) must
   * stay distinct because each handler branches on the code alone.
   */
  private static final int REQUEST_CODE_VPN = 118;
  private static final int REQUEST_CODE_SURVEY = 117;
  /**
   * Gates the stats refresh in onResumeAux to at most once per 10 seconds per instance. For
   * example, resumes at 0 s and 4 s refresh only once, and a resume at 12 s refreshes again.
   */
  private static final long MIN_VERSIONCHECK_MS = 10000;
  /**
   * Within 5 minutes of the last forced update, checkLicenseState only re-reads the cached license
   * flag instead of querying billing again.
   */
  private static final long CHECK_LICENSE_INTERVAL_MILLIS = TimeUnit.MINUTES
      .toMillis(5);
  /**
   * Delay after the splash is shown before it is dismissed and the deferred resume work runs.
   */
  private static final long SPLASH_DURATION_MILLIS = TimeUnit.SECONDS
      .toMillis(3);
  /**
   * Drawable names looked up at runtime; a lookup result of 0 means the image is absent and the
   * code falls back or hides the view.
   */
  private static final String SPLASH_IMAGE_MAIN_OVERRIDE_NAME = "splash_main_override";
  private static final String SPLASH_IMAGE_BOTTOM_NAME = "splash_bottom";
  @Inject
  protected ConnectionMonitor connDetailsMgr;
  @Inject
  protected Scheduler scheduler;
  private ActivationEmailHelper emailHelper;
  private boolean showSurveyFromNotification;
  /**
   * Reset to true on every pause and set false when the user cancels VPN consent, so a cancel
   * suppresses checkVpn until the activity is next paused, unless force_check_vpn is set.
   */
  private boolean showVpnDialog = true;
  /**
   * An AOID equal to this value (-1) is treated as "not registered yet" by waitForRegistration and
   * onSharedPreferenceChanged.
   */
  private long defaultAOID = -1;
  protected boolean showingSurvey = false;
  protected boolean promptedFeedback = false;
  protected boolean showSurveyFeedback = false;
  /**
   * Starts at 0, so the first resume of an instance always passes the MIN_VERSIONCHECK_MS test.
   */
  private long lastMinVersionCheck;
  /**
   * Once the upgrade dialog has been shown, the next resume takes the normal branch even if the
   * version flags are still bad; onStop clears it.
   */
  private boolean supportedVersionDialogShown = false;
  private ProgressDialog progressDialog;
  /**
   * Reason recorded when a registration wait starts; onSharedPreferenceChanged uses it to decide
   * whether to send the activation email or show the survey, then resets it to NOT_WAITING.
   */
  private VpnSimpleCacheFrontActivity.RegistrationWait pendingRegistrationReason = VpnSimpleCacheFrontActivity.RegistrationWait.NOT_WAITING;
  private boolean waitingForRegistration = false;
  private static final int REQUEST_POST_NOTIFICATION_ID = 119;
  /**
   * Atomic getAndSet in goToSetupWizard lets the wizard be launched at most once per activity
   * instance, even when license callbacks and resume both try.
   */
  private final AtomicBoolean hasGoneToSetupWiz = new AtomicBoolean(false);

  /**
   * Built once in onCreate; promptForDataUsagePermission relies on it being non-null.
   */
  private Dialog usagePermissionPrompt;
  /**
   * Starts at 0, so the first checkLicenseState call always forces a billing update.
   */
  private long lastLicenseCheckMillis;
  /**
   * Kept so that a new checkInstallReferrer call can end the previous connection before opening
   * another.
   */
  private InstallReferrerClient referrerClient;

  /**
   * Extra set when handlePermissions launches VpnPromptActivity; it makes onResumeAux call
   * checkVpn even after the user has cancelled consent.
   */
  private boolean shouldForceCheckVpn() {
    return getIntent().getBooleanExtra("force_check_vpn",
        false);
  }

  /**
   * When this extra is true, the activity finishes itself after the VPN is started or consent is
   * cancelled.
   */
  private boolean shouldCloseActivity() {
    return getIntent().getBooleanExtra("enable_and_close",
        false);
  }

  /**
   * True until showSplashDialog writes HAS_SHOWN_SPLASH_SCREEN, so the splash appears on the first
   * resume only.
   */
  private boolean shouldShowSplash() {
    return !moboSharedPrefs.getBoolean(PrefKey.HAS_SHOWN_SPLASH_SCREEN);
  }

  /**
   * The showingSurvey guard stops a second survey launch while one is already marked as showing.
   */
  private void startWebSurveyActivity(TrialPhaseConfig trialPhaseConfig) {
    if (!showingSurvey) {
      SurveyActivity.launchForResult(this, trialPhaseConfig, REQUEST_CODE_SURVEY);
      showingSurvey = true;

    }
  }

  /**
   * Checks the {@link PrefKey#MMC_WAITING_FOR_REGISTRATION} preference and
   * other trial survey states to see if we can we currently registered with
   * MMC.
   *
   * @param message
   *        the message to display in a {@link ProgressDialog} if we are
   *        waiting for registration
   * @param waitReason
   *        the reason why we are waiting (for tracking purposes)
   * @return true if we need to wait for registration, else false
   */
  private boolean waitForRegistration(String message, VpnSimpleCacheFrontActivity.RegistrationWait waitReason) {
    // check AOID to see if registration has since completed
    if (moboSharedPrefs.getLong(PrefKey.AOID) != defaultAOID) {
      // Any AOID other than defaultAOID (-1) means registration has finished, so there is nothing
      // to wait for.
      LOGGER.warn("survey: AOID has been set: {} ",
          (moboSharedPrefs.getLong(PrefKey.AOID) != defaultAOID));
      return false;
    } else if (!trialUtils.hasPendingSurvey()) {
      // Without a pending survey, registration is not awaited and the caller proceeds straight
      // away.
      LOGGER.warn("survey: no pending survey so deferring device registration");
      return false;
    }

    // launch registration dialog if not shown already
    if (!waitingForRegistration) {
      // The first call shows a non-cancelable progress dialog and records the reason. Later calls
      // while waiting return true without a new dialog, and onSharedPreferenceChanged dismisses it
      // when the AOID arrives.
      LOGGER.warn("launchRegistrationDialog");
      moboSharedPrefs.putBoolean(PrefKey.MMC_WAITING_FOR_REGISTRATION, true);
      progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(message);
      progressDialog.setCancelable(false);
      progressDialog.show();
      waitingForRegistration = true;
      pendingRegistrationReason = waitReason;
    }
    // Is true here whether the wait started now or earlier, so callers hold back the email or
    // survey until the preference listener resumes them.
    return waitingForRegistration;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // VPN consent returns OK: HASVPN is recorded and the VPN is started. A cancel suppresses
    // further consent prompts until the next pause and may close the activity.
    if (requestCode == REQUEST_CODE_VPN) {
      if (resultCode == RESULT_OK) {
        LOGGER.warn("HASVPN to true");
        moboSharedPrefs.putBoolean(PrefKey.HASVPN, true);
        startVpn();
      } else if (resultCode == RESULT_CANCELED) {
        showVpnDialog = false;
        if (shouldCloseActivity())
          finish();
      }
    } else if (requestCode == REQUEST_CODE_SURVEY && resultCode == RESULT_OK) {
      // After a successful survey the activity restarts itself with the same intent, so a fresh
      // resume re-evaluates trial and wizard state.
      Intent intent = getIntent();
      finish();
      startActivity(intent);
    }
  }

  /**
   * Reconciles the activation-link wizard step with auth readiness. If the auth provider is not
   * ready, the auto-activation timeout has not passed and no managed-config activation is
   * expected, a successful removal of the step marks the wizard incomplete. Otherwise the step is
   * added when the config has a validation key step. Example: showing=false, completed=true,
   * provider not ready, and removal succeeds; completed becomes false, so the wizard starts, this
   * activity finishes and true is returned.
   */
  public boolean checkAuthProvidersReady(boolean showingSetupWizard,
                                         boolean setUpWizardCompleted,
                                         Uri data) {
    boolean setupWizActivationWaitExceeded = moboSharedPrefs
        .getBoolean(PrefKey.SETUP_WIZARD_AUTO_ACTIVATION_TIMEOUT);
    LOGGER.debug(
        "WIZ: checkAuthProvidersReady() showingWizard={}, isSetupWizardCompleted={}, setupWizActivationWaitExceeded={}",
        showingSetupWizard, setUpWizardCompleted, setupWizActivationWaitExceeded);
    if (!authManager.isAuthProviderReady() && !setupWizActivationWaitExceeded) {
      boolean isExpectingManagedConfigActivationInput = ManagedConfigurationConfig
          .isExpectingManagedConfigActivationInput();
      LOGGER.debug("MDM:WIZ:AUTH: isExpectingManagedConfigActivationInput={}",
          isExpectingManagedConfigActivationInput);
      if (!isExpectingManagedConfigActivationInput && ActivationController.removeActivationLinkStep(moboSharedPrefs)) {
        setUpWizardCompleted = false;
      }
    } else {
      if (MoboConfigInstance.get().getGlobal().getSetupWizardConfig()
          .hasValidationKeyStep()) {
        ActivationController.addActivationLinkStep(moboSharedPrefs);
      }
    }

    // start wizard if necessary
    if (!showingSetupWizard && !setUpWizardCompleted) {
      LOGGER.warn("WIZ: checkAuthProvidersReady() start setup wizard");
      // The deep link data is forwarded to the wizard, and this activity finishes so that back
      // navigation does not return to an unfinished main screen.
      Intent intent = new Intent(this, clientContext.getSetupWizardActivity());
      intent.setData(data);
      startActivity(intent);
      finish();
      showingSetupWizard = true;
    }
    return showingSetupWizard;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The listener registered here receives default shared preference changes;
    // onSharedPreferenceChanged matches the keys against PrefKey names. It is unregistered in
    // onDestroy.
    moboSharedPrefs.putBoolean(PrefKey.ALLOW_DISABLE, false);
    PreferenceManager.getDefaultSharedPreferences(this)
        .registerOnSharedPreferenceChangeListener(this);
    usagePermissionPrompt = makeUsagePermissionPromptDialog();

    // Starts the VPN service once the auth manager reports ready, independent of the resume flow.
    authManager.runWhenReady(unused -> startVpnService());
  }

  @Override
  public void onDestroy() {
    PreferenceManager.getDefaultSharedPreferences(this)
        .unregisterOnSharedPreferenceChangeListener(this);
    super.onDestroy();
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    if (intent != null) {
      // Marks the intent as new and installs it with setIntent, so that onResume's getIntent sees
      // the latest extras and deep link.
      intent.putExtra(KEY_IS_NEW_INTENT, true);
    }
    setIntent(intent);
  }

  @Override
  public void onPause() {
    showVpnDialog = true;
    super.onPause();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    // Only the notification permission request is handled here; other request codes go to the
    // parent. An empty grantResults array is ignored, and the result is only logged.
    if (requestCode != REQUEST_POST_NOTIFICATION_ID) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }
    if (grantResults.length > 0) {
      if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        LOGGER.warn("POST NOTIFICATION permission granted");
      } else {
        LOGGER.warn("POST NOTIFICATION permission denied");
      }
    }
  }

  @Override
  public void onResume() {
    // log dpi info
    DisplayMetrics dm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(dm);
    LOGGER.warn("DPI: dm={}", dm.toString());
    // The screen cover stays up until onResumeAux decides no wizard is being shown and calls
    // hideScreenCover.
    showScreenCover();
    if (shouldShowSplash()) {
      // With the splash, onResumeAux runs after SPLASH_DURATION_MILLIS, so super.onResume below
      // runs first; without it, onResumeAux runs before super.onResume.
      showSplashDialog(unused -> onResumeAux());
    } else {
      onResumeAux();
    }

    super.onResume();
  }

  private void onResumeAux() {
    // The legacy-UI preference sends the user to the legacy main activity and skips all remaining
    // resume work.
    if (moboSharedPrefs.getBoolean(PrefKey.SHOW_OLD_UI)) {
      super.onResume();
      startActivity(new Intent(this, clientContext.getLegacyMainActivity()));
      finish();
      return;
    }

    // license check
    TaskScheduler.INSTANCE.scheduleCallback(unused -> checkLicenseState());

    // The license check above is scheduled before analytics and deep link handling and runs as a
    // scheduled callback.
    analyticsManager.logAppOpen();

    // refresh stats
    if ((System.currentTimeMillis() - lastMinVersionCheck) > MIN_VERSIONCHECK_MS) {
      // Example with MIN_VERSIONCHECK_MS of 10000: if the last refresh was 15 s ago, the timestamp
      // is updated and StatsRefresher runs as a scheduled callback with the current connection
      // type.
      lastMinVersionCheck = System.currentTimeMillis();
      TaskScheduler.INSTANCE
          .scheduleCallback(
              unused -> StatsRefresher.refresh(moboSharedPrefs, mmcCommunications,
                  connDetailsMgr.getConnectionType(), scheduler));
    }

    Intent intent = getIntent();
    boolean showingFromDeepLink = false;

    // check if the setup wizard completed
    boolean appSetupDone = intent.getBooleanExtra("setup_wizard_done",
        false);
    // The wizard counts as done if VpnSetupWizardActivity says it need not be shown, or if the
    // wizard reported completion through the extra. The extra is removed right after, so it
    // applies to one resume only.
    boolean setupWizardCompleted = !VpnSetupWizardActivity
        .shouldShowWizard(getApplicationContext(), serviceManagerState,
            moboSharedPrefs)
        || appSetupDone;
    intent.removeExtra("setup_wizard_done");
    Uri data = getIntent().getData();

    // Only URIs with both a scheme and a host are treated as deep links; anything else skips
    // straight to the install referrer check.
    if ((data != null) && (data.getScheme() != null) && (data.getHost() != null)) {
      String mPrSendPath = MoboConfigInstance.get().getGlobal()
          .getProblemReportConfig().getDeepLinkPathSendProblemReport();
      String mPrFormPath = MoboConfigInstance.get().getGlobal()
          .getProblemReportConfig().getDeepLinkPathProblemReportForm();

      // Hosts of this custom scheme are handled in place; the problem-report and activation paths
      // below are tried only for other schemes.
      if ("melvinor".equals(data.getScheme())) {
        switch (data.getHost()) {
          case "devops":
            // The devops action is the path without its leading slash; a bare "/" or a null path
            // does nothing.
            String dataPath = data.getPath();
            if ((dataPath != null) && (dataPath.length() > 1) && dataPath.startsWith("/")) {
              switch (dataPath.substring(1)) {
                case "280028":
                  LOGGER.warn("Enabling dev options");
                  // The data is cleared so that later steps and later resumes do not handle the
                  // same link again.
                  moboSharedPrefs.putInt(PrefKey.DEVELOPER_MODE,
                      9);
                  intent.setData(null);
                  break;
                case "562344":
                  LOGGER.warn("Showing dev options but not enabling");
                  // showingFromDeepLink skips the wizard launch and checkAuthProvidersReady; later
                  // it makes the presenter select home.
                  showingFromDeepLink = true;
                  break;
                case "290029":
                  LOGGER.warn("Deeplink switch to QA MMC");
                  MmcEnvironmentSwitcher.switchToQaMmc(moboSharedPrefs);
                  break;
                case "280028_activate":
                  LOGGER.warn("activate all licenses deeplink opened.");
                  ProductManager.initLicensePreferences(moboSharedPrefs);
                  break;
                case "215144":
                  // Flips the stored flag, then refreshes network state with the force argument
                  // true and shows a toast naming the new state.
                  boolean bondTesting = !moboSharedPrefs.getBoolean(PrefKey.BOND_TESTING);
                  LOGGER.warn("Toggle bond testing deeplink. Bond Testing now: {}",
                      bondTesting ? "Enabled" : "Disabled");
                  moboSharedPrefs.putBoolean(PrefKey.BOND_TESTING, bondTesting);
                  SettingsFragment.refreshNetworkState(this, moboSharedPrefs,
                      uiHelper, serviceManagerState.getNetworkTrafficRedirectingState(), true);
                  uiHelper.showToast((bondTesting ? "Enabled" : "Disabled") + " Bond Testing", 0);
                  break;
                default:
                  LOGGER.error("Deep Link unknown devops path, data={}",
                      data.toString());
                  break;
              }
            }
            break;
          case "sharepr":
            LOGGER.warn("PR: deep link share");
            // Calls the parent resume and returns early, so the rest of onResumeAux is skipped,
            // including hideScreenCover. A missing report is passed to reportResult as a failure.
            super.onResume();
            try {
              ProblemReportSharer.shareProblemReport(this, uiHelper, objectStoreManager,
                  problemReportHelper, moboSharedPrefs);
            } catch (NotFoundException e) {
              CacheRuntimeStarter.INSTANCE.reportResult(this, HttpResponse.FAILURE,
                  e.getMessage());
            }
            intent.setData(null);
            return;
          case "6770":
            // store the test MSISDN given in the deep link path
            LOGGER.warn("test msisdn deep link");
            String path = data.getPath();
            if ((path != null) && (path.length() > 1) && path.startsWith("/")) {
              // Everything after the leading slash is stored as the billing test MSISDN; nothing
              // checks its format.
              String testMsisdn = path.substring(1);
              LOGGER.warn("testMsisdn: {}", testMsisdn);
              moboSharedPrefs.putString(PrefKey.BILLING_TEST_MSISDN, testMsisdn);
            }
            break;
          default:
            LOGGER.error("Deep Link unknown host, data={}", data.toString());
        }
      } else if (mPrFormPath != null && mPrFormPath.equals(data.getPath())) {
        // The config paths are compared exactly with the URI path; a null config path never
        // matches. The form opens in a web view titled with the localized report-problem text.
        startActivity(WebViewActivity.createIntent(this, data.toString(),
            LocalizedTextConfig.get(
                LocalizedTextConfig.CustomizableStrings.reportProblem.name())));
      } else if (mPrSendPath != null && mPrSendPath.equals(data.getPath())) {
        handleSendPr(data);
      } else {

        // activation deep link
        try {
          // Otherwise the URI may be an activation link. If the handler accepts it, it is stored
          // for the wizard and the data cleared. NotFoundException means no handler exists, and
          // the URI is then left alone.
          DeeplinkHandler deeplinkHandler = deepLinkHandlerFactory
              .getHandler();
          if (deeplinkHandler.handleUri(data.toString())) {
            LOGGER.warn("Activation deeplink opened. uri={}",
                InputFormatter.format(data));
            AbstractSetupWizard.setActivationLink(moboSharedPrefs,
                data.toString());
            intent.setData(null);
          }
        } catch (NotFoundException e) {
          // do nothing
        }
      }
    }

    // Runs on every resume but returns at once after the referrer has been consumed successfully.
    checkInstallReferrer();

    // refresh network state
    SettingsFragment.refreshNetworkState(this, moboSharedPrefs, uiHelper,
        serviceManagerState.getNetworkTrafficRedirectingState(), false);

    // determine if feedback is required
    showSurveyFromNotification = intent.getBooleanExtra("show_survey", false);

    // The three-way branch below picks one of three paths: client-disabled dialog, the normal flow
    // when the version is supported (or the upgrade dialog was already shown), or the upgrade
    // dialog.
    LOGGER.warn("onResume: setupWizardCompleted={} MMC_DISABLE={}",
        setupWizardCompleted,
        moboSharedPrefs.getBoolean(PrefKey.MMC_CLIENT_DISABLED));

    // Handle client disable message if any, and don't start service, and don't
    // complete setup wizard...
    boolean showingSetupWizard;
    if (moboSharedPrefs.getBoolean(PrefKey.MMC_CLIENT_DISABLED)) {
      // A pop-up will be shown
      onMMCClientDisable();
      showingSetupWizard = false;
    } else if ((moboSharedPrefs.getBoolean(PrefKey.IS_SUPPORTED_VERSION)
        && !moboSharedPrefs.getBoolean(PrefKey.UPGRADE_REQUIRED))
        || supportedVersionDialogShown) {
      showingSetupWizard = false;
      // An expired trial replaces this screen with the end-of-trial activity and stops the resume.
      if (trialUtils.isTrialEnabled() && trialUtils.hasTrialStarted()) {
        super.onResume();
        // trial has expired
        TrialPhaseConfig trialPhaseConfig = trialUtils.getCurrentPhase();
        if (trialUtils.isEndOfTrial(trialPhaseConfig)) {
          startEndOfTrialActivity();
          return;
        }
      }

      // The wizard is launched unless it is done or the devops show-only link is being handled;
      // showingSetupWizard then blocks checkVpn, surveys and hideScreenCover.
      if (!setupWizardCompleted && !showingFromDeepLink) {
        // start the setup wizard if necessary
        showingSetupWizard = true;
        LOGGER.warn("WIZ: start setup wizard");
        goToSetupWizard(intent);
      } else if (MoboConfigInstance.get().getGlobal().getActivationEmailConfig()
          .getRecipients().length > 0
          && !moboSharedPrefs.getBoolean(PrefKey.ACTIVATION_EMAIL_SENT)) {
        // When activation email recipients are configured and no email has been sent yet, the
        // email is held back while waitForRegistration returns true. The preference listener then
        // sends it once the AOID arrives.
        LOGGER.warn("WIZ: setup is complete, sending email");
        if (emailHelper == null) {
          emailHelper = new ActivationEmailHelper(moboSharedPrefs, this);
        }
        if (!waitForRegistration(
            LocalizedTextConfig.get(
                LocalizedTextConfig.CustomizableStrings.registrationProgressDialogEmail
                    .name()),
            VpnSimpleCacheFrontActivity.RegistrationWait.ACTIVATION_EMAIL)) {
          emailHelper.sendActivationEmail();
        }
        LOGGER.warn("WIZ: Activation email required.");
      } else {
        // Permissions are handled only when neither the wizard nor the activation email step is
        // taken on this pass.
        handlePermissions();
      }
      // The service is started on every resume in the supported branch, besides the start
      // triggered from onCreate.
      startVpnService();
      if (featureManager.isVpnEnabled()) {
        // VPN consent is checked only when the feature is enabled, no wizard is being launched,
        // and either showVpnDialog is set or force_check_vpn is set.
        if ((showVpnDialog || shouldForceCheckVpn()) && !showingSetupWizard) {
          LOGGER.warn("VpnSimpleActivity: checkVpn()");
          checkVpn();
        }
      }
    } else {
      // After the upgrade dialog is shown, supportedVersionDialogShown lets the next resume use
      // the normal branch until onStop clears it.
      showingSetupWizard = false;
      authManager.showUpgradeDialog(this);
      supportedVersionDialogShown = true;
    }
    String title;
    // The progress title depends on whether a survey config applies. A null localized title skips
    // the registration wait entirely and goes straight to the survey logic.
    if (trialUtils.getCurrentPhase() != null) {
      if (trialUtils.getSurveyConfig(showSurveyFromNotification) != null) {
        title = LocalizedTextConfig.get(
            LocalizedTextConfig.CustomizableStrings.registrationProgressDialogTrialSurvey
                .name());
      } else {
        title = LocalizedTextConfig.get(
            LocalizedTextConfig.CustomizableStrings.registrationProgressDialog
                .name());
      }
      // Surveys and feedback are handled only when no wizard is shown and registration is not
      // awaited. A wait defers the survey to onSharedPreferenceChanged with reason SURVEY.
      if (!showingSetupWizard
          && (title == null
              || !waitForRegistration(title, VpnSimpleCacheFrontActivity.RegistrationWait.SURVEY))) {
        if (showSurveyFromNotification || promptedFeedback) {
          showTrialSurveyIfNeeded();
        } else {
          // The feedback reminder dialog is offered once per instance; promptedFeedback makes
          // later resumes go straight to showTrialSurveyIfNeeded.
          if (trialUtils.hasFeedbackReminder(trialUtils.getCurrentPhase())) {
            launchFeedbackDialog(
                trialUtils.getCurrentPhase().getSurvey().getReminder());
            promptedFeedback = true;
          } else {
            showTrialSurveyIfNeeded();
          }
        }
      }
    }

    if (!showingFromDeepLink) {
      // The devops show-only deep link bypasses this check, so that link cannot start the wizard.
      showingSetupWizard = checkAuthProvidersReady(showingSetupWizard,
          setupWizardCompleted, data);
    }
    if (!showingSetupWizard && (data != null)) {
      // A featurescreen deep link passes its path to the presenter; either way the data is cleared
      // so it is handled once.
      if ("melvinor".equals(data.getScheme()) && "featurescreen".equals(data.getHost())) {
        getPresenter().handleDeepLink(data.getPath());
      } else if (showingFromDeepLink) {
        getPresenter().isHomeSelected();
      }
      intent.setData(null);
    }

    if (!showingSetupWizard) {
      // The cover stays up when a wizard is launching, because this activity is finishing.
      hideScreenCover();
      initStatsCollection();
    }

    // Marks the intent as already processed, pairing with onNewIntent.
    intent.putExtra(KEY_IS_NEW_INTENT, false);
  }

  /**
   * Returns early when licensing is not required, or when a purchase step exists and the wizard is
   * unfinished. Within CHECK_LICENSE_INTERVAL_MILLIS of the last forced update it only re-reads
   * the cached flag. Otherwise it forces a billing reload and, whatever the outcome, ends in
   * checkForActiveLicense.
   */
  private void checkLicenseState() {
    // if we are not using licensing, return
    if (!LicenseHelper.isUpgradeRequired()) {
      return;
    }

    // if we have a purchase step but we have not completed setup wiz, then
    // return
    try {
      SetupStepConfig purchaseStep = AbstractSetupWizard.getPurchaseStep();
      if (purchaseStep != null
          && !AbstractSetupWizard.isWizardCompleted2(moboSharedPrefs)) {
        LOGGER.warn("Wizard has purchase step and not finish, don't load license");
        return;
      }
    } catch (NotFoundException e) {
      // A missing purchase step is not an error; the check carries on.
      LOGGER.info("No purchase step found");
    }

    // if we have checked for the license recently, then check again later
    if (System.currentTimeMillis()
        - lastLicenseCheckMillis < CHECK_LICENSE_INTERVAL_MILLIS) {
      // Example: with the last forced check 2 minutes ago (under 5), no billing call is made and
      // only the stored LICENSE_ACTIVE flag is consulted.
      checkForActiveLicense();
      return;
    }

    LOGGER.warn("Billing: forcing license update");

    // The timestamp is set before the asynchronous load, so repeated resumes during the load do
    // not start another forced update.
    lastLicenseCheckMillis = System.currentTimeMillis();
    ((AndroidBillingFactory) productManagerFactory).attachActivity(this);
    // The billing factory is given this activity first, then asked for the secure-wifi product
    // manager.
    ProductManager productManager = productManagerFactory
        .getProductManager(BillingCategory.SECURE_WIFI, true);
    productManager.notifyProviders(null);

    // All three callback outcomes, whether success, load error or validation failure, run the same
    // recheck, so the decision always comes from the stored LICENSE_ACTIVE flag.
    productManager
        .getProductHolderAsync(true, new BillingCallbacks() {

          private void recheckLicense() {
            checkForActiveLicense();
          }

          @Override
          public void onProductHolderLoadError(Exception error) {
            LOGGER.error("Billing: checkLicenseState onProductHolderLoadError", error);
            recheckLicense();
          }

          @Override
          public void onProductHolderLoaded(ProductHolder productHolder) {
            LOGGER.warn("Billing: checkLicenseState onProductHolderLoaded={}",
                productHolder);
            recheckLicense();
          }

          @Override
          public void unableToValidateService(String errorDescription,
                                              String errorCode,
                                              String errorDetails) {
            LOGGER.error(
                "Billing: checkLicenseState unableToValidateService errorDescription={}, errorCode={}",
                errorDescription, errorCode);
            recheckLicense();
          }
        });

  }

  /**
   * If licensing is required but LICENSE_ACTIVE is false, the purchase step is removed from the
   * wizard state and the wizard is opened. goToSetupWizard still launches it at most once per
   * instance.
   */
  public void checkForActiveLicense() {
    boolean isLicensingEnabled = LicenseHelper.isUpgradeRequired();
    boolean isLicensed = moboSharedPrefs.getBoolean(PrefKey.LICENSE_ACTIVE);
    LOGGER.warn("Billing: checkForActiveLicense() isLicensingEnabled={}, isLicensed={}",
        isLicensingEnabled, isLicensed);
    // licensing is enabled but there is no active license: go back to the wizard
    if (isLicensingEnabled && !isLicensed) {
      AbstractSetupWizard.removePurchaseStep(moboSharedPrefs);
      goToSetupWizard(null);
    }
  }

  /**
   * If a VPN prompt is needed and none has been started, VpnPromptActivity is launched with flags
   * that make it enable the VPN and close. The static isStarted flag blocks a second launch.
   * Otherwise setup wizard permissions are requested first, and general runtime permissions are
   * handled only if none were needed.
   */
  public void handlePermissions() {
    UIHelper.hideKeyboard(this);

    if (VpnSetupWizardActivity.shouldShowVpnPrompt(this, moboSharedPrefs)
        && !AbstractSetupWizard.isStarted) {
      AbstractSetupWizard.isStarted = true;
      Intent i = new Intent(this, VpnPromptActivity.class);
      i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
      i.putExtra("enable_and_close", true);
      i.putExtra("force_check_vpn", true);
      startActivity(i);
      LOGGER.warn("Prompting VPN from main UI");
    } else {
      if (!handleSetupWizPermissions()) {
        handlePermissionsAux();
      }
    }
  }

  /**
   * @return True if prompting for setup wizard permissions required
   */
  private boolean handleSetupWizPermissions() {
    // handle setup wiz permissions if you have any
    List<String> setupWizPerms = new ArrayList<String>();
    // The filter passed in drops permissions without a known name. Already-granted permissions
    // have their requested and denied flags cleared, and each one is kept only if a prompt is
    // still allowed.
    for (SetupStepPermissionsConfig.SetupWizardPermissions setupWizPerm : AbstractSetupWizard
        .getSetupWizPermissions(false, permission -> {
          String permString;
          try {
            permString = PermissionUtils.getPermissionName(permission);
          } catch (NotFoundException e) {
            return false;
          }

          // mark already granted permissions as requested and denied
          if (PermissionUtils.isPermissionGranted(this, permString)) {
            PermissionUtils.markPermissionRequested(permString,
                false, moboSharedPrefs);
            PermissionUtils.markPermissionDenied(permString,
                false, moboSharedPrefs);
          }
          return PermissionUtils.isPromptAllowed(permString, moboSharedPrefs);
        })) {
      String perm;
      try {
        // A permission whose name cannot be resolved is skipped instead of aborting the loop.
        perm = PermissionUtils.getPermissionName(setupWizPerm);
      } catch (NotFoundException e) {
        // do nothing
        continue;
      }
      // Only permissions not yet granted are collected for the request.
      if (!PermissionUtils.isPermissionGranted(this, perm)) {
        setupWizPerms.add(perm);
      }
    }

    // An empty list returns false, so the caller moves on to handlePermissionsAux; otherwise that
    // method runs as the request's completion callback.
    if (setupWizPerms.isEmpty()) {
      return false;
    }

    // need to prompt for setup wizard (aka runtime) permissions
    PermissionUtils.requestSetupWizPermissions(setupWizPerms, this, moboSharedPrefs,
        unused -> handlePermissionsAux(), eventBus);
    return true;
  }

  private void handlePermissionsAux() {
    // get a list of required runtime permissions
    List<String> perms = PermissionUtils.buildPermissionList(() -> {
      // The extra permission supplier adds POST_NOTIFICATIONS only when PermissionUtils reports it
      // is needed; the HashSet removes duplicates before the list copy.
      Set<String> result = new HashSet<>();
      if (PermissionUtils.needsNotificationPermission(this, moboSharedPrefs)) {
        result.add(Manifest.permission.POST_NOTIFICATIONS);
      }
      LOGGER.warn("PERM: getNeededPermissions={}", result);
      return new ArrayList<>(result);
    } ,
        telephonyManager, gpsLocation, featureManager, prHelper,
        this);
    // Permissions that may not be prompted again are removed before deciding whether to prompt.
    perms = PermissionUtils.filterPromptablePermissions(perms, moboSharedPrefs, this);
    LOGGER.warn("PERM: handlePermissions perms={}", perms);

    // check if we should prompt or re-prompt for these runtime permissions
    if (!perms.isEmpty() && PermissionUtils.promptForPermissions(this, perms,
        moboSharedPrefs, permResultHandlerFactory)) {
      // A successful prompt ends here; the data-usage re-prompt below runs only when nothing was
      // prompted.
      LOGGER.warn("PERM: Prompting for permissions {}",
          Arrays.toString(perms.toArray(new String[] {})));
    } else {
      // check if we should re-prompt for data usage
      List<String> permsToRepromt = PermissionUtils.filterPromptablePermissions(
          prHelper.getDataUsagePermissions(), moboSharedPrefs, this);
      LOGGER.warn("DZ: filterPromptablePermissions perms={}", permsToRepromt);
      // Data-usage permissions that may still be prompted are re-prompted first; only when none
      // remain does the special usage-access dialog appear, and only if prHelper asks for it.
      if (!permsToRepromt.isEmpty()) {
        LOGGER.warn("PERM: Re-prompting for permission {}", permsToRepromt);
        PermissionUtils.repromptPermissions(this, permsToRepromt, moboSharedPrefs,
            true, permResultHandlerFactory);
      } else if (prHelper.shouldPromptDataUsagePermission()) {
        LOGGER.warn("PERM: Prompting for datausage permission");
        promptForDataUsagePermission();
      }
    }
  }

  /**
   * Shows the usage access permission prompt unless it is already showing.
   */
  public void promptForDataUsagePermission() {
    // Prevents stacking a second copy of the same dialog when resume runs again while it is open.
    if (usagePermissionPrompt.isShowing()) {
      return;
    }
    usagePermissionPrompt.show();
  }

  /**
   * The configured text has ${APP_NAME} replaced with the app label. The dialog cannot be
   * dismissed by back, and OK opens the system usage-access settings.
   */
  public Dialog makeUsagePermissionPromptDialog() {
    String dialogText = MoboConfigInstance.get().getGlobal()
        .getUsagePermissionPromptConfig().getDialogText()
        .replace("${APP_NAME}",
            CacheInitializer.getAppLabel(this));
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder
        .setTitle(UIHelper.toHtml(
            MoboConfigInstance.get().getGlobal().getUsagePermissionPromptConfig()
                .getDialogTitle()))
        .setMessage(UIHelper.toHtml(dialogText)).setCancelable(false).setPositiveButton(
            LocalizedTextConfig
                .get(LocalizedTextConfig.CustomizableStrings.promptButtonOK.name()),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
              }
            });
    return builder.create();
  }

  private void checkVpn() {
    // VPN state is updated before preparing. When prepareVpn returns true the VPN starts at once;
    // otherwise the consent result arrives in onActivityResult under REQUEST_CODE_VPN.
    VpnDetector.updateVpnState(this, moboSharedPrefs, true);
    if (VpnUtils.prepareVpn(this, moboSharedPrefs, REQUEST_CODE_VPN)) {
      startVpn();
    }
  }

  @Override
  public void injectDependencies() {
    ComponentProvider.INSTANCE.getInjector(getApplicationContext()).inject(this);
  }

  private void startVpn() {
    // Sends a fixed command code to the service manager, then closes the activity if it was opened
    // only to enable the VPN.
    ServiceManager.sendCommand(this, 111);
    if (shouldCloseActivity()) {
      finish();
    }
  }

  private void startVpnService() {
    // start the service
    ServiceLauncher.launch(this,
        new Intent(getApplicationContext(), VpnCacheService.class), platformRestrictions,
        clientContext, moboSharedPrefs);
  }

  public void startEndOfTrialActivity() {
    // Shows the end-phase text with the launcher icon and finishes, so back navigation does not
    // reach the main screen.
    SimpleIconTextActivity.start(this, DrawableIds.ic_launcher,
        trialUtils.getEndPhase().getEndDisplayText());
    finish();
  }

  private void handleSendPr(Uri data) {
    // With no query, the user is sent to the in-app support request screen; a query means the URI
    // carries the report details and is submitted directly.
    if (StringUtils.isBlank(data.getQuery())) {
      Intent intent = new Intent(this, SendSupportRequestActivity.class);
      intent.setPackage(getPackageName());
      startActivity(intent);
    } else {
      problemReportHelper.sendReportFromUri(this, data.toString(), objectStoreManager,
          moboSharedPrefs, problemReporterSubmitter, uiHelper);
    }
  }

  private void onMMCClientDisable() {
    // With an empty configured message nothing is shown and only a log is written. Otherwise
    // pending navigation is cleared and a non-cancelable dialog finishes the activity on OK.
    if (!MoboConfigInstance.get().getGlobal().getMmcClientDisableMessage().isEmpty()) {
      LOGGER.warn("WIZ: DISABLE: MMC_CLIENT_DISABLED message: {}",
          MoboConfigInstance.get().getGlobal().getMmcClientDisableMessage());
      getPresenter().clearPendingNavigation();

      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder
          .setMessage(MoboConfigInstance.get().getGlobal().getMmcClientDisableMessage())
          .setCancelable(false).setPositiveButton(
              LocalizedTextConfig.get(
                  LocalizedTextConfig.CustomizableStrings.promptButtonOK.name()),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // finish the activity
                  finish();
                }
              });
      builder.create().show();
    } else {
      LOGGER.warn("DISABLE: No MMC client disable messsge found");
    }
  }

  private void launchFeedbackDialog(final ReminderConfig reminderConfig) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // Yes starts the survey through onFeedbackNeeded; No or back only closes the dialog.
    builder.setTitle(UIHelper.toHtml(reminderConfig.getNotification().getTitle()))
        .setMessage(UIHelper.toHtml(reminderConfig.getNotification().getBody()))
        .setPositiveButton(LocalizedTextConfig.get(
            LocalizedTextConfig.CustomizableStrings.feedbackDialogBtnYes.name()),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                onFeedbackNeeded();
              }
            })
        .setNegativeButton(LocalizedTextConfig.get(
            LocalizedTextConfig.CustomizableStrings.feedbackDialogBtnNo.name()),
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
   * @see #promptedFeedback
   */
  private void onFeedbackNeeded() {
    LOGGER.warn("Feedback: onFeedbackNeeded");
    // Setting showSurveyFeedback widens the survey lookup in showTrialSurveyIfNeeded in the same
    // way a notification-triggered survey does.
    showSurveyFeedback = true;
    showTrialSurveyIfNeeded();
  }

  private void showTrialSurveyIfNeeded() {
    // Launches the survey for the current phase only if the trial is enabled, no survey is marked
    // showing, and a survey config exists.
    if (trialUtils.isTrialEnabled() && !showingSurvey) {
      TrialPhaseConfig trialPhaseConfig = trialUtils
          .getSurveyConfig(showSurveyFromNotification || showSurveyFeedback);
      if (trialPhaseConfig != null) {
        startWebSurveyActivity(trialPhaseConfig);
        showingSurvey = true;
      }
    }
  }

  private void showSplashDialog(SimpleCallbackAPI<Void> callback) {
    // Builds a full-screen translucent dialog from the simple splash layout. Its colours and
    // images come from branding config and optional drawables.
    final Dialog dialog = new Dialog(this,
        android.R.style.Theme_Translucent_NoTitleBar);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    Window mWindow = dialog.getWindow();
    WindowManager.LayoutParams attributes = mWindow.getAttributes();
    View v = LayoutInflater.from(this).inflate(LayoutRes.activity_splash_simple, null,
        false);
    View containerView = v.findViewById(IdRes.v_background);
    ImageView logo = (ImageView) v.findViewById(IdRes.logo);
    ImageView imgBottom = (ImageView) v.findViewById(IdRes.imgBottom);
    int colorBackground;
    // The splash colour is used when set; otherwise the general background colour is used. A
    // colour string that Color.parseColor cannot read throws.
    if (!StringUtils.isBlank(MoboConfigInstance.get().getGlobal().getBrandingConfig()
        .getSplashBackgroundColorHex())) {
      colorBackground = Color.parseColor(MoboConfigInstance.get().getGlobal()
          .getBrandingConfig().getSplashBackgroundColorHex());
    } else {
      colorBackground = Color.parseColor(MoboConfigInstance.get().getGlobal()
          .getBrandingConfig().getBackgroundColorHex());
    }
    containerView.setBackgroundColor(colorBackground);
    int drawableResId = AppNotifications.getDrawableResId(getApplicationContext(),
        SPLASH_IMAGE_MAIN_OVERRIDE_NAME);
    // Without the override drawable, the client logo is chosen by background brightness: a dark
    // background asks for the light variant flag.
    if (drawableResId == 0) {
      drawableResId = clientContext
          .getSplashLogo(!ColorUtils.isLightColor(colorBackground));
    }
    logo.setImageResource(drawableResId);
    int bottomDrawableResId = AppNotifications.getDrawableResId(getApplicationContext(),
        SPLASH_IMAGE_BOTTOM_NAME);
    // The bottom image is shown only if a drawable with that name exists.
    if (bottomDrawableResId == 0) {
      imgBottom.setVisibility(View.GONE);
    } else {
      imgBottom.setVisibility(View.VISIBLE);
      imgBottom.setImageResource(bottomDrawableResId);
    }
    dialog.setContentView(v);
    attributes.gravity = Gravity.CENTER;
    // Clears only the blur-behind bit and keeps any other window flags.
    attributes.flags = attributes.flags & (~WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
    mWindow.setAttributes(attributes);
    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    // splash is only shown the first time
    moboSharedPrefs.putBoolean(PrefKey.HAS_SHOWN_SPLASH_SCREEN, true);
    dialog.setCancelable(false);
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {

      @Override
      public void onShow(DialogInterface dialog1) {
        // hiding after x seconds
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            // After the delay, dismissal and the deferred resume work run only if the activity is
            // still alive. Exceptions from either are swallowed, so a failed dismiss still lets
            // the callback run.
            if (!isFinishing() && !isDestroyed()) {
              try {
                dialog.dismiss();
              } catch (Exception e) {
                // ignore
              }
              try {
                callback.callback(null);
              } catch (Exception e) {
                // ignore
              }
            }
          }
        } , SPLASH_DURATION_MILLIS);
      }
    });
    dialog.show();
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Keys are compared case-insensitively with the PrefKey names. An AOID change away from -1
    // completes a pending registration: the progress dialog closes and the work held back by
    // waitForRegistration resumes.
    if (key.equalsIgnoreCase(PrefKey.AOID.getKey())
        && moboSharedPrefs.getLong(PrefKey.AOID) != defaultAOID) {
      // Registration complete
      if (progressDialog != null) {
        progressDialog.dismiss();
      }
      analyticsManager.logAppOpen();
      // The recorded wait reason selects which deferred action runs; NOT_WAITING runs neither.
      if (pendingRegistrationReason == VpnSimpleCacheFrontActivity.RegistrationWait.ACTIVATION_EMAIL) {
        LOGGER.warn("WIZ: AOID changed: {}", moboSharedPrefs.getLong(PrefKey.AOID));
        if (emailHelper == null) {
          // should've already been created but just in case
          emailHelper = new ActivationEmailHelper(moboSharedPrefs, this);
        }
        emailHelper.sendActivationEmail();
      } else if (pendingRegistrationReason == VpnSimpleCacheFrontActivity.RegistrationWait.SURVEY) {
        showTrialSurveyIfNeeded();
      }
      // Clearing both fields lets a later waitForRegistration call start a new wait.
      waitingForRegistration = false;
      pendingRegistrationReason = VpnSimpleCacheFrontActivity.RegistrationWait.NOT_WAITING;
    } else if (key.equalsIgnoreCase(PrefKey.MMC_CLIENT_DISABLED.getKey())
        && moboSharedPrefs.getBoolean(PrefKey.MMC_CLIENT_DISABLED)) {
      // The client-disable flag, version support and upgrade-required changes are each acted on
      // only when they move to the bad value.
      onMMCClientDisable();
    } else if (key.equalsIgnoreCase(PrefKey.IS_SUPPORTED_VERSION.getKey())
        && !moboSharedPrefs.getBoolean(PrefKey.IS_SUPPORTED_VERSION)) {
      LOGGER.warn("Unsupported version: pref change detected.");
      authManager.showUpgradeDialog(this);
    } else if (key.equalsIgnoreCase(PrefKey.UPGRADE_REQUIRED.getKey())
        && moboSharedPrefs.getBoolean(PrefKey.UPGRADE_REQUIRED)) {
      LOGGER.warn("Server min required version newer");
      authManager.showUpgradeDialog(this);
    }
  }

  @Override
  public void onStop() {
    LOGGER.warn("onStop");
    // Clearing the flag means the next visible start checks the version flags again and may show
    // the upgrade dialog anew.
    supportedVersionDialogShown = false;
    super.onStop();
  }

  private void checkInstallReferrer() {
    boolean hasConsumedInstallReferrer = moboSharedPrefs
        .getBoolean(PrefKey.HAS_CONSUMED_INSTALL_REFERRER);
    if (hasConsumedInstallReferrer) {
      return;
    }
    // Any previous referrer connection is ended before a new one is opened, since each resume may
    // call this.
    if (referrerClient != null) {
      referrerClient.endConnection();
    }
    final InstallReferrerClient client = InstallReferrerClient.newBuilder(this).build();
    referrerClient = client;
    try {
      client.startConnection(new InstallReferrerStateListener() {
        @Override
        public void onInstallReferrerSetupFinished(int responseCode) {
          // OK reads the referrer; feature-not-supported and service-unavailable end the
          // connection without setting the consumed flag, so the next resume tries again.
          switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
              // Connection established.
              getInstallReferrer(client);
              break;
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
              LOGGER.error("Referrer: checkInstallReferrer.onInstallReferrerSetupFinished() FEATURE_NOT_SUPPORTED");
              client.endConnection();
              break;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
              // Connection couldn't be established.
              LOGGER.error("Referrer: checkInstallReferrer.onInstallReferrerSetupFinished() SERVICE_UNAVAILABLE");
              client.endConnection();
              break;
          }
        }

        @Override
        public void onInstallReferrerServiceDisconnected() {
          LOGGER.error("Referrer: checkInstallReferrer.onInstallReferrerServiceDisconnected()");
        }
      });
    } catch (Exception e) {
      // A failure to connect is logged only; the consumed flag stays false.
      LOGGER.error(
          "checkInstallReferrer() referrerClient.startConnection exception",
          e);
    }
  }

  private void getInstallReferrer(InstallReferrerClient referrerClient) {
    try {
      String referrerUrl = referrerClient.getInstallReferrer().getInstallReferrer();
      LOGGER.warn("Referrer: getInstallReferrer() referrerUrl={}", referrerUrl);
      boolean success = true; // by default
      // A blank referrer, or no deep link handler, still counts as success. Only an exception
      // while handling the referrer leaves success false, so the next resume retries.
      if (!StringUtils.isBlank(referrerUrl)) {
        try {
          DeeplinkHandler deeplinkHandler = deepLinkHandlerFactory
              .getHandler();
          try {
            deeplinkHandler.handleReferrerUrl(referrerUrl);
            // Auth providers are refreshed without force after the handler has processed the
            // referrer.
            authManager.refreshProviders(false);

            LOGGER.warn("Referrer: getInstallReferrer() refreshing auth providers");
          } catch (Exception e) {
            LOGGER.error(
                "Referrer: getInstallReferrer() Error handling referrerUrl string={} error={}",
                referrerUrl, e);
            success = false;
          }
        } catch (NotFoundException e) {
          // no deep link handler available
        }
      }
      // The connection is ended whether or not handling succeeded. An error reading the referrer
      // skips the flag write, so consumption is retried later.
      moboSharedPrefs.putBoolean(PrefKey.HAS_CONSUMED_INSTALL_REFERRER, success);
      referrerClient.endConnection();
    } catch (Exception e) {
      LOGGER.error("Referrer: getInstallReferrer() error", e);
      referrerClient.endConnection();
    }
  }

  private void goToSetupWizard(Intent data) {
    // Returns without acting when canContinue is false. Otherwise the wizard launches once per
    // instance, carrying only the data URI of the passed intent, and this activity finishes.
    if (!canContinue()) {
      return;
    }
    LOGGER.warn("goToSetupWizard() intent={}, hasGoneToSetupWiz={}", data,
        hasGoneToSetupWiz.get());
    if (!hasGoneToSetupWiz.getAndSet(true)) {
      Intent intent = new Intent(this, clientContext.getSetupWizardActivity());
      if (data != null) {
        intent.setData(data.getData());
      }
      startActivity(intent);
      finish();
    }

  }
}
