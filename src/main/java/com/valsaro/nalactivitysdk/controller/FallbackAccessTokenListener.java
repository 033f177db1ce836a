/*
 * Bridges the fallback-login SDK's response listener to a BioRequestCallback for the access-token
 * flow. A success that carries an AccessTokenResponse is unwrapped and passed to onNext. Both
 * error forms become onError with a Throwable built from the exception message or the error
 * description.
 */
package com.valsaro.nalactivitysdk.controller;

import operations.BioRequestCallback;
import com.valsaro.commonssdk.models.AccessTokenResponse;
import com.valsaro.commonssdk.utils.Response;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.fallbackloginsdk.listener.FallbackResponseListener;
import com.valsaro.fallbackloginsdk.model.FallbackLoginError;

public final class FallbackAccessTokenListener implements FallbackResponseListener {
    public final BioRequestCallback callback;

    public FallbackAccessTokenListener(BioRequestCallback bioResultCallback) {
        this.callback = bioResultCallback;
    }

    @Override
    public final void onSuccess(Response response) {
        if (response != null) {
            // A non-null Response whose result is null or of another type is dropped with no log
            // and no callback, so the subscriber gets neither onNext nor onError.
            if (response.getResult() instanceof AccessTokenResponse) {
                AccessTokenResponse accessTokenResponse = (AccessTokenResponse) response.getResult();
                AsdkLog.d("FallbackLogin access token success response : " + accessTokenResponse);
                this.callback.onNext(accessTokenResponse);
            }
        } else {
            AsdkLog.d("FallbackLogin access token  response is null: ");
        }
    }

    @Override
    public final void onError(Exception exception) {
        AsdkLog.d("FallbackLogin access token error response : " + exception.getMessage());
        this.callback.onError(new Throwable(exception.getMessage()));
    }

    @Override
    public final void onError(FallbackLoginError fallbackLoginError) {
        // The error code is logged straight after the description with no separator, but only the
        // description reaches the callback.
        AsdkLog.d("FallbackLogin access token error response : " + fallbackLoginError.getErrorDescription() + fallbackLoginError.getErrorCode());
        this.callback.onError(new Throwable(fallbackLoginError.getErrorDescription()));
    }
}
