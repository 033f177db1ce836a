/*
 * Carries out the NalController operations for one activity and user by delegating to the BAS,
 * email, RAS, profile and request classes and tapping their results. Every BAS call first checks
 * by reflection that the BAS agent class exists. If it does not, BIO_NOT_ENABLED goes to the
 * ExceptionHandler and an empty operation is returned. Success and error taps turn any server
 * action into a WebViewAction pushed onto one processor, which webViewAction() exposes. Several
 * flows write shared state before building a request: the username into the msisdn of userInfo,
 * and the web view action and token type into the RunTimeVariables singleton.
 */
package com.valsaro.nalactivitysdk.controller;

import app.auth.ErrorMessages;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Keep;

import com.valsaro.bassdk.BasAgentImpl;
import com.valsaro.bassdk.email.EmailAgentImpl;
import com.valsaro.bassdk.models.TemplateId;
import com.valsaro.commonssdk.models.AccessToken;
import com.valsaro.commonssdk.models.AccessTokenResponse;
import com.valsaro.commonssdk.models.AuthCode;
import com.valsaro.commonssdk.models.AuthCodeResponse;
import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.exception.service.ServiceException;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.fallbackloginsdk.model.FallbackLoginAPIRequest;
import com.valsaro.nalactivitysdk.models.WebViewAction;
import com.valsaro.ras.RasAgentImpl;
import com.valsaro.ras.model.UserInfo;
import com.valsaro.ras.profile.ProfileTaskHelper;
import com.valsaro.ras.profile.ProfileTaskImpl;
import com.valsaro.ras.utils.Utility;
import com.valsaro.remreporting.FlowTypes;
import com.valsaro.signupsdk.model.SignUpAPIRequest;

import java.util.HashMap;
import java.util.Map;

import operations.AsdkOperation;
import subjects.WebViewActionProcessor;

/**
 * NalControllerImpl class implements all the auth methods.
 */

public class NalControllerImpl implements NalController {
    /**
     * The application context is taken from the activity and used for the RAS login and UUID calls
     * and for the profile task.
     */
    public final Context appContext;
    public final ProfileTaskImpl profileTask;
    /**
     * Not final. The BAS calls and the session-id lookups use this field, but basAuthAccessToken
     * uses its own activity argument instead.
     */
    public Activity activity;
    public final UserInfo userInfo;
    /**
     * Created once per controller and shared by every success and error handler, so all
     * WebViewActions this controller emits pass through here.
     */
    public final WebViewActionProcessor webViewActionProcessor;

    @Keep
    public NalControllerImpl(Activity activity, UserInfo userInfo) {
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
        this.userInfo = userInfo;
        profileTask = ProfileTaskImpl.getInstance(appContext);
        webViewActionProcessor = WebViewActionProcessor.create();
    }

    @Override
    public AsdkOperation basAuthAccessToken
        (Activity activity, String uuid, String dat)
        throws ASDKException {
        // Uses the activity argument for both the agent and the call. doOnNext and doOnError only
        // observe, so the caller still receives the original result or error.
        if (isBasLoaded()) {
            return BasAgentImpl
                .getInstance(activity)
                .basAuthAccessToken(activity, userInfo, uuid, dat)
                .doOnNext(this::onBasAccessTokenSuccess)
                .doOnError(this::onBasAccessTokenError);
        } else {
            // If handleCustomException returns instead of throwing, the caller gets
            // AsdkOperation.empty() rather than a result. The other BAS methods follow the same
            // pattern.
            ExceptionHandler.getInstance().handleCustomException(
                ExceptionCode.BIO_NOT_ENABLED,
                "BAS not loaded.");
            return AsdkOperation.empty();
        }
    }

    @Override
    public AsdkOperation basAuthCode
        (String uuid, String dat) throws ASDKException {
        if (isBasLoaded()) {
            // Unlike basAuthAccessToken, this uses the activity field. The literal false is passed
            // unchanged to the BAS agent.
            return BasAgentImpl.getInstance(activity)
                .basAuthCode(
                    userInfo,
                    uuid, dat, false)
                .doOnNext(this::onBasAuthCodeSuccess)
                .doOnError(this::onBasAuthCodeError);
        } else {
            ExceptionHandler.getInstance().handleCustomException(
                ExceptionCode.BIO_NOT_ENABLED,
                "BAS not loaded.");
            return AsdkOperation.empty();
        }
    }

