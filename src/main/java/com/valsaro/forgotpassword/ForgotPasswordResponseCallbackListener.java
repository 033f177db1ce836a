package com.valsaro.forgotpassword;

import com.valsaro.commonssdk.utils.Response;

/**
 * Result of the forgot-password web flow (ForgotPasswordAgentImpl): the token or auth code on
 * success, a server error with its code, message and failing URL, or an exception.
 */
public interface ForgotPasswordResponseCallbackListener {

    void onSuccess(Response response);

    void onError(int errorCode, String message, String failUrl);

    void onError(Exception exception);
}
