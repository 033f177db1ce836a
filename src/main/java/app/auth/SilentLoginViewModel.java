/*
 * Drives a login screen's silent, credential and biometric logins and publishes each outcome as
 * LiveData for the screen to observe. Each request chain takes a single DAT response from
 * nalControllerDat, turns it into a token call on the RAS agent or on nalController, and routes
 * the result or error to the matching LiveData or handler object. All subscriptions live in one
 * CompositeDisposable that onCleared disposes. The flows share process-wide flags through the
 * RunTimeVariables singleton, and record a start time before a request so the outcome analytics
 * can report a duration. setViewMode separately pushes the view configuration and the stored user
 * straight onto the LoginScreen.
 */
package app.auth;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import androidx.lifecycle.ViewModel;

import com.valsaro.bassdk.models.TemplateId;
import com.valsaro.commonssdk.ASDKConfiguration;
import com.valsaro.commonssdk.models.AccessTokenResponse;
import com.valsaro.commonssdk.models.AuthCodeResponse;
import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.commonssdk.ntp.NetworkUtils;
import com.valsaro.commonssdk.ntp.TimeManagerRepo;
import com.valsaro.commonssdk.prefs.ASDKEnvPrefs;
import com.valsaro.commonssdk.prefs.ConfigurationPref;
import com.valsaro.commonssdk.utils.AsdkDateUtils;
import com.valsaro.commonssdk.utils.BasUtils;
import com.valsaro.datsdk.config.ConfigAgent;
import com.valsaro.datsdk.dat.model.DatResponse;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.exception.io.SDKIOException;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.nalactivitysdk.controller.NalController;
import com.valsaro.nalactivitysdk.controller.NalControllerDat;
import com.valsaro.nalactivitysdk.controller.workers.DeRegisterWorker;
import com.valsaro.nalactivitysdk.models.NalView;
import com.valsaro.nalactivitysdk.models.UserNotMeCustomNal;
import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics;
import com.valsaro.ras.RasAgentImpl;
import com.valsaro.ras.model.UserInfo;
import com.valsaro.ras.utils.RasPrefs;
import com.valsaro.remmodule.GenerateRemReport;
import com.valsaro.remreporting.FlowTypes;
import com.velledex.cacheengine.R;

import java.util.Map;
import java.net.HttpURLConnection;

/**
 * Every LiveData write in this class uses postValue, so the chains may finish on any thread. When
 * several values are posted before the main thread runs, observers see only the last one.
 */
public final class SilentLoginViewModel extends ViewModel {

    public int attemptCount = 0;

    // ── LiveData fields ──

    public final androidx.lifecycle.MutableLiveData<String> errorMessage = new androidx.lifecycle.MutableLiveData<>();
    /**
     * The raw-typed LiveData from here on accept any value, so each observer must cast what it
     * receives.
     */
    public final androidx.lifecycle.MutableLiveData loginStatus = new androidx.lifecycle.MutableLiveData();
    /**
     * Receives the auth-code response when a flow ends without a server action. onAuthCodeResult,
     * onActionsActivityResult, loginWithAuthCodeFlow and the auth-code branch of registerBiometric
     * post here.
     */
    public final androidx.lifecycle.MutableLiveData authCodeResponse = new androidx.lifecycle.MutableLiveData();
    public final androidx.lifecycle.MutableLiveData loading = new androidx.lifecycle.MutableLiveData();
    /**
     * Receives the access-token response. onAccessTokenResult posts here only when the response
     * carries no action, and handleAccessTokenResult only for HTTP 200 without an action;
     * onActionsActivityResult also posts here.
     */
    public final androidx.lifecycle.MutableLiveData accessTokenResponse = new androidx.lifecycle.MutableLiveData();
    public final androidx.lifecycle.MutableLiveData biometricLaunchValid = new androidx.lifecycle.MutableLiveData();
    /**
     * Written only by setLoading: true while a request runs, false once it has stopped.
     */
    public final androidx.lifecycle.MutableLiveData showProgress = new androidx.lifecycle.MutableLiveData();
    /**
     * Carries the non-empty action string of a response. It takes the place of the token LiveData,
     * so a response with an action is never also posted as a token here.
     */
    public final androidx.lifecycle.MutableLiveData<String> navigateAction = new androidx.lifecycle.MutableLiveData<>();
    public final androidx.lifecycle.MutableLiveData onBackPressClick = new androidx.lifecycle.MutableLiveData();
    public final androidx.lifecycle.MutableLiveData enableBackButton = new androidx.lifecycle.MutableLiveData();
    public final androidx.lifecycle.MutableLiveData enablePasswordMask = new androidx.lifecycle.MutableLiveData();
    /**
     * Set to TRUE by handleAccessTokenResult for response codes 400 through 500 inclusive, when
     * the response has no error description.
     */
    public final androidx.lifecycle.MutableLiveData<Boolean> serverErrorEvent = new androidx.lifecycle.MutableLiveData<>();
    public final androidx.lifecycle.MutableLiveData showUnAuthErrorFromBA = new androidx.lifecycle.MutableLiveData();
    /**
     * Receives the Throwable of a failed silent login, of an actions result that carries an
     * exception, or of an onLoginError call that passes its filter.
     */
    public final androidx.lifecycle.MutableLiveData exceptionEvent = new androidx.lifecycle.MutableLiveData();
    public final androidx.lifecycle.MutableLiveData afterUnmaskPassword = new androidx.lifecycle.MutableLiveData();
    public boolean isSilentLoginCall = false;
    /**
     * Mirrors the email sign-up visibility that setViewMode applies to the LoginScreen, so
     * observers see the same value.
     */
    public final androidx.lifecycle.MutableLiveData<Boolean> showEmailSignup = new androidx.lifecycle.MutableLiveData<>();
    /**
     * TRUE only when setViewMode shows the sign-up button. That needs the configuration's get-id
     * button plus either a not-me user or no stored user id.
     */
    public final androidx.lifecycle.MutableLiveData<Boolean> showSignup = new androidx.lifecycle.MutableLiveData<>();
    /**
     * Posted TRUE whenever loading ends through setLoading(false). checkNetwork and
     * validateCredentials also post it before any request starts, so the screen can stop its
     * indicator either way.
     */
    public final androidx.lifecycle.MutableLiveData loadingStopped = new androidx.lifecycle.MutableLiveData();

    /**
     * Login user's segment ID.
     */
    public final androidx.lifecycle.MutableLiveData segmentId = new androidx.lifecycle.MutableLiveData();

    /**
     * Remember-me checkbox state.
     */
    public final androidx.lifecycle.MutableLiveData<Boolean> rememberMe = new androidx.lifecycle.MutableLiveData<>(Boolean.FALSE);

    /**
     * Biometric login enabled.
     */
    public final androidx.lifecycle.MutableLiveData<Boolean> biometricEnabled = new androidx.lifecycle.MutableLiveData<>(Boolean.FALSE);