    @Override
    public AuthCode getCurrentAuthCode(Context context) throws ASDKException {
        return RasAgentImpl
            .getInstance()
            .getCurrentAuthCode(context);
    }

    @Override
    public AccessToken getCurrentAccessToken(Context context) throws ASDKException {
        return RasAgentImpl
            .getInstance()
            .getCurrentAccessToken(context);
    }

    @Override
    public String getUUID() throws ASDKException {
        return RasAgentImpl
            .getInstance()
            .getCurrentUUID(appContext);
    }

    @Override
    public AsdkOperation webViewAction() {
        return AsdkOperation.wrap(webViewActionProcessor);
    }

    @Override
    public AsdkOperation sendEmail(String clientId, String transId, UserInfo userInfo,
                                   Context fragmentActivity, TemplateId templateId) {
        // onErrorReturn replaces any send error with the value from ThrowableToFalseFunction, so
        // subscribers get a value instead of onError.
        return EmailAgentImpl.getInstance().sendEmail(templateId, clientId, transId,
            userInfo, fragmentActivity).onErrorReturn(new ThrowableToFalseFunction());
    }

    /**
     * clientId goes into the request object rather than the API request. This controller is passed
     * along with it.
     */
    @Override
    public AsdkOperation fallbackLoginAuthCode
        (String username, String clientId, boolean responseType,
         Map<String, String> oauthParams) {
        //setting the WebViewAction
        RunTimeVariables.getInstance().setWebViewAction("Login");
        //1-> Auth Code, 0->Access Token
        RunTimeVariables.getInstance().setAccessToken(responseType ? false : true);

        // Mutates the userInfo that this controller also hands to the BAS auth calls, so the
        // entered username becomes their msisdn.
        userInfo.msisdn(username);

        // The action is read back from the singleton right after it is set, so the request carries
        // "Login".
        FallbackLoginAPIRequest fallbackLoginAPIRequest = new FallbackLoginAPIRequest(username,
            RunTimeVariables.getInstance().getWebViewAction(), userInfo.getTransId(), oauthParams);

        return AsdkOperation
            .create(new FallbackAuthCodeRequest(this, clientId, fallbackLoginAPIRequest));
    }

    @Override
    public AsdkOperation fallbackLoginAccessToken
        (String username, String clientId, boolean responseType,
         Map<String, String> oauthParams) {
        //setting the WebViewAction
        RunTimeVariables.getInstance().setWebViewAction("Login");
        //1-> Auth Code, 0->Access Token
        RunTimeVariables.getInstance().setAccessToken(responseType ? false : true);

        userInfo.msisdn(username);

        // Removes every "userinfo" inside response_selection, so "openid userinfo" becomes "openid
        // " with the space kept. The change is made in the caller's map itself. If the key is
        // absent, nothing changes.
        if (oauthParams.containsKey("response_selection") &&
            oauthParams.get("response_selection").contains("userinfo"))
            oauthParams.put(
                "response_selection",
                oauthParams.get("response_selection").replace("userinfo", ""));

        FallbackLoginAPIRequest fallbackLoginAPIRequest = new FallbackLoginAPIRequest(username,
            RunTimeVariables.getInstance().getWebViewAction(),
            userInfo.getTransId(), oauthParams);

        return AsdkOperation
            .create(new FallbackAccessTokenRequest(this, clientId, fallbackLoginAPIRequest));
    }


    /**
     * Same steps as signUpAccessToken in a different order. The outcome differs only in building a
     * SignUpAuthCodeRequest.
     */
    @Override
    public AsdkOperation signUpAuthCode
        (String username, String clientId, boolean responseType,
         Map<String, String> oauthParams) {
        //1-> Auth Code, 0->Access Token
        RunTimeVariables.getInstance().setAccessToken(responseType ? false : true);

        userInfo.msisdn(username);

        // Like signUpAccessToken, this sets the web view action and takes the trans id
        // from userInfo.
        RunTimeVariables.getInstance().setWebViewAction("SignUp");
        SignUpAPIRequest signUpApiRequest = new SignUpAPIRequest(username,
            RunTimeVariables.getInstance().getWebViewAction(),
            userInfo.getTransId(), oauthParams);

        return AsdkOperation
            .create(new SignUpAuthCodeRequest(this, clientId, signUpApiRequest));
    }

