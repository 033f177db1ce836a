package com.valsaro.forgotpassword;

import android.content.Context;

import com.valsaro.exceptionhandlersdk.exception.ASDKException;

import java.util.Map;

/**
 * Opens the forgot-password web page (ForgotPasswordAgentImpl). The result reaches the given
 * listener as an access token or as an auth code, per the method called.
 */
public interface ForgotPasswordAgent {

    void showForgotPasswordPageAccessToken(Context context, String dat, String userId, Map<String, String> oAuthParams,
            ForgotPasswordResponseCallbackListener listener) throws ASDKException;

    void showForgotPasswordPageAuthCode(Context context, String dat, String userId, Map<String, String> oAuthParams,
            ForgotPasswordResponseCallbackListener listener) throws ASDKException;
}