    public final androidx.lifecycle.MutableLiveData silentLogin = new androidx.lifecycle.MutableLiveData(Boolean.FALSE);

    /** User id shown on the login screen. */
    public final androidx.lifecycle.MutableLiveData<String> userIdText = new androidx.lifecycle.MutableLiveData<>("");

    public final androidx.lifecycle.MutableLiveData<LinkState> linkState = new androidx.lifecycle.MutableLiveData<>(new LinkState());

    public final androidx.lifecycle.MutableLiveData pendingNav = new androidx.lifecycle.MutableLiveData(Boolean.FALSE);

    public final androidx.lifecycle.MutableLiveData userIdEnabled = new androidx.lifecycle.MutableLiveData(Boolean.TRUE);

    public final androidx.lifecycle.MutableLiveData passwordEnabled = new androidx.lifecycle.MutableLiveData(Boolean.TRUE);

    public final androidx.lifecycle.MutableLiveData<Boolean> signInEnabled = new androidx.lifecycle.MutableLiveData<>(Boolean.TRUE);

    public final androidx.lifecycle.MutableLiveData signupEnabled = new androidx.lifecycle.MutableLiveData(Boolean.TRUE);

    public final androidx.lifecycle.MutableLiveData klmiEnabled = new androidx.lifecycle.MutableLiveData(Boolean.TRUE);

    // ── State the login screen (NALActivity and its Compose content) shares through the view model ──

    /** Seamless flag of the BAS registration; set when a NokNok error carries a deregister action. */
    public boolean silentLoginActive = false;
    /** True when a failed login should go on in the fallback (web) login. */
    public final androidx.lifecycle.MutableLiveData<Boolean> pendingAction = new androidx.lifecycle.MutableLiveData<>();
    /** Errors of the biometric login that end it without closing the screen. */
    public final androidx.lifecycle.MutableLiveData<Throwable> resultEvent = new androidx.lifecycle.MutableLiveData<>();
    /** Message of a failed step that NALActivity reports to the screen. */
    public final androidx.lifecycle.MutableLiveData<String> pendingEvent = new androidx.lifecycle.MutableLiveData<>();
    /** Access-token response whose error message NALActivity shows before it returns the token. */
    public final androidx.lifecycle.MutableLiveData<AccessTokenResponse> processing = new androidx.lifecycle.MutableLiveData<>();
    public final androidx.lifecycle.MutableLiveData<String> dismissed = new androidx.lifecycle.MutableLiveData<>();
    public final androidx.lifecycle.MutableLiveData<String> finished = new androidx.lifecycle.MutableLiveData<>();
    /** Set by the biometric button of the screen; NALActivity then starts the biometric login. */
    public final androidx.lifecycle.MutableLiveData<Boolean> loggingIn = new androidx.lifecycle.MutableLiveData<>(Boolean.FALSE);
    /** False while a biometric login started from the screen is cancelled. */
    public final androidx.lifecycle.MutableLiveData<Boolean> showSkip = new androidx.lifecycle.MutableLiveData<>(Boolean.TRUE);
    public final androidx.lifecycle.MutableLiveData<Boolean> showNotMe = new androidx.lifecycle.MutableLiveData<>();
    public final androidx.lifecycle.MutableLiveData<Boolean> showBackButton = new androidx.lifecycle.MutableLiveData<>();
    public final androidx.lifecycle.MutableLiveData<Boolean> showUserIdVisible = new androidx.lifecycle.MutableLiveData<>();
    /** Whether the configuration allows a trusted device (keep me logged in). */
    public final androidx.lifecycle.MutableLiveData<Boolean> configLoaded = new androidx.lifecycle.MutableLiveData<>();
    /** Whether this device is trusted (biometric login offered). */
    public final androidx.lifecycle.MutableLiveData<Boolean> trustedDevice = new androidx.lifecycle.MutableLiveData<>();

    // ── Controllers & Context ──
    /**
     * The screen's context and the screen that show this view model; a screen created again in
     * their place (NALActivity.setFactory) takes them over.
     */
    public Context appContext;
    /**
     * Starts the server-side token, sign-up and biometric calls, and supplies the web view action
     * stream and the device UUID.
     */
    public final NalController nalController;
    /**
     * Source of the DAT response that every request chain starts from; each chain takes only its
     * first emission.
     */
    public final NalControllerDat nalControllerDat;
    /**
     * Receives the view state set in setViewMode. The access-token branch of bioAuthentication
     * casts it to android.app.Activity, so it must be one for that path.
     */
    public LoginScreen loginView;
    /**
     * Holds every subscription started here so that onCleared can dispose them together. The field
     * is null after onCleared.
     */
    public io.reactivex.disposables.CompositeDisposable disposables;

    // ── Constructor ──
    public SilentLoginViewModel(Context context, NalController nalController, NalControllerDat nalControllerDat, LoginScreen loginView) {
        this.appContext = context;
        this.nalController = nalController;
        this.nalControllerDat = nalControllerDat;
        this.loginView = loginView;
        // Created before observeWebViewAction runs, because that call adds its subscription to
        // this container.
        this.disposables = new io.reactivex.disposables.CompositeDisposable();
        // Posts a starting state of no progress and loading stopped, so observers attached later
        // see a defined value.
        setLoading(false);
        observeWebViewAction();
    }

    /**
     * Returns true when the device reports Fingerprint (not Face).
     */
    public static boolean isFingerprintType() {
        // Any preferred type other than the FaceId name counts as fingerprint. The result picks
        // the analytics label in registerBiometric and bioAuthentication, for example
        // Fingerprint_Registration versus Face Id_Registration.
        return !BasUtils.getPreferredBioMetricType()
                .equals(BasUtils.BiometryType.FaceId.name());
    }

    /**
     * Fires the silent-login outcome event and publishes the response or its action.
     */
    private void onAuthCodeResult(AuthCodeResponse response) {
        // A null auth code marks failure. The outcome is logged as failed with the response code
        // and the description; for example code 401 with no description gives the reason code=401
        // followed by an empty msg line.
        if (response.getAuthCode() == null) {
            String details = response.getErrorDescription() != null
                    && !response.getErrorDescription().isEmpty()
                    ? response.getErrorDescription() : "";

            TmoAnalytics.userLoginOutcome("Silent Login", "Auth Code", false)
                    .setLoginFailReason("code=" + response.getResponseCode() + "\nmsg=" + details)
                    .build();
        } else {
            // On success the outcome carries the time since the last AsdkDateUtils.setStartTime
            // call.
            TmoAnalytics.userLoginOutcome("Silent Login", "Auth Code",
                    true, AsdkDateUtils.getDuration()).build();
        }

        // The silent-login flag is set on both the success and the failure path.
        RunTimeVariables.getInstance().setSilentLogin(true);

        String action = response.getAction();
        // A non-empty action sends the screen to that action instead of delivering the response;
        // TextUtils.isEmpty also covers null.
        if (action == null || TextUtils.isEmpty(action)) {
            authCodeResponse.postValue(response);
        } else {
            navigateAction.postValue(action);
        }
    }

