/*
 * Adapts the actions-webview ResponseCallbackListener to a BioRequestCallback. A non-null Response
 * is passed on whole through onNext. A null Response and both error forms become onError with a
 * plain Throwable that carries only the message text.
 */
package com.valsaro.nalactivitysdk.controller;

import operations.BioRequestCallback;
import app.auth.Strings2;

import com.valsaro.actions.ResponseCallbackListener;
import com.valsaro.commonssdk.utils.Response;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

public final class ActionsWebviewListener implements ResponseCallbackListener {
    public final BioRequestCallback callback;

    public ActionsWebviewListener(BioRequestCallback bioResultCallback) {
        this.callback = bioResultCallback;
    }

    @Override
    public final void onSuccess(Response response) {
        // A null response is logged and reported to the callback as an error.
        if (response != null) {
            // The whole Response is forwarded, not its result, unlike the fallback and sign-up
            // listeners, which unwrap getResult() first.
            this.callback.onNext(response);
            AsdkLog.d("Actions webview success response : " + response.getResult());
            return;
        }
        AsdkLog.d("Actions webview response is null");
        this.callback.onError(new Throwable("Actions webview response is null"));
    }

    @Override
    public final void onError(Exception exception) {
        AsdkLog.d("Actions webview exception response : " + exception.getMessage());
        this.callback.onError(new Throwable(exception.getMessage()));
    }

    @Override
    public final void onError(int errorCode, String message, String failUrl) {
        AsdkLog.d(Strings2.concat("Actions webview error response : ", message));
        this.callback.onError(new Throwable(message));
    }
}
