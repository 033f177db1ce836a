/*
 * Turns sign-up SDK results into BioRequestCallback events for the auth-code flow. Only an
 * AuthCodeResponse result is emitted, unchanged, through onNext. If its SprintUserCallBackData
 * reports status 303, the data is stored in RasAgentImpl and UN_SUPPORTED_SPRINT_USER is raised
 * instead. Errors become onError with a plain Throwable.
 */
package com.valsaro.nalactivitysdk.controller;

import operations.BioRequestCallback;
import com.valsaro.commonssdk.models.AuthCodeResponse;
import com.valsaro.commonssdk.models.SprintUserCallBackData;
import com.valsaro.commonssdk.utils.Response;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.ras.RasAgentImpl;
import com.valsaro.signupsdk.model.SignUpError;
import com.valsaro.signupsdk.responsecallbacklistener.SignUpResponseListener;
import java.net.HttpURLConnection;

public final class SignUpAuthCodeListener implements SignUpResponseListener {
    public final BioRequestCallback callback;

    public SignUpAuthCodeListener(BioRequestCallback bioResultCallback) {
        this.callback = bioResultCallback;
    }

    @Override
    public final void onError(SignUpError signUpError) {
        // As in the access-token listener, a null SignUpError is checked before
        // getErrorDescription().
        if (signUpError == null) {
            AsdkLog.d("SignUp auth code error response is null");
            // Unlike the access-token listener, a null SignUpError gives a plain Throwable with
            // this fixed text, not a server-error custom exception.
            this.callback.onError(new Throwable("SignUp auth code error response is null"));
            return;
        }
        AsdkLog.d("SignUp auth code error response : " + signUpError.getErrorDescription() + signUpError.getErrorCode());
        this.callback.onError(new Throwable(signUpError.getErrorDescription()));
    }

    @Override
    public final void onSuccess(Response response) {
        if (response != null) {
            if (response.getResult() instanceof AuthCodeResponse) {
                AuthCodeResponse authCodeResponse = (AuthCodeResponse) response.getResult();
                SprintUserCallBackData sprintUserCallBackData = authCodeResponse.getSprintUserCallBackData();
                // Example: status 303 goes to the else branch, while any other status or missing
                // callback data emits the response.
                if (sprintUserCallBackData == null || sprintUserCallBackData.getStatusCode() != HttpURLConnection.HTTP_SEE_OTHER) {
                    this.callback.onNext(authCodeResponse);
                } else {
                    RasAgentImpl.getInstance().setSprintUserCallBackData(sprintUserCallBackData);
                    this.callback.onError(ExceptionHandler.getInstance().getCustomException(ExceptionCode.UN_SUPPORTED_SPRINT_USER, ExceptionCode.UN_SUPPORTED_SPRINT_USER.getErrorDescription()));
                }
                // This runs after both branches, so it logs even when onError was sent.
                AsdkLog.d("SignUp auth code success response : " + authCodeResponse);
            }
        } else {
            // A null response, or a result that is not an AuthCodeResponse, produces no callback.
            AsdkLog.d("SignUp auth code response is null: ");
        }
    }

    @Override
    public final void onError(Exception exception) {
        AsdkLog.d("SignUp access token error response : " + exception.getMessage());
        // Only the message is kept; the exception type is lost.
        this.callback.onError(new Throwable(exception.getMessage()));
    }
}