    /** A user name is valid when it is not blank. */
    public static boolean isValidUsername(String userName) {
        // Trimming makes whitespace-only input invalid: "  " fails while " a " passes.
        return userName != null && !userName.trim().isEmpty();
    }

    /** The user id stored by an earlier login, or null. */
    public final String getPrevPref() {
        // Reads the same preference key that updateConfig sends to the configuration request as
        // the user id.
        return RasPrefs.getInstance().readString("com.valsaro.userId", null);
    }

    /** The result of the actions screen (2FA, server actions) ends the login like a direct response. */
    public final void onActionsActivityResult(com.valsaro.actions.domain.model.ActionsResult result) {
        // Loading ends before the null check, so a null result still stops the progress indicator.
        setLoading(false);
        if (result == null) {
            return;
        }
        // Only one outcome is published, in priority order: exception, then access token, then
        // auth code. A result with none of them publishes nothing.
        if (result.getException() != null) {
            exceptionEvent.postValue(result.getException());
        } else if (result.getAccessTokenResponse() != null) {
            accessTokenResponse.postValue(result.getAccessTokenResponse());
        } else if (result.getAuthCodeResponse() != null) {
            authCodeResponse.postValue(result.getAuthCodeResponse());
        }
    }

    /**
     * Unlike isValidUsername this does not trim, so a string of spaces counts as non-empty.
     */
    public static boolean isNonEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    /**
     * Silent auth-code login needs no credentials, only the DAT token and oauthParams. It reports
     * through onAuthCodeResult or onAuthCodeError.
     */
    public final void loginWithAuthCode(Context context, Map oauthParams) {
        setLoading(true);
        // take(1) limits the chain to the first DAT response, so one call makes at most one token
        // request.
        disposables.add(
                nalControllerDat.getDatWithPriorityFlags().toObservable()
                        .take(1L)
                        .flatMap(given0 -> {
                            DatResponse dat = (DatResponse) given0;
                            // An unsuccessful DAT response becomes an error carrying its own
                            // ASDKException. That error skips the token call and reaches
                            // onAuthCodeError.
                            if (dat.isSuccess()) {
                                return io.reactivex.Observable.just(dat);
                            }
                            return io.reactivex.Observable.error(dat.getASDKException());
                        })
                        .doOnNext(given0 -> {
                            DatResponse dat = (DatResponse) given0;
                            AsdkLog.v("AuthCode: authCode -> get dat: " + dat.getDatToken());
                        })
                        .doOnError(given0 -> {
                            Throwable err = (Throwable) given0;
                            AsdkLog.v(ErrorMessages.appendErrorMessage(err, new StringBuilder("AuthCode: authCode -> get dat error: ")));
                        })
                        .flatMap(given0 -> {
                            DatResponse dat = (DatResponse) given0;
                            // The attempt event fires only once a DAT token is in hand, so DAT
                            // failures are not counted as attempts.
                            TmoAnalytics.userLoginAttempt("Silent Login", "Auth Code").build();
                            return RasAgentImpl.getInstance()
                                    .getAuthCode(context, oauthParams, null, null, dat.getDatToken());
                        })
                        .doFinally(() -> hideProgressOnComplete())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(given0 -> onAuthCodeResult((AuthCodeResponse) given0),
                                given0 -> onAuthCodeError((Throwable) given0))
        );
    }

    /**
     * Fires the silent-login outcome event and publishes the response or its action.
     */
    public final void onAccessTokenResult(AccessTokenResponse response) {
        // This is the access-token mirror of onAuthCodeResult: a null token is logged as a failed
        // outcome with code and description. For example code 400 with no description gives
        // code=400 and an empty msg line.
        if (response.getAccessToken() == null) {
            String details = response.getErrorDescription() != null
                    && !response.getErrorDescription().isEmpty()
                    ? response.getErrorDescription() : "";

            TmoAnalytics.userLoginOutcome("Silent Login", "Access Token", false)
                    .setLoginFailReason("code=" + response.getResponseCode() + "\nmsg=" + details)
                    .build();
        } else {
            TmoAnalytics.userLoginOutcome("Silent Login", "Access Token",
                    true, AsdkDateUtils.getDuration()).build();
        }

        // Set on success and failure alike.
        RunTimeVariables.getInstance().setSilentLogin(true);

        String action = response.getAction();
        // A non-empty action goes to navigateAction, and the response itself is then not
        // published.
        if (action == null || TextUtils.isEmpty(action)) {
            accessTokenResponse.postValue(response);
        } else {
            navigateAction.postValue(action);
        }
    }

    /**
     * Validate credentials and network, then call the
     * appropriate token flow (auth-code or access-token).
     */
    public final void login(String userId, String password,
                            boolean authCodeFlow, Map oauthParams) {
        // validateCredentials runs before the network check and posts its own error, so invalid
        // input is reported even when offline.
        if (validateCredentials(userId, password)) {
            // When offline, checkNetwork has already posted the message and loadingStopped, so
            // returning is enough.
            if (!checkNetwork()) return;

            // Before a credential login the silent flag is cleared, and the clear-cache and
            // delete-cookies flags are set in RunTimeVariables.
            RunTimeVariables.getInstance().setSilentLogin(false);
            RunTimeVariables.getInstance().setClearCache(true);
            RunTimeVariables.getInstance().setShouldDeleteCookies(true);

            setLoading(true);
            // The start time is recorded before either flow starts, so outcome events that read
            // AsdkDateUtils.getDuration measure from here.
            AsdkDateUtils.setStartTime(TimeManagerRepo.INSTANCE.getCurrentTime());
            RunTimeVariables.getInstance().setOauthParams(oauthParams);

            // Tags the report parameters with the flow name, auth_code or access_token, and with
            // the login id.
            GenerateRemReport.getPrimaryAppParams(authCodeFlow ? "auth_code" : "access_token")
                    .setLOGINID(userId);

            // Both flows run asynchronously; this method returns as soon as the chain is
            // subscribed.
            if (authCodeFlow) {
                loginWithAuthCodeFlow(oauthParams, userId, password);
            } else {
                loginWithAccessTokenFlow(oauthParams, userId, password);
            }
        }
    }

    public final void onAccessTokenError(Throwable exception) {
        // Logs the failed outcome with details from ExceptionHandler. Loading is not stopped here,
        // because the doFinally in loginWithAccessToken does that.
        TmoAnalytics.userLoginOutcome("Silent Login", "Access Token", false)
                .setLoginFailReason(
                        ExceptionHandler.getInstance().getErrorDetails(exception))
                .build();
        exceptionEvent.postValue(exception);
    }

