/*
 * Runs the login screen and hands the resulting auth code or access token back to its caller,
 * either through the static BioRequestCallback stored by startNalActivity or, when launched with a
 * positive request code extra, as an activity result. onCreate reads the launch extras, builds the
 * SilentLoginViewModel, wires the views and Compose content, and then subscribes to the view
 * model's LiveData; with a valid session on a contract launch it switches to a translucent theme
 * and logs in silently. Each login response goes through handleAuthCodeResponse or the
 * accessTokenResponse observer, which decide whether to offer biometric registration before
 * returnAuthCode or returnAccessToken emit the result, write the report and finish. Cancel paths
 * (back, skip, pay as guest) send an ASDKException through the same two channels. State is shared
 * through the static emitter and NalView, the RunTimeVariables singleton flags and RasPrefs keys
 * such as isBioAlreadyTriggered.
 */
package com.valsaro.nalactivitysdk;

import operations.BioRequestCallback;
import io.reactivex.schedulers.Schedulers;
import kotlin.Pair;
import app.auth.LinkState;
import app.auth.LoginScreen;
import app.auth.NalBottomSheetClick;
import app.auth.SilentLoginViewModel;
import auth.SilentLoginViewModelFactory;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.compose.ui.platform.ComposeView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valsaro.actions.domain.model.ActionsResult;
import com.valsaro.actions.ui.ActionsActivity;
import com.valsaro.bassdk.BasAgentImpl;
import com.valsaro.bassdk.models.TemplateId;
import com.valsaro.commonssdk.models.AccessTokenResponse;
import com.valsaro.commonssdk.models.AuthCodeResponse;
import com.valsaro.commonssdk.models.ConfigService;
import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.commonssdk.ntp.NetworkTime;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.commonssdk.utils.AppLifeCycle;
import com.valsaro.commonssdk.utils.AppLocale;
import com.valsaro.commonssdk.utils.AsdkLocale;
import com.valsaro.commonssdk.utils.BasUtils;
import com.valsaro.commonssdk.utils.JsonUtils;
import com.valsaro.commonssdk.utils.KotlinExtenstionsKt;
import com.valsaro.commonssdk.utils.ProgressSpinner;
import com.valsaro.datsdk.DatSdkAgentImpl;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.nalactivitysdk.controller.NalControllerDatImpl;
import com.valsaro.nalactivitysdk.controller.NalControllerImpl;
import com.valsaro.nalactivitysdk.models.AccessTokenOutput;
import com.valsaro.nalactivitysdk.models.AuthCodeOutput;
import com.valsaro.nalactivitysdk.models.NalView;
import com.valsaro.nalactivitysdk.util.AndroidUtils;
import com.valsaro.nalactivitysdk.util.JetPackUtils;
import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics;
import com.valsaro.ras.RasAgentImpl;
import com.valsaro.ras.model.UserInfo;
import com.valsaro.ras.utils.RasPrefs;
import com.valsaro.ras.utils.Utility;
import com.valsaro.remmodule.GenerateRemReport;
import com.valsaro.remmodule.PrimaryAppParams;
import com.velledex.cacheengine.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class NALActivity extends AppCompatActivity
        implements LoginScreen, NalBottomSheetClick {

  /**
   * Intent extra keys written by the startNalActivity helpers and read in initInstances; the value
   * under OAUTH_PARAMS is put and read as a Serializable HashMap.
   */
  public static final String OAUTH_PARAMS = "OAUTH_PARAMS";
  public static final String USER_INFO_KEY = "USER_INFO_KEY";
  public static final String IS_AUTHCODE = "IS_AUTHCODE";
  public static final String IS_FALLBACK_LOGIN = "IS_FALLBACK_LOGIN";
  public static final String ACTIONS_KEY = "ACTIONS";

  public static final String INTENT_RESULT_DATA_KEY = "INTENT_RESULT_DATA_KEY";
  public static final String CUSTOM_NAL_VIEW_KEY = "CUSTOM_NAL_VIEW_KEY";

  /**
   * Extra holding the request code; any value above zero marks a launch through the activity
   * result contract. 2345 selects the auth code flow, while 3456 and 4567 both select the access
   * token flow.
   */
  public static final String ACTIVITY_CONTACT_REQUEST_CODE = "activity_contract_request";
  public static final int AUTH_CODE_REQUEST_VALUE = 2345;
  public static final int ACCESS_TOKEN_2FA_REQUEST_VALUE = 3456;
  public static final int ACCESS_TOKEN_REQUEST_VALUE = 4567;
  public static final boolean SHOW_LOGIN_PANEL = true;

  /**
   * Holds TextView for sdk_nal_header
   */
  private TextView sdkNalHeader;

  /**
   * Holds TextView for sdk_nal_sub_header
   */
  private TextView sdkNalSubHeader;

  /**
   * constraintLayout Pay As Guest
   */
  private ConstraintLayout payAsGuestLayout;

  /**
   * Holds link for payAsGuest text.
   */
  private TextView payAsGuestText;

  /**
   * Holds link for Unauthenticated text.
   */
  private TextView textViewUnAuthorizedPayment;

  /**
   * Holds link for Skip logging in text.
   */
  private TextView skipText;

  /**
   * Holds link for Back Button
   */
  private ImageView backbuttonImage;


  /**
   * Representing NAL progress.
   */
  private ContentLoadingProgressBar progressBar;
  /**
   * A new spinner is assigned on every showProgress(true) call.
   */
  ProgressSpinner progressDialog;
  private View progressBackground;

  private ComposeView composeView;


  /**
   * Requests the notification permission before biometric login
   */
  private final ActivityResultLauncher<String> getPermission = registerForActivityResult(
      new ActivityResultContracts.RequestPermission(), new PermissionResultListener(this));

  /**
   * NALActivity callbacks
   */
  private static BioRequestCallback responseEmitter;
  /**
   * NALActivity UI callbacks
   */
  public static NalView nalView;

  /**
   * NAL/SilentLoginViewModel
   */
  private SilentLoginViewModel nalViewModel;

  /**
   * When true, the biometric registration prompt is skipped after login, and checkForActions
   * inspects the actions string.
   */
  private boolean isFallbackLogin;
  private String actions;

  /**
   * NALActivity access token(client) if 2fa user we get here
   */
  private AccessTokenResponse mAccessTokenResponse;
  /**
   * NALActivity Auth code(server) if 2fa user we get here
   */
  private AuthCodeResponse mAuthCodeResponse;

  /**
   * OAuth input parameters
   */
  private Map<String, String> oauthParams;

  /**
   * Built only in checkSessionValidity, that is, on contract launches; the return and failure
   * methods update it before generating the report.
   */
  private PrimaryAppParams primaryAppParams;

  /**
   * Request code of the activity result contract, -1 when not launched through it
   */
  private int intentRequestCode = -1;
  /**
   * Chooses the auth code or access token flow for biometric auth and registration, and the report
   * container id "auth_code" or "access_token".
   */
  private boolean isAuthCode;
  private NalControllerImpl nalControllerImpl;
  private UserInfo userInfo;
  private Context context;
  private NalBottomSheetClick nalBottomSheetClick;
  /**
   * True while the user started the biometric login; it separates that path from the automatic
   * registration prompt and is cleared on cancel, maybe later, a false showSkip, or once
   * registration starts.
   */
  private boolean isBioIconClicked;
  private FragmentManager supportFragmentManger;

  /**
   * Set to the "display" OAuth value or to "" so that the Compose content always receives a
   * non-null string.
   */
  private String initialDisplay = "";

  private RasPrefs nalPref;

  private static final String DISPLAY = "display";

  public static final String LANGUAGE = "language";

  private static final String BIO_REG_HINT = "Nal: Bio Capable, Enroll and Registered";

  private ConstraintLayout nalLayout;

  /**
   * Registered at construction, as the Activity Result API requires; the ActionsResult is handed
   * to the view model unchanged.
   */
  ActivityResultLauncher actionsActivityResultLauncher = registerForActivityResult(
      new ActionsActivity.ActionsActivityResultContract(), value -> {
    ActionsResult actionsResult = (ActionsResult) value;
    nalViewModel.onActionsActivityResult(actionsResult);
  });

  /**
   * Reads the launch extras, so it assumes they exist and hold an OAuth map under OAUTH_PARAMS. It
   * must run after context is set in onCreate, because the view model factory receives that
   * context.
   */
  private void initInstances() {
    Bundle extras = getIntent().getExtras();
    oauthParams = (HashMap<String, String>) extras.getSerializable(OAUTH_PARAMS);
    // The caller's map is changed in place, so client_id from RunTimeVariables travels with every
    // later request that uses oauthParams.
    if (!oauthParams.containsKey("client_id")) {
      oauthParams.put("client_id", RunTimeVariables.getInstance().getClientId());
    }
    initialDisplay = oauthParams.get(DISPLAY);
    if (initialDisplay == null) {
      initialDisplay = "";
    }

    // The stored UserInfo loaded in onCreate is replaced only when the launch carried one.
    UserInfo extraUserInfo = extras.getParcelable(USER_INFO_KEY);
    if (extraUserInfo != null) {
      userInfo = extraUserInfo;
    }
    isFallbackLogin = extras.getBoolean(IS_FALLBACK_LOGIN);
    actions = extras.getString(ACTIONS_KEY);
    isAuthCode = extras.getBoolean(IS_AUTHCODE);
    intentRequestCode = extras.getInt(ACTIVITY_CONTACT_REQUEST_CODE);
    // On contract launches the NalView comes from the extras; otherwise the static value set by
    // startNalActivity is kept.
    if (intentRequestCode > 0) {
      nalView = extras.getParcelable(CUSTOM_NAL_VIEW_KEY);
    }
    // The controller keeps a reference to this activity, which onDestroy clears.
    nalControllerImpl = new NalControllerImpl(NALActivity.this, userInfo);
    // Creates nalViewModel; this must happen before initViews, updateNalActivity and
    // observeChanges, which all dereference it.
    setFactory(
        new SilentLoginViewModelFactory(context, nalControllerImpl,
            new NalControllerDatImpl(context, userInfo,
                RunTimeVariables.getInstance().getEnvironment()), NALActivity.this));
    nalBottomSheetClick = this;
    supportFragmentManger = getSupportFragmentManager();
  }

  /**
   * Skip and Pay as Guest each build an ASDKException with their own code, record a user close
   * action, report the error on whichever channels apply, and finish; the back icon delegates to
   * onBackPressed.
   */
  private void initListeners() {
    backbuttonImage.setOnClickListener(view -> {
      TmoAnalytics.iconClickEvent("Close", "page", "NAL").action("Close").build();
      onBackPressed();
    });
    skipText.setOnClickListener(view -> {
      TmoAnalytics.buttonClickEvent("Skip Sign In", "page", "NAL").componentId(getClass().getName())
          .build();
      ASDKException exception = new ASDKException(ExceptionCode.SKIP_SIGN_IN.getErrorCode(),
          ExceptionCode.SKIP_SIGN_IN.getErrorDescription());
      // Both channels are notified when a live callback exists and the launch also came through
      // the contract.
      if (responseEmitter != null && !responseEmitter.isDisposed()) {
        userCloseAction("Skip logging in with Acme ID Close UI");
        responseEmitter.onError(exception);
      }
      if (intentRequestCode > 0) {
        userCloseAction("Skip logging in with Acme ID Close UI");
        sendExceptionToActivityContract(exception);
      }
      // Runs even when neither channel was notified, so the screen always closes.
      finish();
    });
    payAsGuestText.setOnClickListener(view -> {
      TmoAnalytics.buttonClickEvent("Pay as Guest", "page", "NAL").componentId(getClass().getName())
          .build();
      ASDKException exception = new ASDKException(
          ExceptionCode.UNAUTHENTICATED_PAYMENT_FLOW.getErrorCode(),
          ExceptionCode.UNAUTHENTICATED_PAYMENT_FLOW.getErrorDescription());
      if (responseEmitter != null && !responseEmitter.isDisposed()) {
        userCloseAction("Pay as Guest");
        responseEmitter.onError(exception);
      }
      if (intentRequestCode > 0) {
        userCloseAction("Pay as Guest");
        sendExceptionToActivityContract(exception);
      }
      finish();
    });
  }


  /**
   * Must run after setContentView and initInstances, because the Compose content receives the view
   * model, user info and OAuth map built there.
   */
  private void initViews() {
    nalLayout = findViewById(R.id.sdk_nal);
    payAsGuestLayout = findViewById(R.id.constraintLayoutPayAsGuest);
    payAsGuestText = findViewById(R.id.textViewPayAsGuest);
    backbuttonImage = findViewById(R.id.buttonBack);
    sdkNalHeader = findViewById(R.id.sdk_nal_header);
    sdkNalSubHeader = findViewById(R.id.sdk_nal_sub_header);
    progressBar = findViewById(R.id.progressBar);
    progressBackground = findViewById(R.id.progressBackground);
    composeView = findViewById(R.id.compose_view);
    skipText = findViewById(R.id.textViewSkip);
    payAsGuestText = findViewById(R.id.textViewPayAsGuest);
    textViewUnAuthorizedPayment = findViewById(R.id.textViewUnAuthorizedPayment);

    /**
     * Config text hint is read unless the NalView turns the default hint off
     */
    if (nalView == null || nalView.isShowDefaultHint()) {
      RunTimeVariables.getInstance().isRnRConfigTextHint();
    }


    boolean isBioEnrolled = BasUtils.isBioEnrolled();
    /** enable or disable bio button **/
    enableOrDisableBioButton(isBioEnrolled);

    setConfigVisibility();


    // The login UI itself is rendered in Compose; this activity's own views only cover the header,
    // links, back button and progress overlay.
    JetPackUtils.setContent(composeView, nalViewModel, userInfo, isFallbackLogin, isAuthCode, oauthParams,
        initialDisplay, nalPref, nalBottomSheetClick, supportFragmentManger);
  }

  private void enableView(boolean enable) {
  }

  private void setConfigVisibility() {
  }


    /**
     * Subscribes with this activity as lifecycle owner, so each callback runs on the main thread
     * and only while the activity is at least started.
     */
    private void observeChanges() {

    // The overlay colour is picked again on every change: transparent when the runtime flag asks
    // for a clear spinner background, and semi-transparent otherwise.
    nalViewModel.showProgress.observe(NALActivity.this, value -> {
      boolean show = (boolean) value;
      progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
      progressBackground.setVisibility(show ? View.VISIBLE : View.GONE);
      progressBackground
          .setBackgroundColor(ContextCompat.getColor(getApplicationContext(),
              RunTimeVariables.getInstance().isSpinnerBackgroundClear() ? android.R.color.transparent
                  : R.color.asdk_semi_transparent));
    });

    // Any error from the view model ends the screen; on contract launches the throwable is wrapped
    // in an ASDKException and set as a failure result before finish().
    nalViewModel.exceptionEvent.observe(NALActivity.this, value -> {
      Throwable throwable = (Throwable) value;
      /**
       * client side response
       */
      if (responseEmitter != null) {
        responseEmitter.onError(throwable);
      }
      if (intentRequestCode > 0) {
        sendExceptionToActivityContract(new ASDKException(throwable));
      }
      finish();
    });

    nalViewModel.resultEvent.observe(NALActivity.this, value -> {

    });


    // Carries an AuthCodeResponse with an error message to show; pressing OK still returns that
    // response as the auth code, so it is stored first for returnAuthCode to read.
    nalViewModel.loading.observe(NALActivity.this, value -> {
      AuthCodeResponse authCodeResponse = (AuthCodeResponse) value;
      mAuthCodeResponse = authCodeResponse;
      AlertDialog.Builder dialog =
          new AlertDialog.Builder(NALActivity.this)
              .setMessage(authCodeResponse.getErrorMessage())
              .setPositiveButton(R.string.btn_ok, (dialog1, which) -> {
                dialog1.dismiss();
                dialog1.cancel();
                returnAuthCode();
              });
      AlertDialog appCompatDialog = dialog.create();
      appCompatDialog.show();

    });

    // Same pattern as loading, but for an AccessTokenResponse returned through returnAccessToken.
    nalViewModel.processing.observe(NALActivity.this, value -> {
      AccessTokenResponse accessTokenResponse = (AccessTokenResponse) value;
      mAccessTokenResponse = accessTokenResponse;
      AlertDialog.Builder dialog =
          new AlertDialog.Builder(NALActivity.this)
              .setMessage(accessTokenResponse.getErrorMessage())
              .setPositiveButton(R.string.btn_ok, (dialog1, which) -> {
                dialog1.dismiss();
                dialog1.cancel();
                returnAccessToken();
              });
      AlertDialog appCompatDialog = dialog.create();
      appCompatDialog.show();

    });

    // Either way the biometric template is deregistered: true first shows the failure dialog,
    // whose OK button schedules it, while false schedules it at once.
    nalViewModel.loginStatus.observe(NALActivity.this, value -> {
      boolean isLogin = (boolean) value;
      if (isLogin) {
        showDeRegisterDialog();
      } else {
        nalViewModel.scheduleDeRegisterWork(userInfo, TemplateId.getBioTemplateDelete(), oauthParams);
      }
    });

    /**
     * get AuthCodeResponse response
     */
    nalViewModel.authCodeResponse.observe(NALActivity.this, value -> {
      AuthCodeResponse authCodeResponse = (AuthCodeResponse) value;
      handleAuthCodeResponse(authCodeResponse);
    });

    /**
     * get AccessTokenResponse
     */
    nalViewModel.accessTokenResponse.observe(NALActivity.this, value -> {
      // A response with no access token but an auth code is turned into an AuthCodeResponse that
      // keeps the session actions and action, and goes down the auth code path.
      AccessTokenResponse accessTokenResponse = (AccessTokenResponse) value;
      if (accessTokenResponse.getAccessToken() == null
          && accessTokenResponse.getAuthCode() != null) {
        handleAuthCodeResponse(new AuthCodeResponse(accessTokenResponse.getAuthCode(),
            accessTokenResponse.getSessionActions(), accessTokenResponse.getAction()));
        return;
      }
      // The keep-me-login preference is written only for a non-empty token and a user who is not a
      // "not me" user; the catch also absorbs a null access token at this point.
      try {
        if (accessTokenResponse.getAccessToken().getToken() != null && !accessTokenResponse
            .getAccessToken().getToken().isEmpty()) {
          RunTimeVariables runTimeVariable = RunTimeVariables.getInstance();
          if (!runTimeVariable.isNotMeUser()) {
            nalPref.writeBoolean("com.valsaro.keep_me_login", runTimeVariable.isKeepMeLogin());
          }
        }
      } catch (Exception ex) {
        AsdkLog.e(ex);
      }

      // Three outcomes: a primary user with biometrics enrolled and enabled but not registered,
      // outside silent login, may be offered registration; an enabled-off but registered user is
      // deregistered; everyone else gets the token straight back.
      if ((accessTokenResponse.getAccessToken() != null || accessTokenResponse.getAuthCode() != null)
          && BasUtils.isBioEnrolled() && userInfo.isBioEnabled() && !userInfo.isBioRegistered()
          && userInfo.isPrimaryUser() && !RunTimeVariables.getInstance().isSilentLogin()) {
        AsdkLog.d("Nal: Bio Capable, Enroll and Registered");
        mAccessTokenResponse = accessTokenResponse;
        /**
         * 1- if bio already trigger once then return login response
         * 2- if bio status is disable then return login response
         */

        if ((!isBioIconClicked && getBioTriggeredStatus()
            || !userInfo.isBioEnabled() || getFallbackLoginStatus()
            || isFallbackLogin)) {
          returnAccessToken();
        } else {
          // The stored user id is preferred as msisdn, and the one already on userInfo is kept
          // only when no id is stored.
          String msisdn = nalPref.readString(
              "com.valsaro.userId", null)
              == null ? userInfo.getMsisdn()
              : nalPref
                  .readString("com.valsaro.userId", null);
          userInfo.msisdn(msisdn);
          showAlertBioRegister();
        }
      } else if ((accessTokenResponse.getAccessToken() != null || accessTokenResponse.getAuthCode() != null)
          && BasUtils.isBioEnrolled() &&
          !userInfo.isBioEnabled() && userInfo.isBioRegistered() && userInfo.isPrimaryUser()) {
        nalViewModel.scheduleDeRegisterWork(userInfo, TemplateId.getBioTemplateDelete(), oauthParams);
        mAccessTokenResponse = accessTokenResponse;
        returnAccessToken();
      } else {
        AsdkLog.d("Nal: Bio Not Capable or Enroll or Register: returning RAS token from NAL");
        mAccessTokenResponse = accessTokenResponse;
        returnAccessToken();
      }
    });

    nalViewModel.dismissed.observe(NALActivity.this, value -> Log.i("lDatToken", "DAT token received"));

    nalViewModel.finished.observe(NALActivity.this,
        value -> Log.i("enrichmentDatToken", "DAT token received"));

    nalViewModel.pendingNav.observe(NALActivity.this, value -> Log.i("akaDatToken", "DAT token received"));

    // The flag is reset with false after starting biometric login, so a later true triggers it
    // again; the false it posts back reaches this observer and does nothing.
    nalViewModel.loggingIn.observe(NALActivity.this, value -> {
      boolean isLogin = (boolean) value;
      if (isLogin) {
        loginWithBio();
        nalViewModel.loggingIn.postValue(false);
      }
    });

    // Acts as a one-shot signal: false clears the icon-click state and is immediately replaced
    // with true.
    nalViewModel.showSkip.observe(NALActivity.this, value -> {
      if (!(boolean) value) {
        isBioIconClicked = false;
        nalViewModel.showSkip.postValue(true);
      }
    });
  }

  /**
   * Marks the login as user-started; without the notification permission, the request goes to the
   * permission listener, and bioLogin runs directly only when it is already granted.
   */
  private void loginWithBio() {
    isBioIconClicked = true;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      getPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
    } else {
      bioLogin();
    }
  }

  /**
   * Static accessors give code that holds an NALActivity instance access to its private state and
   * to bioLogin.
   */
  public static boolean isAuthCode(NALActivity nalActivity) {
    return nalActivity.isAuthCode;
  }

  public static boolean isBioIconClicked(NALActivity nalActivity) {
    return nalActivity.isBioIconClicked;
  }

  public static SilentLoginViewModel getNalViewModel(NALActivity nalActivity) {
    return nalActivity.nalViewModel;
  }

  public static Map getOauthParams(NALActivity nalActivity) {
    return nalActivity.oauthParams;
  }

  public static UserInfo getUserInfo(NALActivity nalActivity) {
    return nalActivity.userInfo;
  }

  public static void invokeBioLogin(NALActivity nalActivity) {
    nalActivity.bioLogin();
  }

  /**
   * No request code extra is written, so getInt later yields 0 and results reach the caller only
   * through the callback; the map must be a HashMap for the cast.
   */
  @Keep
  public static void startNalActivity(Context context, UserInfo userInfo, boolean isAuthCode, boolean isFallbackLogin, Map<String, String> oAuthParams, NalView nalView,
      BioRequestCallback responseEmitter) {
    Bundle extras = new Bundle();
    extras.putParcelable(USER_INFO_KEY, userInfo);
    extras.putBoolean(IS_AUTHCODE, isAuthCode);
    extras.putBoolean(IS_FALLBACK_LOGIN, isFallbackLogin);
    extras.putSerializable(OAUTH_PARAMS, (HashMap<String, String>) oAuthParams);
    Intent intent = new Intent(context, NALActivity.class).putExtras(extras);
    startNalActivity(context, intent, nalView, responseEmitter);
  }

  /**
   * IS_FALLBACK_LOGIN is always true here, so checkForActions inspects the actions and the
   * registration prompt is skipped after login.
   */
  @Keep
  public static void startNalActivityForActions(Context context, UserInfo userInfo,
      boolean isAuthCode, String actions, Map<String, String> oAuthParams, NalView nalView,
      BioRequestCallback responseEmitter) {
    Bundle extras = new Bundle();
    extras.putString(ACTIONS_KEY, actions);
    extras.putParcelable(USER_INFO_KEY, userInfo);
    extras.putBoolean(IS_AUTHCODE, isAuthCode);
    extras.putBoolean(IS_FALLBACK_LOGIN, true);
    extras.putSerializable(OAUTH_PARAMS, (HashMap<String, String>) oAuthParams);
    Intent intent = new Intent(context, NALActivity.class).putExtras(extras);
    startNalActivity(context, intent, nalView, responseEmitter);
  }

  /**
   * The request code is read before super.onCreate so that setTheme takes effect before any view
   * is inflated; the translucent theme is used when a valid session allows a silent login.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    try {
      intentRequestCode = getIntent().getExtras().getInt(ACTIVITY_CONTACT_REQUEST_CODE);
      if (intentRequestCode > 0) {
        /**
         * Translucent theme while a valid session allows a silent login
         */
        if (RunTimeVariables.getInstance().isNotMeUser() && Utility
            .isNotMeSessionValid()) {
          setTheme(R.style.Theme_AppCompat_Translucent);
          RunTimeVariables.getInstance().setSilentLogin(true);
        } else if (!RunTimeVariables.getInstance().isNotMeUser() && Utility
            .isSessionValid(getApplicationContext())) {
          setTheme(R.style.Theme_AppCompat_Translucent);
          RunTimeVariables.getInstance().setSilentLogin(true);
        } else {
          RunTimeVariables.getInstance().setSilentLogin(false);
        }
      }
    } catch (Exception e) {
      // An exception here, such as missing extras, only leaves the default theme and the silent
      // login flag unchanged.
      AsdkLog.e(e);
    }

    super.onCreate(savedInstanceState);
    /** Disabling app Screenshot */
    KotlinExtenstionsKt.disableScreenShot(NALActivity.this);
    AsdkLocale asdkLocale = new AsdkLocale();
    asdkLocale.updateAppResources(this, AppLocale.getLanguage(RunTimeVariables.getInstance().getLanguage()) );
    setContentView(R.layout.sdk_nal_activity);
    context = this;

    // Resets the config-service flag for this launch.
    RunTimeVariables.getInstance().setConfigServiceCalled(false);

    try {
      nalPref = RasPrefs.getInstance();
      userInfo = UserInfo.getInstance(getApplicationContext());
      // The stored fallback flag is reset on each launch, so getFallbackLoginStatus reads false
      // unless it is written later.
      nalPref.writeBoolean("isFallbackLogin", false);
      if (userInfo.isBioEnabled() && BasUtils.isBioEnrolled() && !userInfo.isBioRegistered()) {
        // Registration setup starts on the io scheduler when biometrics are enabled and enrolled
        // but not yet registered; both the result and any error are ignored.
        BasAgentImpl.getInstance(this).initNokNokForReg()
            .subscribeOn(Schedulers.io()).subscribe(response -> { }, throwable -> { });
      }
    } catch (Exception e) {
      AsdkLog.e(e);
    }
    // Order matters: instances and the view model first, then views that need them, then listeners
    // on those views.
    initInstances(); /* Creating Instance*/
    initViews();
    initListeners();
    // The native layout stays hidden on contract launches until checkSessionValidity finds no
    // valid session, and also when actions exist without an authenticate action; for example
    // {"actions":[{"action":"authenticate"}]} keeps it visible.
    if (intentRequestCode > 0 || ((!TextUtils.isEmpty(actions)) && !hasAuthenticateAction(actions))) {
      nalLayout.setVisibility(View.GONE);
    }

    try {
      // Failures here are logged only; the screen still continues to observe and render.
      updateNalActivity(nalView, userInfo);
    } catch (ASDKException e) {
      AsdkLog.e(e);
    }
    observeChanges();
    AppLifeCycle appLifeCycle = new AppLifeCycle();
    appLifeCycle.initializeAnalyticsSDK();


    // The boolean result is not used; the call matters for its side effect of posting
    // non-authenticate actions to navigateAction.
    checkForActions();
    TmoAnalytics.activityLaunch(NALActivity.class.getSimpleName()).componentId(getClass().getName())
        .build();

    try {
      SessionAction sessionAction = new SessionAction.Builder()
          .addExtraAction(new Pair("actionName", "nal_render"))
          .addTimestamp("actionStartTime", NetworkTime.getInstance().getSystemOrCachedTime())
          .build();

      // The report container follows the flow type chosen at launch.
      String containerId = isAuthCode ? "auth_code" : "access_token";
      GenerateRemReport.addSessionAction(context, sessionAction, containerId);
    } catch (ASDKException ex) {
      AsdkLog.e(ex, "Could not send rem report");
    }


    try {
      if (intentRequestCode > 0) {
        // An ASDKException from the check becomes a failure result for the contract caller, and
        // the activity closes.
        checkSessionValidity(oauthParams);
      }
    } catch (ASDKException exception) {
      sendExceptionToActivityContract(exception);
      finish();
    }
  }

  /**
   * Stores the params globally first, so the builder's authparams read the current map; the flow
   * is "auth_code" for request code 2345 and "access_token" otherwise. A valid session starts a
   * silent login, and otherwise the login layout is shown.
   */
  private void checkSessionValidity(Map<String, String> oauthParams) throws ASDKException {
    RunTimeVariables runTimeVariables = RunTimeVariables.getInstance();
    runTimeVariables.setOauthParams(oauthParams);
    String flow = intentRequestCode == AUTH_CODE_REQUEST_VALUE ? "auth_code" : "access_token";
    primaryAppParams = getPrimaryAppParamsBuilder(flow)
        .status("success")
        .build();

    GenerateRemReport.startNewRemReportFlow(context, flow, primaryAppParams);
    if (oauthParams == null || oauthParams.size() == 0) {
      ExceptionHandler.getInstance().handleCustomException(com.valsaro.exceptionhandlersdk.exception.ExceptionCode.MISSING_INPUT,
          "OauthParams is null or size is zero");
    } else if (context == null) {
      ExceptionHandler.getInstance().handleSystemException(com.valsaro.exceptionhandlersdk.exception.ExceptionCode.MISSING_INPUT,
          "Context should not be null");
    }

    if (runTimeVariables.isNotMeUser()) {
      if (Utility.isNotMeSessionValid()) {
        silentLoginCaller(oauthParams);
      } else {
        nalLayout.setVisibility(View.VISIBLE);
      }
    } else {
      if (Utility.isSessionValid(context)) {
        // Only the regular-user path adds linelinkoption=skip to the caller's map before the
        // silent login.
        oauthParams.put("linelinkoption", "skip");
        silentLoginCaller(oauthParams);
      } else {
        nalLayout.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * 2345 logs in for an auth code and 3456 or 4567 for an access token; any other code is only
   * logged, so no login starts.
   */
  private void silentLoginCaller(Map<String, String> oauthParams) {
    switch (intentRequestCode) {
      case AUTH_CODE_REQUEST_VALUE:
        nalViewModel.loginWithAuthCode(context, oauthParams);
        break;
      case ACCESS_TOKEN_2FA_REQUEST_VALUE:
      case ACCESS_TOKEN_REQUEST_VALUE:
        nalViewModel.loginWithAccessToken(context, oauthParams);
        break;
      default:
        AsdkLog.d("switch default case");
    }
  }

  /**
   * Returns an unbuilt builder filled with the stored user id, the remaining SSO time and the
   * trans id; callers add the status and call build().
   */
  private PrimaryAppParams.Builder getPrimaryAppParamsBuilder(String flow) throws ASDKException {
    return  new PrimaryAppParams.Builder()
        .flow(flow)
        .authparams(RunTimeVariables.getInstance().getOauthParams())
        .flowcomponent("login")
        .loginid(RasPrefs.getInstance().readString("com.valsaro.userId", null))
        .ssottlremaining(getSsoSessionTTL())
        .transid(RunTimeVariables.getInstance().getTransId()) ;
  }

  /**
   * Returns null when no TTL is stored; otherwise the remaining expiration is turned into a string
   * by concatenation.
   */
  private String getSsoSessionTTL() {
    String ssoSessionTTL =  RasPrefs.getInstance().readString("com.valsaro.rassdk_session_ttl", null);
    return ssoSessionTTL != null? "" + Utility.sessionExpirationRemaining(context, ssoSessionTTL): ssoSessionTTL;
  }

  /**
   * Falls back in order: the given non-empty id, then the "not me" id for a "not me" user, then
   * the stored user id.
   */
  private String getValidUserId(String userId) {
    if (userId != null && !userId.isEmpty()) {
      return userId;
    }
    if (RunTimeVariables.getInstance().isNotMeUser()) {
      return RunTimeVariables.getInstance().getNotMeUserId();
    }
    return RasPrefs.getInstance().readString("com.valsaro.userId", null);
  }

  /**
   * Expects an object with an "actions" array and matches "authenticate" case-insensitively in any
   * element; a parse error is logged and gives false, as does null input.
   */
  private boolean hasAuthenticateAction(String actions) {
    if (actions != null) {
      try {
        JSONObject actionsJson = new JSONObject(actions);
        if (actionsJson.has("actions")) {
          JSONArray actionArray = actionsJson.getJSONArray("actions");
          for (int i = 0; i < actionArray.length(); i++) {
            if (actionArray.getJSONObject(i).optString("action").equalsIgnoreCase("authenticate")) {
              return true;
            }
          }
        }
      } catch (JSONException e) {
        AsdkLog.e(e, "unexpectedly unable to parse server action JSON");
      }
    }
    return false;
  }

  private void hideKeyboard() {
    // getCurrentFocus() can be null when nothing has focus; the resulting exception is caught and
    // logged.
    try {
      ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
          .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    } catch (Exception e) {
      AsdkLog.e(e);
    }
  }

  /**
   * Runs only on fallback login with a non-empty actions string, which it expects as a top-level
   * array. Example: [{"action":"authenticate"}] returns true without navigating, while
   * [{"action":"update"}], a non-array, or an empty array posts the raw string to navigateAction
   * and returns false.
   */
  private boolean checkForActions() {
    if (isFallbackLogin && !TextUtils.isEmpty(actions)) {
      JsonElement jsonNode = JsonUtils.getGson().fromJson(actions, JsonElement.class);
      if (jsonNode != null && jsonNode.isJsonArray()) {
        JsonArray jsonArrayNode = (JsonArray) jsonNode;
        if (jsonArrayNode.size() > 0) {
          jsonNode = jsonArrayNode.get(0);
          if (jsonNode.isJsonObject()) {
            JsonObject jsonRequestObject = (JsonObject) jsonNode;
            if (jsonRequestObject.has("action")) {
              jsonNode = jsonRequestObject.get("action");
              // The action is compared only when it is a JSON string primitive.
              if (jsonNode.isJsonPrimitive() && jsonNode.getAsJsonPrimitive().isString()) {
                String action = jsonNode.getAsString();
                if (action.equals("authenticate")) {
                  return true;
                }
              }
            }
          }
        }
      }
      nalViewModel.navigateAction.postValue(actions);
      return false;
    }
    return false;
  }

  /**
   * Checks biometric registration first, then gives the view model a default NalView when none was
   * supplied; on contract launches the link state shows the "different id" message only when a
   * previous preference exists.
   */
  private void updateNalActivity(NalView nalView, UserInfo userInfo) throws ASDKException {
    checkBioRegistered(userInfo);
    if (nalView == null) {
      nalView = new NalView();
    }
    nalViewModel.setViewMode(nalView, userInfo);

    /**
     * Launched through the activity result contract
     */
    if (intentRequestCode > 0) {
      String prevPref = nalViewModel.getPrevPref();
      if (prevPref != null && !prevPref.isEmpty()) {
        nalViewModel.linkState
            .setValue(new LinkState(true, getString(R.string.sdk_nal_different_tmoid)));
      } else {
        nalViewModel.linkState.postValue(new LinkState(false, ""));
      }
    }
  }

  /**
   * Schedules deregistration when the device no longer has biometrics enrolled but the user record
   * is still registered.
   */
  private void checkBioRegistered(UserInfo userInfo) {
    if (!BasUtils.isBioEnrolled() && userInfo.isBioRegistered()) {
      /**
       * user disabled bio auth at device level but it is registered at user level
       */
      AsdkLog.d("user not BIO ENROLLED but is BIO REGISTERED: de-registering ...");
      nalViewModel.scheduleDeRegisterWork(userInfo, TemplateId.getBioTemplateDelete(), oauthParams);
    }
  }

  /**
   * The emitter and NalView are stored statically before the launch so that onCreate can read
   * them, and a null NalView keeps the previous static one. Only a live Activity context starts
   * the screen; a finishing or destroyed one gets USER_CLOSED_UI on the callback, while any other
   * context is only logged.
   */
  private static void startNalActivity(Context context, Intent intent, NalView nalView,
      BioRequestCallback responseEmitter) {
    NALActivity.responseEmitter = responseEmitter;
    if (nalView != null) {
      NALActivity.nalView = nalView;
    }
    if (context instanceof Activity) {
      Activity activity = (Activity) context;
      if (!activity.isFinishing() && !activity.isDestroyed()) {
        context.startActivity(intent);
      } else {
        if (NALActivity.responseEmitter != null) {
          responseEmitter.onError(new CustomException.RequestCanceledException(
              ExceptionCode.USER_CLOSED_UI.getErrorCode(), ExceptionCode.USER_CLOSED_UI.getErrorDescription()));
        }
      }
    } else {
      AsdkLog.d("Unable to get activity context");
    }
  }

  /**
   * Display progress dialog
   *
   * @param isShowDialog true: for showing dialog and false for dismiss dialog.
   */

  public void showProgress(boolean isShowDialog) {
    // Only the true case acts, creating and showing a new spinner, and nothing happens once the
    // activity is finishing or destroyed.
    if (!isFinishing() && !isDestroyed()) {
      if (isShowDialog) {
        AsdkLog.d("entered");
        progressDialog = new ProgressSpinner(this,
            RunTimeVariables.getInstance().isSpinnerBackgroundClear());
        progressDialog.show();
      }
    }

  }


  public void enableOrDisableBioButton(boolean isBioEnrolled) {
  }


  public boolean isKlmiChecked() {
    return false;
  }


  @Override
  public void showKlmi(final boolean visible) {
    // The "not me" visibility is forwarded to the view model rather than applied to a view here.
    nalViewModel.showNotMe.postValue(visible);
  }

  @Override
  public void onPause() {
    super.onPause();
    TmoAnalytics.pageViewStop("True Native", "NAL")
        .componentId(getClass().getName())
        .build();
    AsdkLog.d("onPause called.....");
    // Clearing fromLogout means that the next onStart, for example after returning from the
    // background, can launch biometric auth again.
    RunTimeVariables.getInstance().setFromLogout(false);
  }

  @Override
  public void onResume() {
    super.onResume();
//Send trust device status
    boolean trustDevice = BasUtils.isBioEnrolled() && userInfo.isBioEnabled() &&
        !RunTimeVariables.getInstance().isNotMeUser();
    // onResume runs after onStart, so the trustedDevice value left in the view model is the one
    // posted here.
    nalViewModel.configLoaded.postValue(trustDevice);
    if (trustDevice && userInfo.isBioRegistered()) {
      nalViewModel.trustedDevice.postValue(true);
    } else {
      nalViewModel.trustedDevice.postValue(false);
    }
    TmoAnalytics.pageViewStart("True Native", "NAL")
        .componentId(getClass().getName())
        .build();

    TmoAnalytics.pageViewAdobe("True Native", "NAL")
        .componentId(getClass().getName())
        .build();
  }

  @Override
  public void onStart() {
    super.onStart();
    // Biometric auth starts automatically only for a registered primary user on an enrolled device
    // outside silent and "not me" logins. It is skipped after logout, after forgot password or
    // when coming from NAL, unless showing after logout is allowed. Example: fromLogout true with
    // the after-logout flag false gives false, and setting the after-logout flag to true gives
    // true.
    boolean startBioAuth = BasUtils.isBioEnrolled() && userInfo.isBioEnabled() && userInfo.isBioRegistered() && userInfo.isPrimaryUser() && !RunTimeVariables.getInstance().isSilentLogin() && !RunTimeVariables.getInstance().isNotMeUser();
    nalViewModel.trustedDevice.postValue(startBioAuth && (!(RunTimeVariables.getInstance().isFromLogout() || RunTimeVariables.getInstance().isFromForgotPassword() || !userInfo.isBioRegistered() || RunTimeVariables.getInstance().isFromNal()) || RunTimeVariables.getInstance().isCanShowBioAuthenticationAfterLogout()));
    if(startBioAuth && (!(RunTimeVariables.getInstance().isFromLogout() || RunTimeVariables.getInstance().isFromForgotPassword() ||  !userInfo.isBioRegistered() || RunTimeVariables.getInstance().isFromNal()) ||RunTimeVariables.getInstance().isCanShowBioAuthenticationAfterLogout())){
      AsdkLog.d(BIO_REG_HINT);
      String flow = isAuthCode?"auth_code":"access_token";
      PrimaryAppParams params = null;
      String username = RasPrefs.getInstance().readString("com.valsaro.userId", null);
      try {
        params = getPrimaryAppParamsBuilder(flow)
            .flowcomponent("login")
            .authparams(RunTimeVariables.getInstance().getOauthParams())
            .loginid(RasPrefs.getInstance().readString("com.valsaro.userId", null))
            .ssottlremaining(getSsoSessionTTL())
            .transid(RunTimeVariables.getInstance().getTransId())
            .status("success")
        .build();
      } catch (ASDKException e) {
        AsdkLog.e(e);
      }
      // A new report flow starts on every qualifying onStart, before the biometric auth request.
      GenerateRemReport.startNewRemReportFlow(context, flow, params);
      nalViewModel.bioAuthentication(isAuthCode, oauthParams);
    }
    // Returning from forgot password clears the triggered flag, so the registration prompt can
    // appear again, and then clears the forgot-password flag itself.
    if(RunTimeVariables.getInstance().isFromForgotPassword()) {
      setBioTriggeredStatus(false);
      RunTimeVariables.getInstance().setFromForgotPassword(false);
    }
  }


  @Override
  public void onFingerprintButtonClick() {
    loginWithBio();
  }

  @Override
  public void onMaybeLaterButtonClick() {
    // Stores the time of the user's "maybe later" choice, which is 0 when network time is
    // unavailable.
    nalPref.writeLong("com.valsaro.bioMaybeLater_timestamp",
        getCurrentTime());
    nalViewModel.rememberMe.postValue(true);
    isBioIconClicked = false;
  }

  /**
   * Returns 0 instead of throwing when neither network nor cached time is available.
   */
  private long getCurrentTime() {
    long timeInMillis = 0;
    try {
      timeInMillis = NetworkTime.getInstance().getSystemOrCachedTime();
    } catch (CustomException.TimeNotAvailableException e) {
      final String errorMessage = "NetworkTime error";
      AsdkLog.e(errorMessage + e.getMessage());
    }
    return timeInMillis;
  }

  private void bioLogin() {
    // A registered primary user on an enrolled device is authenticated at once; any other user
    // instead gets biometricEnabled posted to the view model.
    if (BasUtils.isBioEnrolled() && userInfo.isBioRegistered() && userInfo.isPrimaryUser()) {
      nalViewModel.trustedDevice.postValue(true);
      AsdkLog.d(BIO_REG_HINT);
      nalViewModel.bioAuthentication(isAuthCode, oauthParams);
      TmoAnalytics.buttonClickEvent("Fingerprint Id", "page", "NAL")
          .pageDestination("Bio Auth")
          .componentId(getClass().getName())
          .build();
    }else{
      nalViewModel.biometricEnabled.postValue(true);
    }
  }

  public void validateBioAuthentication() {
  }

  /**
   * Returns true only when it hands over to the registration dialog; a registered user, an
   * unenrolled device or a "not me" user returns false so that the caller returns the token.
   */
  public boolean checkBioRegister() {
    if (BasUtils.isBioEnrolled() && !RunTimeVariables.getInstance().isNotMeUser()) {
      AsdkLog.d("NAL: BIO ENABLED/ENROLLED");
      if (userInfo.isBioRegistered()) {
        AsdkLog.d("NAL: BIO REGISTERED: returning token from NAL");
        return false;
      }
      showBioRegisterAlertDialog();
      return true;
    }
    AsdkLog.d("NAL: Not BIO ENROLLED: returning RAS token from NAL");
    return false;
  }

  /**
   * handle success result
   */
  public void handleAuthCodeResponse(AuthCodeResponse authCodeResponse) {
    Log.i("getAuthCode", "auth code received");
    try {
      if (authCodeResponse.getAuthCode().getCode() != null && !authCodeResponse.getAuthCode()
          .getCode().isEmpty()) {
        RunTimeVariables runTimeVariable = RunTimeVariables.getInstance();
        if (!runTimeVariable.isNotMeUser()) {
          nalPref.writeBoolean("com.valsaro.keep_me_login", runTimeVariable.isKeepMeLogin());
        }
      }
    } catch (Exception ex) {
      AsdkLog.e(ex);
    }
    if (authCodeResponse.getAuthCode().getCode() != null && BasUtils.isBioEnrolled()
        && userInfo.isBioEnabled() && !userInfo.isBioRegistered() && userInfo.isPrimaryUser()
        && !RunTimeVariables
        .getInstance().isSilentLogin()) {
      AsdkLog.d("Nal: Bio Capable, Enroll and Registered");
      /**
       * 1- if user logged in with bio, do not ask again for enable bio
       */
      mAuthCodeResponse = authCodeResponse;
      // Same rule as for tokens: the automatic prompt appears once, unless the user tapped the
      // biometric icon, and it never appears on fallback login.
      if ((!isBioIconClicked && getBioTriggeredStatus()
          || !userInfo.isBioEnabled() || getFallbackLoginStatus()
          || isFallbackLogin)) {
        returnAuthCode();
      } else {
        showAlertBioRegister();
      }

    } else if (authCodeResponse.getAuthCode().getCode() != null && BasUtils.isBioEnrolled()
        &&
        !userInfo.isBioEnabled() && userInfo.isBioRegistered() && userInfo.isPrimaryUser()) {
      nalViewModel.scheduleDeRegisterWork(userInfo, TemplateId.getBioTemplateDelete(), oauthParams);
      mAuthCodeResponse = authCodeResponse;
      returnAuthCode();
    } else {
      AsdkLog.d("Nal: Bio Not Capable or Enroll or Register: returning RAS code from NAL");
      mAuthCodeResponse = authCodeResponse;
      returnAuthCode();
    }
  }

  /**
   * Always finishes; the callback gets the stored response, and only a 2345 launch also receives
   * it as an AuthCodeOutput result with the report written.
   */
  private void returnAuthCode() {
    AndroidUtils.checkRebellionUser(mAccessTokenResponse, mAuthCodeResponse, userInfo.getUserId(), context);
    if (responseEmitter != null && !responseEmitter.isDisposed()) {
      responseEmitter.onNext(mAuthCodeResponse);
    }
    if (intentRequestCode == AUTH_CODE_REQUEST_VALUE) {
      // The response's session actions are replaced by the ones collected for the "auth_code"
      // container, so the caller sees the reported actions.
      mAuthCodeResponse.getSessionActions().clear();
      mAuthCodeResponse.getSessionActions().addAll(GenerateRemReport.getSessionActions("auth_code"));
      try {
        primaryAppParams.setSSOTTLREMAINING(getSsoSessionTTL());
        primaryAppParams.setLOGINID(RasPrefs.getInstance().readString("com.valsaro.userId", null));
        String dat =   DatSdkAgentImpl.getInstance(RunTimeVariables.getInstance().getEnvironment(), RunTimeVariables.getInstance().getClientId(), userInfo.getTransId()).getCurrentDat();
        GenerateRemReport.generateRemReport(context, primaryAppParams, dat, "auth_code");
        // Report or DAT failures are logged, but the result is still set below.
        nalViewModel.updateConfig(context);
      } catch (ASDKException e) {
        AsdkLog.d("ASDKException %s", e.getMessage());
      }
      AuthCodeOutput output = new AuthCodeOutput();
      output.setAuthCodeResponse(mAuthCodeResponse);
      setResult(Activity.RESULT_OK, new Intent().putExtra(INTENT_RESULT_DATA_KEY, output));
    }
    finish();
  }

  /**
   * Like returnAuthCode, but for the access token and request codes 3456 and 4567, with the
   * "access_token" container.
   */
  private void returnAccessToken() {
    AndroidUtils.checkRebellionUser(mAccessTokenResponse, mAuthCodeResponse, userInfo.getUserId(), context);
    if (responseEmitter != null && !responseEmitter.isDisposed()) {
      responseEmitter.onNext(mAccessTokenResponse);
    }
    if ((intentRequestCode == ACCESS_TOKEN_2FA_REQUEST_VALUE) || intentRequestCode == ACCESS_TOKEN_REQUEST_VALUE) {
      mAccessTokenResponse.getSessionActions().clear();
      mAccessTokenResponse.getSessionActions()
          .addAll(GenerateRemReport.getSessionActions("access_token"));
      try {
        primaryAppParams.setSSOTTLREMAINING(getSsoSessionTTL());
        primaryAppParams.setLOGINID(RasPrefs.getInstance().readString("com.valsaro.userId", null));
        String dat =   DatSdkAgentImpl.getInstance(RunTimeVariables.getInstance().getEnvironment(), RunTimeVariables.getInstance().getClientId(), userInfo.getTransId()).getCurrentDat();
        GenerateRemReport.generateRemReport(context, primaryAppParams, dat, "access_token");
        nalViewModel.updateConfig(context);
      } catch (ASDKException e) {
        AsdkLog.d("ASDKException %s", e.getMessage());
      }
      AccessTokenOutput output = new AccessTokenOutput();
      output.setAccessTokenResponse(mAccessTokenResponse);
      setResult(Activity.RESULT_OK, new Intent().putExtra(INTENT_RESULT_DATA_KEY, output));
    }
    finish();
  }

  public void startBioDeRegister() {
  }

  public void startBioPushWeb(String template) {
  }

  public void showBioPushStatus(String pushStatus) {
  }

  public void startServerAction(String type, int action) {
  }

  public void serverActionType(String type, String action) {
  }

  public String getPassword() {
    return " ";
  }

  public void popActionTypeAlert(String title, String message, String button) {
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Clearing the static NalView keeps it from leaking into the next launch; the controller's
    // activity reference is also dropped.
    nalView = null;
    TmoAnalytics.activityDestroy(NALActivity.class.getSimpleName()).componentId(getClass().getName())
        .build();
    if(nalControllerImpl != null) {
      nalControllerImpl.activity = null;
    }
    RunTimeVariables.getInstance().setFromNal(false);
  }

  /**
   * Failures are still sent as RESULT_OK, with success false and the exception inside the output;
   * the caller must check the output, not the result code. The report container is "auth_code" for
   * 2345 and "access_token" otherwise.
   */
  private void sendExceptionToActivityContract(ASDKException exception) {
    String containerId = "access_token";
    switch (intentRequestCode) {
      case AUTH_CODE_REQUEST_VALUE:
        AuthCodeOutput authCodeOutput = new AuthCodeOutput();
        authCodeOutput.setSuccess(false);
        authCodeOutput.setException(exception);
        setResult(Activity.RESULT_OK, new Intent().putExtra(INTENT_RESULT_DATA_KEY, authCodeOutput));
        containerId = "auth_code";
        break;
      case ACCESS_TOKEN_2FA_REQUEST_VALUE:
      case ACCESS_TOKEN_REQUEST_VALUE:
        AccessTokenOutput output = new AccessTokenOutput();
        output.setSuccess(false);
        output.setException(exception);
        setResult(Activity.RESULT_OK, new Intent().putExtra(INTENT_RESULT_DATA_KEY, output));
        break;
      default:
        AsdkLog.d("switch default case");
    }
    // primaryAppParams is set by checkSessionValidity unless building it failed there.
    if (primaryAppParams == null) {
      return;
    }
    primaryAppParams.setSSOTTLREMAINING(getSsoSessionTTL());
    try {
      String dat =  DatSdkAgentImpl.getInstance(RunTimeVariables.getInstance().getEnvironment(), RunTimeVariables.getInstance().getClientId(), userInfo.getTransId()).getCurrentDat();
      GenerateRemReport.generateRemReport(context, primaryAppParams, dat, containerId);
    } catch (ASDKException e) {
      AsdkLog.e(e, "Could not fetch the dat token");
    }
  }

  @Override
  public void setReturnHeaderText(SpannableStringBuilder spannableString) {
    // A non-empty text replaces the header and leaves the sub-header empty, while null or empty
    // restores both default strings.
    if (spannableString != null && spannableString.length() != 0) {
      sdkNalHeader.setText(spannableString);
      sdkNalSubHeader.setText(getString(R.string.sdk_nal_welcome_back));
      sdkNalSubHeader.setText("");
    } else {
      sdkNalHeader.setText(getString(R.string.sdk_nal_header));
      sdkNalSubHeader.setText(getString(R.string.sdk_nal_sub_header));
    }

  }

  @Override
  public void setHeaderText(SpannableStringBuilder spannableString) {
    if (spannableString != null && spannableString.length() != 0) {
      sdkNalHeader.setText(spannableString);
    } else {
      sdkNalHeader.setText(getString(R.string.sdk_nal_header));
    }

  }

  @Override
  public void setDefaultReturnHeaderText(String displayName,
      SpannableStringBuilder spannableString) {
    // "Not me" users always see the default headers; otherwise a non-empty custom text wins.
    // Example: displayName "ab12" with an empty spannable formats the welcome string with ",
    // ab12!".
    if (RunTimeVariables.getInstance().isNotMeUser()) {
      sdkNalHeader.setText(getString(R.string.sdk_nal_header));
      sdkNalSubHeader.setText(getString(R.string.sdk_nal_sub_header));
    } else {
      if (spannableString != null && spannableString.length() != 0) {
        sdkNalHeader.setText(spannableString);
        sdkNalSubHeader.setText("");
      } else {
        String formattedString = String.format(getString(R.string.sdk_nal_welcome),
            ", " + displayName + "!");
        sdkNalHeader.setText(formattedString);
        sdkNalSubHeader.setText("");
      }
    }
  }

  @Override
  public void setUnauthorizedPaymentText(SpannableStringBuilder spannableString) {
    // Shown only when the config service enables unauthenticated payment and the text is
    // non-empty; otherwise it is hidden and cleared.
    if (RunTimeVariables.getInstance()
        .configServiceEnabled(ConfigService.UNAUTHENTICATED_PAYMENT)
        && spannableString != null && !spannableString.toString().isEmpty()) {
      textViewUnAuthorizedPayment.setVisibility(View.VISIBLE);
      textViewUnAuthorizedPayment.setText(spannableString);
    } else {
      textViewUnAuthorizedPayment.setVisibility(View.GONE);
      textViewUnAuthorizedPayment.setText("");
    }

  }

  @Override
  public void setSkipLoginLinkText(SpannableStringBuilder spannableString) {
    // A null or empty text keeps the current link text.
    if (spannableString != null && !spannableString.toString().isEmpty()) {
      skipText.setText(spannableString);
    }
  }

  @Override
  public void setPayAsGuestLinkText(SpannableStringBuilder spannableString) {
    if (spannableString != null && !spannableString.toString().isEmpty()) {
      payAsGuestText.setText(spannableString);
    }
  }

  public void popAlertDialog(String modal, String displayMessage) {
  }

  @Override
  public void onBackPressed() {
    /**
     * Cancelling pending calls of client
     */
    RasAgentImpl.getInstance().cancelPendingAccessAuthCall();
    if (RunTimeVariables.getInstance().isNotMeUser()) {
      RunTimeVariables.getInstance().setNotMeUser(false);
    }
    /** Send Exception on callback */
    ASDKException exception = new CustomException.RequestCanceledException(
        ExceptionCode.USER_CLOSED_UI.getErrorCode(), ExceptionCode.USER_CLOSED_UI.getErrorDescription());

    /**
     * client side response
     */
    if (responseEmitter != null && !responseEmitter.isDisposed()) {
      userCloseAction("close_ui");
      responseEmitter.onError(exception);
    }

    // The failure result is set before super.onBackPressed finishes the activity, so the contract
    // caller receives it.
    if (intentRequestCode > 0) {
      userCloseAction("close_ui");
      sendExceptionToActivityContract(exception);
    }

    super.onBackPressed();
  }

  @Override
  public void enableUserid(boolean enable) {

  }

  @Override
  public void showSignup(boolean visible) {
  }

  @Override
  public void showEmailSignupFlow(
      boolean visible) {
  }

  @Override
  public void showPayAsGuestFlow(boolean visible) {
    // The layout shows only when both the caller asks for it and the config service enables
    // unauthenticated payment.
    boolean condition = visible && RunTimeVariables.getInstance()
        .configServiceEnabled(ConfigService.UNAUTHENTICATED_PAYMENT);
    payAsGuestLayout.setVisibility(condition ? View.VISIBLE : View.GONE);
  }

  @Override
  public void showUserid(boolean visible) {
    nalViewModel.showBackButton.postValue(visible);
  }

  @Override
  public void showBackButton(boolean visible) {
    if (visible) {
      backbuttonImage.setVisibility(View.VISIBLE);
    } else {
      backbuttonImage.setVisibility(View.GONE);
    }
  }

  @Override
  public void showSkip(boolean visible) {
    skipText.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  @Override
  public void setSignInReturnText() {

  }

  @Override
  public void setUserID(String userId) {

  }

  public void setPassword(String password) {

  }

  public void showPassword(boolean visible) {

  }

  public void enableSignIn(boolean isVisible) {

  }

  /**
   * A tapped biometric icon starts registration at once and marks the prompt as triggered.
   * Otherwise the dialog appears only if it has never been triggered: OK starts registration, and
   * Cancel or back returns the code or token. Either button marks the prompt as triggered.
   */
  public void showAlertBioRegister() {
    if (isBioIconClicked) {
      isBioIconClicked = false;
      setBioTriggeredStatus(true);
      nalViewModel.registerBiometric(userInfo, isAuthCode, oauthParams);
    } else {
      if (!getBioTriggeredStatus()) {
        TmoAnalytics.alertView("Set up fingerprint login?")
            .alertMessage(getString(R.string.ready_to_move_beyond_passwords))
            .setPageId("NAL")
            .build();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
            this).setCancelable(false);
        alertDialog.setTitle(getString(
            BasUtils.getBiometricTypePreferred() == BasUtils.BiometryType.FingerPrint
                ? R.string.set_up_bio_login : R.string.set_up_bio_face_login));
        alertDialog.setMessage(getString(R.string.ready_to_move_beyond_passwords));
        alertDialog.setPositiveButton(R.string.label_ok, (dialog, which) -> {
          setBioTriggeredStatus(true);
          TmoAnalytics.alertClickEvent(getString(
              BasUtils.getBiometricTypePreferred() == BasUtils.BiometryType.FingerPrint
                  ? R.string.set_up_bio_login : R.string.set_up_bio_face_login), "Ok", "page", "NAL")
              .build();
          if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
              != PackageManager.PERMISSION_GRANTED) {
            getPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
          } else {
            // A no-argument Handler posts to the calling thread's looper, which here is the main
            // thread; registration starts after 1000 ms.
            Handler handler = new Handler();
            handler.postDelayed(
                () -> nalViewModel.registerBiometric(userInfo, isAuthCode, oauthParams),1000L);
          }

          dialog.dismiss();
          dialog.cancel();
        });
        alertDialog.setNegativeButton(R.string.label_cancel, (dialog, which) -> {
          TmoAnalytics.alertClickEvent(getString(
              BasUtils.getBiometricTypePreferred() == BasUtils.BiometryType.FingerPrint
                  ? R.string.set_up_bio_login : R.string.set_up_bio_face_login), "Cancel", "page",
              "NAL").build();
          try {
            setBioTriggeredStatus(true);
            dialog.dismiss();
            dialog.cancel();
            if (isAuthCode) {
              returnAuthCode();
            } else {
              returnAccessToken();
            }
          } catch (Exception ex) {
            // An exception while returning is passed to the view model as a message instead of
            // crashing.
            nalViewModel.pendingEvent.postValue(ex.getMessage());
          }
        });
        Dialog dialog = alertDialog.create();
        // Every key event is consumed, so the dialog never closes by itself; only a back key press
        // returns the code or token.
        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
          if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
          }
          if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
              if (isAuthCode) {
                returnAuthCode();
              } else {
                returnAccessToken();
              }
            } catch (Exception ex) {
              nalViewModel.pendingEvent.postValue(ex.getMessage());
            }
          }
          return true;
        });
        dialog.show();
      }
    }
  }

  @Override
  public void showNotme(boolean notme, String loggedinUrl) {
    if (notme) {
      String message;
      // The generic message is used for a null, empty or "me" (any case) value; otherwise the
      // value is put into the formatted message.
      if (loggedinUrl == null || loggedinUrl.equalsIgnoreCase("")
          || loggedinUrl.equalsIgnoreCase("me")) {
        message = getString(R.string.sdk_nal_different_tmoid);
      } else {
        message = getString(R.string.sdk_nal_different_tmoid_name_replace, loggedinUrl);
      }
      nalViewModel.linkState.postValue(new LinkState(true, message));
    } else {
      nalViewModel.linkState.postValue(new LinkState(false, ""));
    }
  }

  public void finishActivity() {
    finish();
  }

  /**
   * Not cancellable; OK schedules deregistration of the biometric template.
   */
  public void showDeRegisterDialog() {

    new AlertDialog.Builder(NALActivity.this)
        .setMessage(R.string.sdk_bio_auth_failed_message)
        .setCancelable(false).setPositiveButton(R.string.btn_ok, (dialog, which) -> {
          //deRegister
          dialog.dismiss();
          dialog.cancel();
          nalViewModel.scheduleDeRegisterWork(userInfo, TemplateId.getBioTemplateDelete(), oauthParams);
        }).create().show();
  }

  public void showBioRegisterAlertDialog() {
    // Skipped when the user logged out without tapping the icon, or during silent login; both
    // cases clear the silent login flag. Example: logout flag true with no icon tap leads to the
    // else branch.
    if (!(userInfo.isLogoutFlag() && !isBioIconClicked) && !RunTimeVariables.getInstance().isSilentLogin()) {
      if (isBioIconClicked) {
        nalViewModel.registerBiometric(userInfo, isAuthCode, oauthParams);
      } else {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
            NALActivity.this);
        alertDialog.setCancelable(false);
        alertDialog.setTitle(getString(
            BasUtils.getBiometricTypePreferred() == BasUtils.BiometryType.FingerPrint
                ? R.string.set_up_bio_login : R.string.set_up_bio_face_login));
        alertDialog.setMessage(getString(R.string.ready_to_move_beyond_passwords));
        alertDialog.setPositiveButton(R.string.label_ok, (dialog, which) -> nalViewModel.registerBiometric(userInfo, isAuthCode, oauthParams));
        // Cancel finishes the screen without returning the code or token.
        alertDialog.setNegativeButton(R.string.label_cancel, (dialog, which) -> finish());
        Dialog dialog = alertDialog.create();
        // Both branches consume the event, so no key, back included, dismisses this dialog.
        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
          if (event.getAction() == KeyEvent.ACTION_DOWN) {
            return true;
          } else {
            return true;
          }
        });
        dialog.show();
      }
    } else {
      RunTimeVariables.getInstance().setSilentLogin(false);
    }
  }

  /**
   * These preference helpers log any exception; the readers then return false.
   */
  private void setBioTriggeredStatus(boolean value) {
    try {
      nalPref.writeBoolean("isBioAlreadyTriggered", value);
    } catch (Exception ex) {
      AsdkLog.e(ex);
    }
  }

  private void setFallbackLogin(boolean value) {
    try {
      nalPref.writeBoolean("isFallbackLogin", value);
    } catch (Exception ex) {
      AsdkLog.e(ex);
    }
  }

  private boolean getFallbackLoginStatus() {
    try {
      return nalPref.readBoolean("isFallbackLogin", false);
    } catch (Exception ex) {
      AsdkLog.e(ex);
    }
    return false;
  }

  private boolean getBioTriggeredStatus() {
    try {
      return nalPref.readBoolean("isBioAlreadyTriggered", false);
    } catch (Exception ex) {
      AsdkLog.e(ex);
    }
    return false;
  }

  @Override
  public void onCancelClick() {
    // Cancelling the biometric prompt clears the user-started state and shows the user id field
    // again.
    isBioIconClicked = false;
    nalViewModel.showUserIdVisible.postValue(true);
  }

  public void setFactory(SilentLoginViewModelFactory factory) {
    // ViewModelProvider returns the existing view model for this activity when one survives, and
    // the factory is used only when none exists yet.
    nalViewModel = new ViewModelProvider(this, factory).get(SilentLoginViewModel.class);
    // A view model kept across a recreation still holds the screen it was built with.
    nalViewModel.appContext = this;
    nalViewModel.loginView = this;
  }


  /**
   * Updates the header texts for the given user id
   */
  public void updateHeaders(String actualUserId) {
    SpannableStringBuilder actualMeText = new SpannableStringBuilder("");
    SpannableStringBuilder headerText = new SpannableStringBuilder("");
    if (!RunTimeVariables.getInstance().isNotMeUser() && actualUserId != null
        && !actualUserId.isEmpty()) {
      setDefaultReturnHeaderText(actualUserId, headerText);
    } else {
      setReturnHeaderText(actualMeText);
    }
  }

  /**
   * Records the close action, with network or cached time, in the current flow's container, and
   * sets "User terminated app" as the failure reason only when no reason was already recorded.
   */
  private void userCloseAction(String actionName) {
    SessionAction sessionAction = null;
    try {
      sessionAction = new SessionAction.Builder()
          .addExtraAction(new Pair("actionName", actionName))
          .addTimestamp("actionStartTime", NetworkTime.getInstance().getSystemOrCachedTime())
          .build();
    } catch (ASDKException ex) {
      AsdkLog.e(ex, "Could not share User close UI rem action");
    }
    String containerId = isAuthCode ? "auth_code" : "access_token";
    GenerateRemReport.addSessionAction(context, sessionAction, containerId);
    PrimaryAppParams primaryAppParams = GenerateRemReport
        .getPrimaryAppParams(containerId);
    String failureReason = primaryAppParams.getFAILUREREASON();
    if (failureReason == null || failureReason.isEmpty()) {
      primaryAppParams.setFAILUREREASON("User terminated app");
    }
  }

}