    @Override
    public AsdkOperation signUpAccessToken
        (String username, String clientId, boolean responseType,
         Map<String, String> oauthParams) {
        //setting the WebViewAction
        RunTimeVariables.getInstance().setWebViewAction("SignUp");
        //1-> Auth Code, 0->Access Token
        RunTimeVariables.getInstance().setAccessToken(responseType ? false : true);

        userInfo.msisdn(username);

        SignUpAPIRequest signUpApiRequest = new SignUpAPIRequest(username,
            RunTimeVariables.getInstance().getWebViewAction(), userInfo.getTransId(), oauthParams);

        return AsdkOperation
            .create(new SignUpAccessTokenRequest(this, clientId, signUpApiRequest));
    }

    @Override
    public AsdkOperation profileV3Call(String accessToken, String userid,
                                       String transId, String clientId) {
        // These key names are what the V3 profile task receives. HashMap accepts null values, so a
        // null argument is stored as null.
        Map<String, String> map = new HashMap<>();
        map.put("trans_id", transId);
        map.put("access_token", accessToken);
        map.put("user_id", userid);
        // Both taps only log. The error arrives as an untyped Object, hence the cast before
        // building the message.
        return profileTask.doV3ProfileCall(map, clientId)
            .doOnNext(res -> AsdkLog.d("profileV3Call profileV3Call success: " + res))
            .doOnError(e -> AsdkLog.d(ErrorMessages.appendErrorMessage((Throwable) e, new StringBuilder("profileV3Call profileV3Call error: "))));
    }

    @Override
    public AsdkOperation basRegistrationAccessToken
        (UserInfo userInfo, String uuid, String dat, boolean seamless) throws ASDKException {

        // The userInfo parameter shadows the field, so the caller's object is sent to the BAS
        // agent.
        if (isBasLoaded()) {
            String sessionId;
            // Prefers the access-token session and falls back to the auth-code session when
            // reading the access token throws any Exception. If the fallback also throws, that
            // exception leaves this method.
            try {
                sessionId = RasAgentImpl.getInstance().getCurrentAccessToken(activity).getSsoSessionId();
            } catch (Exception e) {
                sessionId = RasAgentImpl.getInstance().getCurrentAuthCode(activity).getSsoSessionId();
            }
            return BasAgentImpl.getInstance(activity)
                .basRegistrationAccessToken(userInfo, sessionId, uuid, dat, seamless)
                .doOnNext(new BioAccessTokenResponseConsumer())
                .doOnError(new BioAccessTokenErrorConsumer());
        } else {
            ExceptionHandler.getInstance().handleCustomException(
                ExceptionCode.BIO_NOT_ENABLED,
                "BAS not loaded.");
            return AsdkOperation.empty();
        }
    }

    @Override
    public AsdkOperation basRegistrationAuthCode
        (UserInfo userInfo, String uuid, String dat, boolean seamless)
        throws ASDKException {
        if (isBasLoaded()) {
            String sessionId;
            try {
                // Reverse order of basRegistrationAccessToken: the auth-code session is tried
                // first and the access-token session is the fallback.
                sessionId = RasAgentImpl.getInstance().getCurrentAuthCode(activity).getSsoSessionId();
            } catch (Exception e) {
                sessionId = RasAgentImpl.getInstance().getCurrentAccessToken(activity).getSsoSessionId();
            }
            return BasAgentImpl.getInstance(activity)
                .basRegistrationAuthCode(userInfo, sessionId, uuid, dat, seamless)
                .doOnNext(new BioAuthCodeResponseConsumer())
                .doOnError(new BioAuthCodeErrorConsumer());
        } else {
            ExceptionHandler.getInstance().handleCustomException(
                ExceptionCode.BIO_NOT_ENABLED,
                "BAS not loaded.");
            return AsdkOperation.empty();
        }

    }

    @Override
    public AsdkOperation basRegisteredList
        (String dat, UserInfo userInfo, String uuid)
        throws ASDKException {

        if (isBasLoaded()) {
            // The error tap only logs, so failures still reach the caller as errors.
            return BasAgentImpl.getInstance(activity)
                .basRegisteredList(dat, userInfo, uuid)
                .doOnNext(new BioBasListResponseConsumer())
                .doOnError(new BasRegisteredListErrorConsumer());
        } else {
            ExceptionHandler.getInstance().handleCustomException(
                ExceptionCode.BIO_NOT_ENABLED,
                "BAS not loaded.");
            return AsdkOperation.empty();
        }
    }