    /**
     * Credential auth-code login used by login(). Unlike loginWithAuthCode, observeOn comes before
     * doFinally, so the finally action runs on the main thread after delivery. The error consumer
     * is built with the same user id, password and oauthParams as the request.
     */
    public final void loginWithAuthCodeFlow(Map oauthParams, String userId, String password) {
        disposables
                .add(nalControllerDat.getDatWithPriorityFlags().toObservable()
                        .take(1L)
                        .flatMap(new DatResponseMapper2())
                        .doOnNext(dat -> AsdkLog.v("AuthCode: authCode -> get dat: " + ((DatResponse) dat).getDatToken()))
                        .doOnError(new AuthCodeErrorLogger())
                        .flatMap(new LoginAuthCodeFunction(this, userId, password, oauthParams))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(new DismissLoadingRunnable(this))
                        .subscribe(response -> authCodeResponse.postValue(response),
                                new LoginErrorConsumer(this, userId, password, oauthParams)));
    }

    public final void submitLogin(String userId, String password, boolean authCodeFlow, Map oauthParams) {
        // Server-action login. The first DAT token goes to nalController.startServerAction with no
        // isSuccess step in this chain. Nothing in this method turns loading on; only the finally
        // action turns it off.
        disposables
                .add(nalControllerDat.getDatWithPriorityFlags().toObservable()
                        .take(1L)
                        .flatMap(dat -> nalController.startServerAction(((DatResponse) dat).getDatToken(), authCodeFlow, oauthParams, userId, password))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(new DismissLoadingAction(this))
                        .subscribe(new AuthResponseConsumer(this),
                                new ErrorForwarder(this)));
    }

    public final boolean checkNetwork() {
        // Offline, this returns false after posting loadingStopped and the no-network text, so
        // callers only need to return.
        if (!NetworkUtils.isNetworkAvailable()) {
            loadingStopped.postValue(Boolean.TRUE);
            errorMessage.postValue(appContext.getString(R.string.no_network_notice));
            return false;
        }
        return true;
    }

    public final void hideProgressOnTimeout() {
        // Called from the doFinally of loginWithAccessToken; it has the same effect as
        // hideProgressOnComplete.
        setLoading(false);
    }

    public final void hideProgressOnComplete() {
        // Called from the doFinally of loginWithAuthCode.
        setLoading(false);
    }

    public final void onAuthCodeError(Throwable exception) {
        // Silent auth-code counterpart of onAccessTokenError: it logs the failed outcome and
        // forwards the exception unchanged.
        TmoAnalytics.userLoginOutcome("Silent Login", "Auth Code", false)
                .setLoginFailReason(
                        ExceptionHandler.getInstance().getErrorDetails(exception))
                .build();
        exceptionEvent.postValue(exception);
    }

