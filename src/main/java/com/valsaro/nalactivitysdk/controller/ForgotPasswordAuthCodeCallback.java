/*
 * Turns forgot-password results for the auth-code flow into BioRequestCallback events. It holds
 * the request whose controller publishes any web view action. Failures become Throwables, and HTTP
 * 400 is kept as an ASDKException carrying its code. A successful AuthCodeResponse is either
 * reported as an unsupported user, when its callback data has status 303, or dispatched to the
 * controller and then passed on with onNext.
 */
package com.valsaro.nalactivitysdk.controller;

import app.auth.Strings2;

import com.valsaro.commonssdk.models.AuthCodeResponse;
import com.valsaro.commonssdk.models.SprintUserCallBackData;
import com.valsaro.commonssdk.utils.Response;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.forgotpassword.ForgotPasswordResponseCallbackListener;
import com.valsaro.ras.RasAgentImpl;

import operations.BioRequestCallback;
import java.net.HttpURLConnection;

public final class ForgotPasswordAuthCodeCallback implements ForgotPasswordResponseCallbackListener {

    public final ForgotPasswordAuthCodeRequest request;
    public final BioRequestCallback callback;

    public ForgotPasswordAuthCodeCallback
        (ForgotPasswordAuthCodeRequest request, BioRequestCallback callback) {
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void onError(int errorCode, final String errorMessage, String failUrl) {
        AsdkLog.d((Strings2.concat("Forgot Password auth code error response : ", errorMessage)));
        // errorCode is turned into its decimal text and compared with the text code of
        // BAD_REQUEST. Only on a match does the caller get an ASDKException that keeps the code;
        // any other code yields a plain Throwable holding just the message.
        if (String.valueOf(errorCode).equals(ExceptionCode.BAD_REQUEST.getErrorCode())) {
            callback.onError(new ASDKException(String.valueOf(errorCode), errorMessage));
        } else {
            callback.onError(new Throwable(errorMessage));
        }
    }

    @Override
    public void onSuccess(Response response) {
        if (response.getResult() instanceof AuthCodeResponse) {
            AuthCodeResponse responseAuth = (AuthCodeResponse) response.getResult();
            SprintUserCallBackData sprintUserCallBackData = responseAuth.getSprintUserCallBackData();
            // A status of 303 See Other marks the unsupported-user case. The callback data is
            // stored on the RAS agent singleton, and the caller gets the custom exception instead
            // of the result.
            if (sprintUserCallBackData != null && sprintUserCallBackData.getStatusCode() == HttpURLConnection.HTTP_SEE_OTHER) {
                RasAgentImpl.getInstance().setSprintUserCallBackData(sprintUserCallBackData);
                callback.onError(
                    ExceptionHandler.getInstance().getCustomException
                        (ExceptionCode.UN_SUPPORTED_SPRINT_USER, ExceptionCode.UN_SUPPORTED_SPRINT_USER.getErrorDescription()
                        )
                );
                // Returning here keeps onNext from firing after onError has already been sent.
                return;
            } else {
                // Publishes any non-empty action of the response on the controller's web view
                // action stream before the caller is told of success.
                request.controller.dispatchAuthCodeAction(responseAuth);
            }
            AsdkLog.d("Forgot Password success response : " + responseAuth);
            // This runs only when no Sprint error was sent; results that are not an
            // AuthCodeResponse are ignored without any callback.
            callback.onNext(responseAuth);
        }
    }

    /**
     * The exception type is dropped here. Only its message reaches the caller, wrapped in a new
     * Throwable.
     */
    @Override
    public void onError(Exception e) {
        AsdkLog.d("Forgot Password auth code error response : " + e.getMessage());
        callback.onError(new Throwable(e.getMessage()));
    }
}