    @Override
    public boolean containsDeregisterAction(String action) {
        // Lower-cases both sides, so the match is a case-insensitive substring test. For example,
        // "Error:user_not_enrolled" matches USER_NOT_ENROLLED.
        if (action != null) {
            action = action.toLowerCase();
        }
        return action != null && (action.contains("KEY_DISAPPEARED_PERMANENTLY".toLowerCase())
            || action.contains("AUTHENTICATOR_ACCESS_DENIED".toLowerCase())
            || action.contains("USER_NOT_ENROLLED".toLowerCase()));
    }

    @Override
    public AsdkOperation basDeRegister
        (String dat, UserInfo userInfo, String uuid,
         boolean registrationState, TemplateId templateId)
        throws ASDKException {
        if (isBasLoaded()) {
            // Both taps only log the response or the error, and the caller still receives each
            // one.
            return BasAgentImpl.getInstance(activity)
                .basDeRegister(dat, userInfo, uuid,
                    registrationState, templateId)
                .doOnNext(new BasDeregisterResponseConsumer())
                .doOnError(new BasDeregisterErrorConsumer());
        } else {
            ExceptionHandler.getInstance().handleCustomException(
                ExceptionCode.BIO_NOT_ENABLED,
                "BAS not loaded.");
            return AsdkOperation.empty();
        }
    }

    @Override
    public AsdkOperation startServerAction
        (String datToken, boolean responseType, Map<String, String> oauthParams,
         String action, String msisdn) {
        //1-> Auth Code, 0->Access Token
        RunTimeVariables.getInstance().setAuthCode(responseType ? true : false);
        // Sets authCode rather than accessToken in RunTimeVariables. msisdn goes to the request
        // and is not written into userInfo.
        return AsdkOperation
            .create(new ServerActionRequest(this, msisdn, datToken, action, oauthParams));

    }

    @Override
    public AsdkOperation loginAuthCode(String userName, String password, String datToken,
                                      Map<String, String> oauthParams) {
        userInfo.msisdn(userName);

        // Each emitted item is cast to AuthCodeResponse, and any action it carries is published
        // with code 4. Errors are only logged and still reach the caller.
        return RasAgentImpl
            .getInstance()
            .getAuthCode(appContext, oauthParams, userName, password, datToken)
            .doOnNext(response -> onLoginAuthCodeSuccess((AuthCodeResponse) response))
            .doOnError(error -> {
                AsdkLog.d(ErrorMessages.appendErrorMessage((Throwable) error, new StringBuilder("loginAuthCode authCode failure: ")));
            });
    }

    @Override
    public AsdkOperation loginAccessToken(String userName, String password, String datToken,
                                          Map<String, String> oauthParams) {
        userInfo.msisdn(userName);

        // Mirrors loginAuthCode for access tokens, and additionally passes
        // FlowTypes.ACCESS_TOKEN_FLOW to the RAS agent.
        return RasAgentImpl.getInstance()
            .getAccessToken(appContext, oauthParams, userName, password, datToken, FlowTypes.ACCESS_TOKEN_FLOW)
            .doOnNext(response -> onLoginAccessTokenSuccess((AccessTokenResponse) response))
            .doOnError(error -> {
                AsdkLog.d(ErrorMessages.appendErrorMessage((Throwable) error, new StringBuilder("loginAccessToken accessToken failure: ")));
            });
    }


    @Override
    public AsdkOperation forgotPasswordAccessToken
        (Context context, Map<String, String> oauthParams, String datToken, String username) {
        userInfo.msisdn(username);

        return AsdkOperation
            .create(new ForgotPasswordAccessTokenRequest
                (this, context, datToken, username, oauthParams));

    }

    @Override
    public AsdkOperation forgotPasswordAuthCode
        (Context context, Map<String, String> oauthParams, String datToken, String username) {

        userInfo.msisdn(username);

        // The request receives this controller so that its callback can call
        // dispatchAuthCodeAction, as ForgotPasswordAuthCodeCallback does.
        return AsdkOperation
            .create(new ForgotPasswordAuthCodeRequest
                (this, context, datToken, username, oauthParams));
    }

    @Override
    public AsdkOperation makeProfileCall(Map params, String datToken, Context context) {
        ProfileTaskHelper profileTaskGetTask = new ProfileTaskHelper(context);
        return profileTaskGetTask.doV3ProfileCall(params, datToken);
    }

