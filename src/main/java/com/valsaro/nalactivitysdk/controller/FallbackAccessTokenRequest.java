/*
 * Deferred source for the fallback-login access-token flow. The constructor only stores its
 * arguments. Each subscribe asks the FallbackLoginAgentImpl singleton to show the access-token
 * login with the controller's activity, then routes the result through a new
 * FallbackAccessTokenListener bound to that subscriber.
 */
package com.valsaro.nalactivitysdk.controller;

import operations.BioRequestCallback;
import operations.AsdkOperation;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.fallbackloginsdk.FallbackLoginAgentImpl;
import com.valsaro.fallbackloginsdk.model.FallbackLoginAPIRequest;

public final class FallbackAccessTokenRequest implements AsdkOperation.Source {
    public final NalControllerImpl controller;
    public final String clientId;
    public final FallbackLoginAPIRequest request;

    public FallbackAccessTokenRequest(NalControllerImpl nalControllerImpl, String clientId, FallbackLoginAPIRequest fallbackLoginAPIRequest) {
        this.controller = nalControllerImpl;
        this.clientId = clientId;
        this.request = fallbackLoginAPIRequest;
    }

    @Override
    public final void subscribe(BioRequestCallback bioRequestCallback) throws ASDKException {
        // controller.activity is read here at subscribe time, not captured in the constructor, so
        // the controller's current activity is used.
        FallbackLoginAgentImpl.getInstance().showAccessTokenFallbackLogin(this.controller.activity, this.clientId, this.request, new FallbackAccessTokenListener(bioRequestCallback));
    }
}