    /**
     * Subscribes to NalController.webViewAction() on the main thread.
     */
    public final void observeWebViewAction() {
        // The subscription lives in disposables, so it ends with onCleared. Each action is handled
        // by WebViewActionConsumer on the main thread.
        disposables.add(nalController.webViewAction().toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new WebViewActionConsumer()));
    }

    public final void updateConfig(Context context) {
        // The configuration request runs only while the RunTimeVariables flag is unset. The flag
        // is set right after subscribing, so any later call does nothing, even if this request
        // fails.
        if (!RunTimeVariables.getInstance().isConfigServiceCalled()) {
            nalControllerDat.getDatWithPriorityFlags().toObservable()
                    .take(1L)
                    .flatMap(given0 -> {
                        DatResponse resp = (DatResponse) given0;
                        // Only a successful DAT response triggers the request. Otherwise a single
                        // empty string is emitted, and ignoreElements drops it.
                        if (resp.isSuccess()) {
                            ASDKEnvPrefs prefs = RasPrefs.getInstance();
                            // The stored user id and session TTL may be null; they are passed to
                            // the request as read.
                            String userId = prefs.readString("com.valsaro.userId", null);
                            String ttl = prefs.readString("com.valsaro.rassdk_session_ttl", null);
                            return ConfigAgent.getInstance()
                                    .getConfiguration(context, resp.getDatToken(), userId, ttl)
                                    .doOnNext(given1 -> {
                                        String config = (String) given1;
                                        // A null or empty configuration leaves the prefs and the
                                        // runtime variables unchanged.
                                        if (config == null || config.isEmpty()) return;

                                        ASDKEnvPrefs pref = ConfigurationPref.getInstance();
                                        String clientId = RunTimeVariables.getInstance().getClientId();
                                        // The key joins the lowercased environment and client id
                                        // with an underscore; for environment QA and client id
                                        // AppOne it is qa_appone.
                                        String key = RunTimeVariables.getInstance().getEnvironment().toLowerCase()
                                                + "_" + clientId.toLowerCase();
                                        AsdkLog.d("Writing Configuration in Prefs key = " + key
                                                + " value = " + config);
                                        // The configuration is written to prefs before
                                        // updateRunTimeVariables applies it, so the stored copy
                                        // and the live values come from the same string.
                                        pref.writeString(key, config);
                                        ASDKConfiguration.INSTANCE.updateRunTimeVariables(config);
                                    });
                        }
                        return io.reactivex.Observable.just("");
                    })
                    .ignoreElements()
                    .subscribe(() -> { }, err -> AsdkLog.v(ErrorMessages.appendErrorMessage(
                            (Throwable) err, new StringBuilder("Config: get configuration error: "))));

            // Set synchronously, before the asynchronous request has finished.
            RunTimeVariables.getInstance().setConfigServiceCalled(true);
        }
    }

    /**
     * Silent access-token counterpart of loginWithAuthCode. It uses the same DAT handling, then
     * calls RasAgentImpl.getAccessToken with the access-token flow type, and reports through
     * onAccessTokenResult or onAccessTokenError.
     */
    public final void loginWithAccessToken(Context context, Map oauthParams) {
        setLoading(true);
        disposables.add(
                nalControllerDat.getDatWithPriorityFlags().toObservable()
                        .take(1L)
                        .flatMap(given0 -> {
                            DatResponse dat = (DatResponse) given0;
                            // A failed DAT response turns into its ASDKException, which reaches
                            // onAccessTokenError without any token call.
                            if (dat.isSuccess()) {
                                return io.reactivex.Observable.just(dat);
                            }
                            return io.reactivex.Observable.error(dat.getASDKException());
                        })
                        .doOnNext(given0 -> {
                            DatResponse dat = (DatResponse) given0;
                            AsdkLog.v("Access Token: Access Token -> get dat: " + dat.getDatToken());
                        })
                        .doOnError(given0 -> {
                            Throwable err = (Throwable) given0;
                            AsdkLog.v(ErrorMessages.appendErrorMessage(err, new StringBuilder("Access Token: Access Token -> get dat error: ")));
                        })
                        .flatMap(given0 -> {
                            DatResponse dat = (DatResponse) given0;
                            // The attempt event fires only after a usable DAT token has arrived.
                            TmoAnalytics.userLoginAttempt("Silent Login", "Access Token").build();
                            return RasAgentImpl.getInstance()
                                    .getAccessToken(context, oauthParams, null, null,
                                            dat.getDatToken(), FlowTypes.ACCESS_TOKEN_FLOW);
                        })
                        .doFinally(() -> hideProgressOnTimeout())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(given0 -> onAccessTokenResult((AccessTokenResponse) given0),
                                given0 -> onAccessTokenError((Throwable) given0))
        );
    }

    public final void handleAccessTokenResult(AccessTokenResponse response) {
        // A non-empty error description wins over the response code: loading stops and the
        // description is shown, even when the code is 200.
        if (response.getErrorDescription() != null && !response.getErrorDescription().isEmpty()) {
            setLoading(false);
            errorMessage.postValue(response.getErrorDescription());
        } else {
            String action = response.getAction();
            // With no description, only HTTP 200 delivers a result: as navigateAction when an
            // action is present, otherwise as accessTokenResponse.
            if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
                if (action != null && !action.isEmpty()) {
                    navigateAction.postValue(response.getAction());
                } else {
                    accessTokenResponse.postValue(response);
                }
            } else if (response.getResponseCode() >= 400
                    && response.getResponseCode() <= 500) {
                // Codes 400 through 500 inclusive stop loading and raise serverErrorEvent. Other
                // codes, such as 302 or 503, fall through with nothing posted and loading left as
                // it was.
                setLoading(false);
                serverErrorEvent.postValue(Boolean.TRUE);
            }
        }
    }

    // ── Lifecycle + UI-state helpers ──

    /**
     * Disposes all outstanding subscriptions and releases the container.
     */
    @Override
    public final void onCleared() {
        super.onCleared();
        // The null check lets a second onCleared call pass without touching the container.
        if (disposables != null) {
            disposables.dispose();
            // clear follows dispose, and the field is then nulled. Any method that adds a
            // subscription must therefore not run after this.
            disposables.clear();
            disposables = null;
        }
    }

    /**
     * Applies the NAL view configuration and the stored user info to the
     * {@link LoginScreen}: header texts, user id field, sign-up, not-me,
     * KLMI and back button.
     *
     * @param nalView      current view configuration
     * @param userInfoData user info returned from RAS (userId, firstName …)
     */
    public final void setViewMode(NalView nalView, UserInfo userInfoData) throws ASDKException {
        // The not-me flag from RunTimeVariables decides the sign-up and not-me layout further
        // down.
        boolean isNotMeUser = RunTimeVariables.getInstance().isNotMeUser();
        // userInfoData must be non-null; its user id decides between the returning-user layout and
        // the plain one.
        String userId = userInfoData.getUserId();

        // ── collect the custom texts ──
        SpannableStringBuilder headerText = new SpannableStringBuilder("");
        // Each custom text starts as an empty SpannableStringBuilder, so the LoginScreen setters
        // get a value even when the configuration has no custom details.
        SpannableStringBuilder loginIdHeaderText = new SpannableStringBuilder("");
        SpannableStringBuilder ctaPaymentText = new SpannableStringBuilder("");
        SpannableStringBuilder skipLoginLinkText = new SpannableStringBuilder("");
        SpannableStringBuilder payAsGuestText = new SpannableStringBuilder("");
        String firstName = "";
        String customName = "";
        boolean isCustomNotMe = false;

        // Custom details are optional; each text is copied only when present, and the empty
        // default stays otherwise.
        if (nalView.getUserCustomDetails() != null) {
            if (nalView.getUserCustomDetails()
                    .getHeaderText() != null) {
                headerText = nalView.getUserCustomDetails()
                        .getHeaderText();
            }
            // firstName is taken only when custom details exist and stays empty otherwise, which
            // later changes the not-me label.
            if (userInfoData.getFirstName() != null) {
                firstName = userInfoData.getFirstName();
            }
            // isCustomNotMe is only ever set to true here; a false value keeps the default.
            if (nalView.getUserCustomDetails()
                    .isCustomNotMe()) {
                isCustomNotMe = nalView.getUserCustomDetails()
                        .isCustomNotMe();
            }
            UserNotMeCustomNal userCustomNal1 = nalView.getUserCustomDetails()
                    .getUserNotMeCustomNal();
            if (userCustomNal1 != null) {
                loginIdHeaderText = userCustomNal1.getHeaderTextNotMe();
            }
            if (nalView.getUserCustomDetails()
                    .getCtaPaymentText() != null) {
                ctaPaymentText = nalView.getUserCustomDetails()
                        .getCtaPaymentText();
            }
            if (nalView.getUserCustomDetails()
                    .getSkipLoginLinkText() != null) {
                skipLoginLinkText = nalView.getUserCustomDetails()
                        .getSkipLoginLinkText();
            }
            if (nalView.getUserCustomDetails()
                    .getPayAsGuestText() != null) {
                payAsGuestText = nalView.getUserCustomDetails()
                        .getPayAsGuestText();
            }
        }


        // ── apply captured custom-nal state to view ──
        loginView.setUnauthorizedPaymentText(ctaPaymentText);
        // The pay-as-guest and skip texts and their visibility are applied on every call, whatever
        // the user state.
        loginView.showPayAsGuestFlow(nalView.isShowPayAsGuest());
        loginView.setPayAsGuestLinkText(payAsGuestText);
        loginView.showSkip(nalView.isShowSkip());
        loginView.setSkipLoginLinkText(skipLoginLinkText);

        String displayName = userInfoData.getFirstName();
        // Both checks treat null and empty alike, so an empty user id counts as no registered
        // user.
        boolean hasRegisteredUser = userId != null && !userId.isEmpty();
        boolean hasDisplayName = displayName != null && !displayName.isEmpty();

        // With showUserId, the field is shown, and it is editable only for a registered user.
        // Without it, a registered user's field is hidden and disabled. Later branches call
        // enableUserid again, and the last call is the one that holds.
        if (nalView.isShowUserId()) {
            if (hasRegisteredUser) {
                loginView.enableUserid(true);
            } else {
                loginView.enableUserid(false);
            }

            loginView.showUserid(true);
        } else {
            if (hasRegisteredUser) {
                loginView.enableUserid(false);
                loginView.showUserid(false);
            }
        }
        // ── decide returning-user vs plain header ──


        if (hasRegisteredUser && hasDisplayName) {
            // known user with a first name

            SpannableStringBuilder headerCustomReturnHeaderUIText = new SpannableStringBuilder("");
            // Return headers are read only for a known user with a first name. The default header
            // is used when the configuration asks for it, the custom one otherwise.
            SpannableStringBuilder headerCustomReturnHeaderUIText1 = new SpannableStringBuilder("");
            if (nalView.getUserCustomDetails() != null) {
                if (nalView.getUserCustomDetails()
                        .getReturnHeaderText() != null) {
                    headerCustomReturnHeaderUIText = nalView.getUserCustomDetails()
                            .getReturnHeaderText();
                }
                if (nalView.getUserCustomDetails()
                        .getCustomName() != null) {
                    customName = nalView.getUserCustomDetails()
                            .getCustomName();
                }
                if (nalView.getUserCustomDetails()
                        .getDefaultReturnHeaderText() != null) {
                    headerCustomReturnHeaderUIText1 = nalView.getUserCustomDetails()
                            .getDefaultReturnHeaderText();
                }
            }
            if (nalView.isShowDefaultReturnHeaderText()) {
                // A non-empty customName replaces the first name in the default header. An empty
                // one, compared case-insensitively with "", keeps the first name.
                if (customName.equalsIgnoreCase("")) {
                    loginView.setDefaultReturnHeaderText(displayName,
                            headerCustomReturnHeaderUIText1);
                } else {
                    loginView.setDefaultReturnHeaderText(customName,
                            headerCustomReturnHeaderUIText1);
                }
            } else {
                loginView.setReturnHeaderText(headerCustomReturnHeaderUIText);
            }

            // The sign-in return text is set only in the returning-user case.
            loginView.setSignInReturnText();
        } else {
            // Without both a user id and a first name, the plain header is used and the user id
            // field is enabled.
            loginView.setHeaderText(headerText);
            loginView.enableUserid(true);
        }


        // ── not-me, known user or anonymous layout ──
        if (isNotMeUser) {
            // For a not-me user the sign-up choices follow the configuration, the not-me link is
            // hidden, and the user id field is shown and editable.
            if (nalView.isShowGetTmoidButton()) {
                loginView.showSignup(true);
                // Each LoginScreen sign-up call is mirrored into showSignup, so LiveData observers
                // see the same state.
                showSignup.postValue(Boolean.TRUE);
            } else {
                loginView.showSignup(false);
                showSignup.postValue(Boolean.FALSE);
            }
            loginView.showEmailSignupFlow(nalView.isShowEmailSignupFlow());
            showEmailSignup.postValue(nalView.isShowEmailSignupFlow());
            loginView.showNotme(false, "");
            loginView.enableUserid(true);
            loginView.showUserid(true);
            // The not-me header replaces the header set above only when it is non-empty.
            if (loginIdHeaderText.length() > 0) {
                loginView.setHeaderText(loginIdHeaderText);
            }
        } else {
            // A known user gets a disabled user id field holding the stored id, with sign-up and
            // email sign-up hidden.
            if (hasRegisteredUser) {
                // known user id
                loginView.showSignup(false);
                showSignup.postValue(Boolean.FALSE);
                loginView.showEmailSignupFlow(false);
                showEmailSignup.postValue(Boolean.FALSE);
                loginView.setUserID(userId);
                userIdText.postValue(userId);
                loginView.enableUserid(false);
                // The not-me label is picked in this order: with custom not-me and a first name
                // from custom details, the first name; with custom not-me only, the display name;
                // otherwise the literal "me". For example, custom not-me with an empty firstName
                // gives the display name.
                if (nalView.isShowNotMe()) {
                    if (!firstName.equalsIgnoreCase("") && isCustomNotMe) {
                        loginView.showNotme(true, firstName);
                    } else if (isCustomNotMe) {
                        loginView.showNotme(true, displayName);
                    } else {
                        loginView.showNotme(true, "me");
                    }
                } else {
                    // With showNotMe off the link is hidden, though the display name is still
                    // passed.
                    loginView.showNotme(false, displayName);
                }

            } else {
                // no stored user id
                if (nalView.isShowGetTmoidButton()) {
                    // Same configuration-driven sign-up choice as the not-me case, mirrored into
                    // showSignup.
                    loginView.showSignup(true);
                    showSignup.postValue(Boolean.TRUE);
                } else {
                    loginView.showSignup(false);
                    showSignup.postValue(Boolean.FALSE);
                }
                loginView.showEmailSignupFlow(nalView.isShowEmailSignupFlow());
                showEmailSignup.postValue(nalView.isShowEmailSignupFlow());
                loginView.showNotme(false, displayName);
                // Only an empty, non-null user id enables the field again here.
                if (userId != null && userId.isEmpty()) {
                    loginView.enableUserid(true);
                }
            }
        }

        // ── KLMI / biometric button ──
        if (nalView.isShowKLMI()) {
            // KLMI is offered only when biometrics are not both enabled and registered, and then
            // only for a user who is not a not-me user. A fully registered biometric user never
            // sees it.
            if (!userInfoData.isBioEnabled() || !userInfoData.isBioRegistered()) {
                loginView.showKlmi(!RunTimeVariables.getInstance()
                        .isNotMeUser());
            } else {
                loginView.showKlmi(false);
            }
        } else {
            loginView.showKlmi(false);
        }

        // ── back-button ──
        if (nalView.isShowBackButton()) {
            loginView.showBackButton(true);
        } else {
            loginView.showBackButton(false);
        }
    }

    public final void scheduleDeRegisterWork(UserInfo userInfo, TemplateId templateId,
                                             Map oauthHeaders) {
        // Stores the oauth headers as the RunTimeVariables oauth params before the work is queued.
        RunTimeVariables.getInstance().setOauthParams(oauthHeaders);

        // The controllers and user info reach DeRegisterWorker through its static fields, because
        // WorkManager Data carries only simple values such as booleans and strings. They are set
        // before the enqueue, and a later call overwrites them.
        DeRegisterWorker.controller = nalController;
        DeRegisterWorker.controllerDat = nalControllerDat;
        DeRegisterWorker.userInfo = userInfo;

        // A null template id is sent as an empty string.
        String templateIdName = (templateId != null) ? templateId.name() : "";
        androidx.work.Data inputData = new androidx.work.Data.Builder()
                .putBoolean("SEND_EMAIL", true)
                .putString("EMAIL_TEMPLATE_ID", templateIdName)
                .build();

        androidx.work.OneTimeWorkRequest deRegisterRequest = new androidx.work.OneTimeWorkRequest.Builder(DeRegisterWorker.class)
                .setInputData(inputData)
                .build();

        // REPLACE on the unique name deRegisterWork cancels any pending de-register work of that
        // name, so only the latest request stays queued.
        androidx.work.WorkManager.getInstance(appContext)
                .enqueueUniqueWork("deRegisterWork",
                        androidx.work.ExistingWorkPolicy.REPLACE,
                        deRegisterRequest);
    }

    /**
     * Biometric registration flow: calls either the auth-code or the
     * access-token flow on the io scheduler.
     *
     * @param userInfo     user info model
     * @param authCodeFlow true = auth-code, false = access-token
     * @param oauthParams  properties map
     */
    public final void registerBiometric(UserInfo userInfo, boolean authCodeFlow,
                                        Map oauthParams) {
        // Loading is set at the start and again inside each branch; posting true a second time
        // changes nothing observers see.
        setLoading(true);

        String templateSuffix = "Face Id_Registration";
        if (authCodeFlow) {
            // Auth-code flow
            RunTimeVariables.getInstance().setOauthParams(oauthParams);
            setLoading(true);

            // The attempt label is Fingerprint_Registration or Face Id_Registration, depending on
            // isFingerprintType, with the flow name as the second argument.
            TmoAnalytics.userLoginAttempt(
                    isFingerprintType() ? "Fingerprint" + "_" + "Registration" : templateSuffix,
                    "Auth Code").build();

            // The start time for the outcome duration is taken before the DAT request.
            AsdkDateUtils.setStartTime(TimeManagerRepo.INSTANCE.getCurrentTime());

            // A successful DAT response starts registration with the device UUID and the
            // silentLoginActive flag. A failed one becomes its ASDKException and goes to
            // ErrorForwarder. subscribeOn(Schedulers.io()) moves the upstream subscription off the
            // caller's thread.
            disposables.add(
                    nalControllerDat.getDatWithPriorityFlags().toObservable()
                            .take(1L)
                            .flatMap(dat -> ((DatResponse) dat).isSuccess() ? nalController.basRegistrationAuthCode(userInfo, nalController.getUUID(), ((DatResponse) dat).getDatToken(), silentLoginActive) : io.reactivex.Observable.error(((DatResponse) dat).getASDKException()))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doFinally(new AuthRefreshRunnable(this))
                            .subscribe(response -> authCodeResponse.postValue(response),
                                    new ErrorForwarder(this))
            );
        } else {
            // Access-token flow
            RunTimeVariables.getInstance().setOauthParams(oauthParams);
            setLoading(true);

            TmoAnalytics.userLoginAttempt(
                    isFingerprintType() ? "Fingerprint" + "_" + "Registration" : templateSuffix,
                    "Access Token").build();

            AsdkDateUtils.setStartTime(TimeManagerRepo.INSTANCE.getCurrentTime());

            // The access-token branch hands the DAT response and the user info to
            // RegistrationAccessTokenMapper, and delivers results through AccessTokenForwarder.
            disposables.add(
                    nalControllerDat.getDatWithPriorityFlags().toObservable()
                            .take(1L)
                            .flatMap(new RegistrationAccessTokenMapper(this, userInfo))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doFinally(new AuthRefreshTask(this))
                            .subscribe(new AccessTokenForwarder(this),
                                    new ErrorForwarder(this))
            );
        }
    }

    /**
     * Credential login: validates network + input, then routes to
     * auth-code or access-token flow.
     *
     * @param userId       user id string
     * @param password     user password
     * @param authCodeFlow true = auth-code, false = access-token
     * @param oauthParams  properties map
     */
    public final void loginWithCredentials(String userId, String password,
                                           boolean authCodeFlow, Map oauthParams) {
        // Here the network is checked before the input, the reverse of login(), so an offline user
        // sees the no-network message even with empty fields.
        if (!checkNetwork()) return;

        if (validateCredentials(userId, password)) {
            if (authCodeFlow) {
                // Auth-code credential login
                setLoading(true);
                // The auth-code fallback login sends the user id, DAT token, flow flag and
                // oauthParams to nalController; the password is validated but not passed on.
                disposables.add(
                        nalControllerDat.getDatWithPriorityFlags().toObservable()
                                .take(1L)
                                .flatMap(dat -> nalController.fallbackLoginAuthCode(userId, ((DatResponse) dat).getDatToken(), authCodeFlow, oauthParams))
                                .observeOn(AndroidSchedulers.mainThread())
                                .doFinally(new DismissProgressAction(this))
                                .subscribe(new AuthResponseConsumer(this),
                                        new ErrorForwarder(this))
                );
            } else {
                // Access-token credential login
                setLoading(true);
                // Same as the auth-code branch but through fallbackLoginAccessToken; both branches
                // share AuthResponseConsumer and ErrorForwarder.
                disposables.add(
                        nalControllerDat.getDatWithPriorityFlags().toObservable()
                                .take(1L)
                                .flatMap(dat -> nalController.fallbackLoginAccessToken(userId, ((DatResponse) dat).getDatToken(), authCodeFlow, oauthParams))
                                .observeOn(AndroidSchedulers.mainThread())
                                .doFinally(new HideProgressAction(this))
                                .subscribe(new AuthResponseConsumer(this),
                                        new ErrorForwarder(this))
                );
            }
        }
    }

    /**
     * Checks network, then routes to the auth-code or access-token flow.
     *
     * @param dat          value passed on to the token flow
     * @param oauthParams  properties map
     * @param authCodeFlow true = auth-code, false = access-token
     */
    public final void biometricLogin(String dat, Map oauthParams, boolean authCodeFlow) {
        // When offline this returns before loading starts; checkNetwork has already posted the
        // message.
        if (!checkNetwork()) return;

        setLoading(true);

        if (authCodeFlow) {
            // DAT responses with a null token are filtered out, so such a chain completes with
            // neither a result nor an error, though its doFinally action still runs.
            disposables.add(
                    nalControllerDat.getDatWithPriorityFlags().toObservable()
                            .take(1L)
                            .flatMap(new DatResponseMapper3())
                            .filter(datResponse -> ((DatResponse) datResponse).getDatToken() != null)
                            .flatMap(response -> nalController.signUpAuthCode(dat, ((DatResponse) response).getDatToken(), authCodeFlow, oauthParams))
                            .observeOn(AndroidSchedulers.mainThread())
                            .doFinally(new RefreshRunnable(this))
                            .subscribe(new AuthCodeSignUpConsumer(this),
                                    new AuthCodeLoginErrorConsumer(this))
            );
        } else {
            // The access-token branch uses DatResponseMapper and signUpAccessToken with the same
            // null-token filter, and reports through AccessTokenForwarder or SignUpErrorConsumer.
            disposables.add(
                    nalControllerDat.getDatWithPriorityFlags().toObservable()
                            .take(1L)
                            .flatMap(new DatResponseMapper())
                            .filter(datResponse -> ((DatResponse) datResponse).getDatToken() != null)
                            .flatMap(response -> nalController.signUpAccessToken(dat, ((DatResponse) response).getDatToken(), authCodeFlow, oauthParams))
                            .observeOn(AndroidSchedulers.mainThread())
                            .doFinally(new RefreshRunnable(this))
                            .subscribe(new AccessTokenForwarder(this),
                                    new SignUpErrorConsumer(this))
            );
        }
    }

    public final void onLoginError(Throwable exception) {
        // Loading stops before any filtering, so even errors that are not published end the
        // indicator.
        setLoading(false);

        // The failed outcome is logged for every error, with the duration since the last recorded
        // start time.
        TmoAnalytics.userLoginOutcome("Login",
                "Access Token", false,
                AsdkDateUtils.getDuration())
                .setLoginFailReason(
                        ExceptionHandler.getInstance()
                                .getErrorDetails(exception))
                .build();

        // Only three kinds of error are published: one whose message equals the user-closed-UI
        // description ignoring case, an SDKIOException, or any error while the web flow close-icon
        // flag is set. All others return here; for example, a timeout with another message and no
        // close click is logged but not shown.
        if ((exception.getMessage() == null
                || !exception.getMessage().equalsIgnoreCase(ExceptionCode.USER_CLOSED_UI.getErrorDescription()))
                && !(exception instanceof SDKIOException)
                && !RunTimeVariables.getInstance().isWebFlowToolbarCloseIconClicked()) {
            return;
        }

        // The close-icon flag is cleared before publishing, so it applies to only one error.
        RunTimeVariables.getInstance().setWebFlowToolbarCloseIconClicked(false);
        exceptionEvent.postValue(exception);
    }

    /**
     * Access-token counterpart of loginWithAuthCodeFlow: DatResponseMapper2 runs first, then
     * LoginAccessTokenMapper with the credentials. Results go to AccessTokenResultHandler and
     * errors to ErrorForwarder.
     */
    public final void loginWithAccessTokenFlow(Map oauthParams, String userId, String password) {
        disposables
                .add(nalControllerDat.getDatWithPriorityFlags().toObservable()
                        .take(1L)
                        .flatMap(new DatResponseMapper2())
                        .doOnNext(dat -> AsdkLog.v("AccessToken: AccessToken -> get dat: " + ((DatResponse) dat).getDatToken()))
                        .doOnError(new AccessTokenDatErrorLogger())
                        .flatMap(new LoginAccessTokenMapper(this, userId, password, oauthParams))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(new HideProgressAction(this))
                        .subscribe(new AccessTokenResultHandler(this),
                                new ErrorForwarder(this)));
    }

    /** Full Bio-Metric Authentication — optionally sets oauthParams if provided. */
    public final void bioAuthentication(boolean authCodeFlow, Map oauthParams) {
        // Null or empty params keep the oauth params already stored in RunTimeVariables.
        if (oauthParams != null && !oauthParams.isEmpty()) {
            RunTimeVariables.getInstance().setOauthParams(oauthParams);
        }

        AsdkLog.d("flags: isAuthCode: " + authCodeFlow);
        // This path always logs isFromPush as false.
        AsdkLog.d("flags: isFromPush: " + false);

        String templateSuffix = "Face Id_Authentication";
        // The attempt label is Fingerprint_Authentication or Face Id_Authentication, followed by
        // the flow name.
        if (authCodeFlow) {
            // Auth-code flow
            TmoAnalytics.userLoginAttempt(
                    isFingerprintType() ? "Fingerprint" + "_" + "Authentication" : templateSuffix,
                    "Auth Code").build();

            AsdkLog.d("start bioAuthentication authCode: ");
            // The start time is taken before loading is shown and before the DAT request, so the
            // outcome duration includes the DAT step.
            AsdkDateUtils.setStartTime(TimeManagerRepo.INSTANCE.getCurrentTime());
            setLoading(true);

            // Neither branch applies observeOn, so the loggers, finally actions and consumers run
            // on the thread the token call emits on. The LiveData writes still go through
            // postValue.
            disposables.add(nalControllerDat.getDatWithPriorityFlags().toObservable()
                    .take(1L)
                    .flatMap(new DatResponseMapper3())
                    .doOnNext(dat -> AsdkLog.v("basAuthCode: AuthCode -> get dat: " + ((DatResponse) dat).getDatToken()))
                    .doOnError(new AuthCodeErrorLogger())
                    .flatMap(new BasAuthCodeFunction(this))
                    .doOnNext(new AuthCodeLogger())
                    .doOnError(new BasAuthInitErrorLogger())
                    .doFinally(new RefreshRunnable(this))
                    .subscribe(new AuthCodeLoginConsumer(this),
                            new BasAuthErrorConsumer(this))
            );
        } else {
            // Access-token flow
            TmoAnalytics.userLoginAttempt(
                    isFingerprintType() ? "Fingerprint" + "_" + "Authentication" : templateSuffix,
                    "Access Token").build();

            AsdkLog.d("start bioAuthentication accessToken: ");
            AsdkDateUtils.setStartTime(TimeManagerRepo.INSTANCE.getCurrentTime());
            setLoading(true);

            // The access-token call needs loginView cast to android.app.Activity, plus the device
            // UUID and the DAT token.
            disposables.add(nalControllerDat.getDatWithPriorityFlags().toObservable()
                    .take(1L)
                    .flatMap(new DatResponseMapper())
                    .doOnNext(new DatTokenLogger()::accept)
                    .doOnError(new AccessTokenDatErrorLogger())
                    .flatMap(dat -> nalController.basAuthAccessToken((android.app.Activity) loginView, nalController.getUUID(), ((DatResponse) dat).getDatToken()))
                    .doOnNext(new AccessTokenLogger())
                    .doOnError(new BasAuthInitErrorLogger())
                    .doFinally(new HideProgressLogAction(this))
                    .subscribe(new AccessTokenConsumer(this),
                            new ErrorForwarder(this))
            );
        }
    }

    public final boolean validateCredentials(String userId, String password) {
        // Valid means a non-empty user id and a password longer than four characters: "abcd" fails
        // and "abcde" passes.
        boolean valid = isNonEmpty(userId)
                && !(password == null || password.isEmpty())
                && password.length() > 4;

        String errorMsg;
        // The RnR hint flag picks which error text is shown; both texts are posted the same way.
        if (RunTimeVariables.getInstance().isRnRConfigTextHint()) {
            errorMsg = appContext.getString(R.string.rnr_login_error_dialog_text);
        } else {
            errorMsg = appContext.getString(R.string.login_error_dialog_text);
        }

        // An empty user id is reported first, and a bad password is reported only when the user id
        // is present, so at most one message goes out per call.
        if (!isNonEmpty(userId)) {
            // empty user name
            loadingStopped.postValue(Boolean.TRUE);
            errorMessage.postValue(errorMsg);
        } else if (password == null || password.isEmpty() || password.length() <= 4) {
            // invalid password
            loadingStopped.postValue(Boolean.TRUE);
            errorMessage.postValue(errorMsg);
        }

        // The alert event is built on every call, valid input included, with the
        // valid-username-password text.
        TmoAnalytics.alertView("")
                .alertMessage(appContext.getString(R.string.valid_username_password))
                .setAlertTitle("")
                .setPageId("NAL")
                .build();
        return valid;
    }

    public final void setLoading(boolean isLoading) {
        // postValue lets any thread call this. setLoading(true) only raises showProgress, while
        // false also posts loadingStopped TRUE.
        showProgress.postValue(isLoading);
        if (!isLoading) {
            loadingStopped.postValue(Boolean.TRUE);
        }
    }
}