    /**
     * Class.forName loads and initializes the BAS agent class by name. Only ClassNotFoundException
     * is caught; it is logged and reported as false, while any other error from loading
     * propagates.
     */
    public static Boolean isBasLoaded() {
        try {
            Class.forName("com.valsaro.bassdk.BasAgentImpl");
            return true;
        } catch (ClassNotFoundException e) {
            AsdkLog.e(e);
            return false;
        }
    }

    /**
     * BAS success handlers send code 7 with the action. BAS error handlers and both dispatch
     * methods send code 4.
     */
    private void onBasAuthCodeSuccess(AuthCodeResponse authCodeResponse) {
        AsdkLog.d("basAuth authCode received");
        // authCodeResponse.getAuthCode() must be non-null here. Only whether a code exists is
        // logged, never its value.
        AsdkLog.d("Auth code present: " + (authCodeResponse.getAuthCode().getCode() != null));
        if (authCodeResponse.getAction() != null && !authCodeResponse.getAction().isEmpty()) {
            WebViewAction webViewAction = new WebViewAction(authCodeResponse.getAction(),7 );
            webViewActionProcessor.onNext(webViewAction);
        }
    }

    private void onBasAuthCodeError(Throwable error) throws ASDKException {
        AsdkLog.d(ErrorMessages.appendErrorMessage(error, new StringBuilder("basAuth authCode failure: ")));
        // Only a ServerActionsException is inspected. Its message is the JSON, which is forwarded
        // whole when Utility.getWebAction finds an action in it; any other error is only logged.
        if (error instanceof ServiceException.ServerActionsException) {
            String jsonData = error.getMessage();
            if (Utility.getWebAction(jsonData) != null) {
                WebViewAction webViewAction = new WebViewAction(jsonData, 4);
                webViewActionProcessor.onNext(webViewAction);
            }
        }
    }

    /**
     * Unlike the auth-code success handler, this logs the whole response object.
     */
    private void onBasAccessTokenSuccess(AccessTokenResponse accessTokenResponse) {
        AsdkLog.d("basAuth accessToken: " + accessTokenResponse);
        if (accessTokenResponse.getAction() != null && !accessTokenResponse.getAction().isEmpty()) {
            WebViewAction webViewAction = new WebViewAction(accessTokenResponse.getAction(), 7);
            webViewActionProcessor.onNext(webViewAction);
        }
    }

    private void onBasAccessTokenError(Throwable error) throws ASDKException {
        AsdkLog.d(ErrorMessages.appendErrorMessage(error, new StringBuilder("basAuth accessToken failure: ")));
        if (error instanceof ServiceException.ServerActionsException) {
            String jsonData = error.getMessage();
            if (Utility.getWebAction(jsonData) != null) {
                WebViewAction webViewAction = new WebViewAction(jsonData, 4);
                webViewActionProcessor.onNext(webViewAction);
            }
        }
    }

    private void onLoginAuthCodeSuccess(AuthCodeResponse authCodeResponse) {
        AsdkLog.d("loginAuthCode authCode success: " + authCodeResponse);
        dispatchAuthCodeAction(authCodeResponse);
    }

    /**
     * Public so that request callbacks holding this controller can publish actions. A null or
     * empty action emits nothing.
     */
    public final void dispatchAuthCodeAction(AuthCodeResponse authCodeResponse) {
        if (authCodeResponse.getAction() != null && !authCodeResponse.getAction().isEmpty()) {
            WebViewAction webViewAction = new WebViewAction(authCodeResponse.getAction(), 4);
            webViewActionProcessor.onNext(webViewAction);
        }
    }

    private void onLoginAccessTokenSuccess(AccessTokenResponse accessTokenResponse) {
        AsdkLog.d("loginAccessToken accessToken success: " + accessTokenResponse);
        dispatchAccessTokenAction(accessTokenResponse);
    }

    /**
     * Counterpart of dispatchAuthCodeAction for access-token responses, with the same code 4 and
     * the same empty-action rule.
     */
    public final void dispatchAccessTokenAction(AccessTokenResponse accessTokenResponse) {
        if (accessTokenResponse.getAction() != null && !accessTokenResponse.getAction().isEmpty()) {
            WebViewAction webViewAction = new WebViewAction(accessTokenResponse.getAction(), 4);
            webViewActionProcessor.onNext(webViewAction);
        }
    }
}
