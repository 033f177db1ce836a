/*
 * Turns sign-up SDK results into BioRequestCallback events for the access-token flow. Both
 * AccessTokenResponse and AuthCodeResponse results are accepted, and an auth code is wrapped into
 * an AccessTokenResponse, so onNext only ever receives that type. A SprintUserCallBackData with
 * status 303 is stored in RasAgentImpl and reported as UN_SUPPORTED_SPRINT_USER instead of being
 * emitted.
 */
package com.valsaro.nalactivitysdk.controller;

import operations.BioRequestCallback;
import com.valsaro.commonssdk.models.AccessToken;
import com.valsaro.commonssdk.models.AccessTokenResponse;
import com.valsaro.commonssdk.models.AuthCodeResponse;
import com.valsaro.commonssdk.models.SprintUserCallBackData;
import com.valsaro.commonssdk.utils.Response;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.ras.RasAgentImpl;
import com.valsaro.signupsdk.model.SignUpError;
import com.valsaro.signupsdk.responsecallbacklistener.SignUpResponseListener;
import java.net.HttpURLConnection;

/**
 * Sign-up access-token listener; like the auth-code listener, its errors go through onError().
 */
public final class SignUpAccessTokenListener implements SignUpResponseListener {
    public final BioRequestCallback callback;

    public SignUpAccessTokenListener(BioRequestCallback bioResultCallback) {
        this.callback = bioResultCallback;
    }

    @Override
    public final void onError(SignUpError signUpError) {
        if (signUpError != null) {
            AsdkLog.d("SignUp access token error response : " + signUpError.getErrorDescription() + signUpError.getErrorCode());
            // Only the description is forwarded; the code appears only in the log, directly after
            // the description.
            this.callback.onError(new Throwable(signUpError.getErrorDescription()));
            return;
        }
        // A null SignUpError carries nothing to report, so the generic server-error custom
        // exception is sent in its place.
        ASDKException customException = ExceptionHandler.getInstance().getCustomException(ExceptionCode.SERVER_ERROR_EXCEPTION, ExceptionCode.SERVER_ERROR_EXCEPTION.getErrorDescription());
        AsdkLog.d("SignUp access token error response : Signup Error was null.  No response.");
        this.callback.onError(customException);
    }

    @Override
    public final void onSuccess(Response response) {
        if (response != null) {
            if (response.getResult() instanceof AccessTokenResponse) {
                AccessTokenResponse accessTokenResponse = (AccessTokenResponse) response.getResult();
                SprintUserCallBackData sprintUserCallBackData = accessTokenResponse.getSprintUserCallBackData();
                // Example: status 303 takes the else branch and yields onError, while any other
                // status or missing callback data yields onNext.
                if (sprintUserCallBackData == null || sprintUserCallBackData.getStatusCode() != HttpURLConnection.HTTP_SEE_OTHER) {
                    this.callback.onNext(accessTokenResponse);
                } else {
                    RasAgentImpl.getInstance().setSprintUserCallBackData(sprintUserCallBackData);
                    this.callback.onError(ExceptionHandler.getInstance().getCustomException(ExceptionCode.UN_SUPPORTED_SPRINT_USER, ExceptionCode.UN_SUPPORTED_SPRINT_USER.getErrorDescription()));
                }
                // This runs after either branch, so the success log also appears when the 303 path
                // has already sent onError.
                AsdkLog.d("SignUp access token success response : " + accessTokenResponse);
            } else if (response.getResult() instanceof AuthCodeResponse) {
                AuthCodeResponse authCodeResponse = (AuthCodeResponse) response.getResult();
                SprintUserCallBackData sprintUserCallBackData = authCodeResponse.getSprintUserCallBackData();
                if (sprintUserCallBackData == null || sprintUserCallBackData.getStatusCode() != HttpURLConnection.HTTP_SEE_OTHER) {
                    // The auth code, session actions and action are copied into an
                    // AccessTokenResponse with a null AccessToken, so subscribers of this flow
                    // still receive the auth code.
                    this.callback.onNext(new AccessTokenResponse((AccessToken) null, authCodeResponse.getAuthCode(), authCodeResponse.getSessionActions(), authCodeResponse.getAction()));
                } else {
                    RasAgentImpl.getInstance().setSprintUserCallBackData(sprintUserCallBackData);
                    this.callback.onError(ExceptionHandler.getInstance().getCustomException(ExceptionCode.UN_SUPPORTED_SPRINT_USER, ExceptionCode.UN_SUPPORTED_SPRINT_USER.getErrorDescription()));
                }
                AsdkLog.d("Rebellion SignUp  response : " + authCodeResponse);
            }
        } else {
            // A null response, or a result of any other type, sends no callback.
            AsdkLog.d("SignUp access token  response is null: ");
        }
    }

    @Override
    public final void onError(Exception exception) {
        AsdkLog.d("SignUp access token error response : " + exception.getMessage());
        // Only the exception's message is passed on; its type and cause are not.
        this.callback.onError(new Throwable(exception.getMessage()));
    }
}
