/*
 * Turns results of the forgot-password access-token page into BioRequestCallback events. An
 * AccessTokenResponse whose SprintUserCallBackData is absent or not HTTP 303 goes to the
 * controller's dispatchAccessTokenAction when it holds an access token, and is then emitted. A 303
 * status stores that data in the RasAgentImpl singleton and fails with UN_SUPPORTED_SPRINT_USER
 * instead. Error callbacks are mapped by status code.
 */
package com.valsaro.nalactivitysdk.controller;

import operations.BioRequestCallback;
import app.auth.Strings2;

import com.valsaro.commonssdk.models.AccessTokenResponse;
import com.valsaro.commonssdk.models.SprintUserCallBackData;
import com.valsaro.commonssdk.utils.Response;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.forgotpassword.ForgotPasswordResponseCallbackListener;
import com.valsaro.ras.RasAgentImpl;
import java.net.HttpURLConnection;

public final class ForgotPasswordAccessTokenListener implements ForgotPasswordResponseCallbackListener {
    public final BioRequestCallback callback;
    /**
     * The request that created this listener; it is used only to reach its controller when
     * dispatching an access token.
     */
    public final ForgotPasswordAccessTokenRequest parent;

    public ForgotPasswordAccessTokenListener(ForgotPasswordAccessTokenRequest forgotPasswordAccessTokenRequest, BioRequestCallback bioResultCallback) {
        this.parent = forgotPasswordAccessTokenRequest;
        this.callback = bioResultCallback;
    }

    @Override
    public final void onSuccess(Response response) {
        if (response != null) {
            if (response.getResult() instanceof AccessTokenResponse) {
                AccessTokenResponse accessTokenResponse = (AccessTokenResponse) response.getResult();
                SprintUserCallBackData sprintUserCallBackData = accessTokenResponse.getSprintUserCallBackData();
                // Example: status 303 takes the else branch, while status 200 or missing callback
                // data continues as a success.
                if (sprintUserCallBackData == null || sprintUserCallBackData.getStatusCode() != HttpURLConnection.HTTP_SEE_OTHER) {
                    // A response with a null access token skips the dispatch and the success log,
                    // but it still reaches onNext below.
                    if (accessTokenResponse.getAccessToken() != null) {
                        this.parent.controller.dispatchAccessTokenAction(accessTokenResponse);
                        AsdkLog.d("Forgot Password success response : " + accessTokenResponse);
                    }
                } else {
                    // The callback data is stored before the error is raised, so it is already set
                    // when the subscriber sees onError.
                    RasAgentImpl.getInstance().setSprintUserCallBackData(sprintUserCallBackData);
                    this.callback.onError(ExceptionHandler.getInstance().getCustomException(ExceptionCode.UN_SUPPORTED_SPRINT_USER, ExceptionCode.UN_SUPPORTED_SPRINT_USER.getErrorDescription()));
                    return;
                }
                // Runs for every AccessTokenResponse except the 303 case, which got its error above.
                this.callback.onNext(accessTokenResponse);
            }
        } else {
            // A null response, or a result that is not an AccessTokenResponse, ends here with a
            // log line and no callback at all.
            AsdkLog.d("forgot password access token  response is null: ");
        }
    }

    @Override
    public final void onError(Exception exception) {
        AsdkLog.d("Forgot Password access token error response : " + exception.getMessage());
        // Errors are forwarded only while isDisposed() is false, so nothing is sent after that
        // state is set.
        if (!this.callback.isDisposed()) {
            this.callback.onError(new Throwable(exception.getMessage()));
        }
    }

    @Override
    public final void onError(int errorCode, String message, String failUrl) {
        AsdkLog.d(Strings2.concat("Forgot Password access token error response : ", message));
        if (!this.callback.isDisposed()) {
            // The int code is compared as a string against BAD_REQUEST's code; on a match the raw
            // code and message go out in an ASDKException.
            if (String.valueOf(errorCode).equals(ExceptionCode.BAD_REQUEST.getErrorCode())) {
                this.callback.onError(new ASDKException(String.valueOf(errorCode), message));
            } else if (errorCode == 500) {
                ExceptionHandler instance = ExceptionHandler.getInstance();
                ExceptionCode exceptionCode = ExceptionCode.SERVER_ERROR_EXCEPTION;
                ASDKException customException = instance.getCustomException(exceptionCode, exceptionCode.getErrorDescription());
                AsdkLog.d("SignUp access token error response : Forgot password internal server error.");
                this.callback.onError(customException);
            } else {
                this.callback.onError(new Throwable(message));
            }
        }
    }
}
