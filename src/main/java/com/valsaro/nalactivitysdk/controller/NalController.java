/*
 * Declares the authentication operations the NAL activity drives. These cover reading the current
 * tokens and UUID, BAS auth, registration, listing and deregistration, fallback login, sign-up,
 * password login, forgot password, server actions, profile calls, email sending, and a stream of
 * web view actions. Most methods return an AsdkOperation. The login-style flows come in pairs: one
 * variant yields an auth code and the other an access token.
 */
package com.valsaro.nalactivitysdk.controller;

import android.app.Activity;
import android.content.Context;

import com.valsaro.bassdk.models.TemplateId;
import com.valsaro.commonssdk.models.AccessToken;
import com.valsaro.commonssdk.models.AuthCode;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.ras.model.UserInfo;

import java.util.Map;

import operations.AsdkOperation;

public interface NalController {
    AuthCode getCurrentAuthCode(Context context) throws ASDKException;

    AccessToken getCurrentAccessToken(Context context) throws ASDKException;

    String getUUID() throws ASDKException;

    AsdkOperation sendEmail(String clientId, String transId, UserInfo
        userInfo, Context context, TemplateId templateId);

    /**
     * In NalControllerImpl both BAS auth calls publish any returned action on the webViewAction()
     * stream. When the BAS classes cannot be loaded, they report BIO_NOT_ENABLED and return an
     * empty operation.
     */
    AsdkOperation basAuthCode(String uuid, String dat)
        throws ASDKException;

    AsdkOperation basAuthAccessToken
        (Activity activity, String uuid, String dat) throws ASDKException;

    //Fallback Login methods
    AsdkOperation fallbackLoginAccessToken(String username, String clientId,
                                           boolean responseType,
                                           Map<String, String> oauthParams)
        throws ASDKException;

    /**
     * responseType true records the auth-code variant (accessToken=false) in RunTimeVariables, and
     * username is written into the user's msisdn before the request is built.
     */
    AsdkOperation fallbackLoginAuthCode(String username, String clientId,
                                        boolean responseType,
                                        Map<String, String> oauthParams)
        throws ASDKException;

    AsdkOperation signUpAccessToken
        (String username, String clientId, boolean responseType, Map<String, String> oauthParams)
        throws ASDKException;

    AsdkOperation signUpAuthCode
        (String username, String clientId, boolean responseType, Map<String, String> oauthParams)
        throws ASDKException;


    /**
     * The implementation puts trans_id, access_token and user_id into one map and sends it to the
     * V3 profile task for clientId.
     */
    AsdkOperation profileV3Call(
        String access_token, String userid, String trans_id, String clientId);

    /**
     * seamless is passed straight to the BAS agent. The SSO session id is read from the current
     * token inside the implementation, not supplied by the caller.
     */
    AsdkOperation basRegistrationAccessToken
        (UserInfo userInfo, String uuid, String dat, boolean seamless)
        throws ASDKException;

    AsdkOperation basRegistrationAuthCode
        (UserInfo userInfo, String uuid, String dat, boolean seamless)
        throws ASDKException;

    AsdkOperation basRegisteredList
        (String dat, UserInfo userInfo, String uuid)
        throws ASDKException;

    /**
     * Returns true when action, ignoring case, contains one of three deregister markers. A null
     * action returns false.
     */
    boolean containsDeregisterAction(String action);

    AsdkOperation basDeRegister(String dat,
                                UserInfo userInfo, String uuid,
                                boolean registrationState, TemplateId templateId)
        throws ASDKException;

    /**
     * authCode true records the auth-code variant in RunTimeVariables before the server-action
     * request is built.
     */
    AsdkOperation startServerAction(String datToken, boolean authCode,
                                    Map<String, String> oauthParams, String action, String msisdn);

    AsdkOperation loginAccessToken(String userName, String password, String datToken,
                                   Map<String, String> oauthParams);

    AsdkOperation loginAuthCode(String userName, String password, String datToken,
                                Map<String, String> oauthParams);

    AsdkOperation forgotPasswordAccessToken(Context context,
                                            Map<String, String> oauthParams,
                                            String datToken, String username)
        throws ASDKException;

    AsdkOperation forgotPasswordAuthCode(Context context,
                                         Map<String, String> oauthParams,
                                         String datToken, String username)
        throws ASDKException;

    AsdkOperation makeProfileCall(Map<String, String> params, String datToken, Context context)
        throws Exception;

    /**
     * Wraps the controller's single WebViewActionProcessor, so subscribers see the WebViewAction
     * values pushed by the BAS and login handlers and by the dispatch methods.
     */
    AsdkOperation webViewAction();
}
