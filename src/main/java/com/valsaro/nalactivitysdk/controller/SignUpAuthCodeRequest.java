/*
 * Deferred source for the sign-up auth-code flow. The constructor only stores its arguments. Each
 * subscribe asks the SignUpAgentImpl singleton to show the auth-code sign-up with the controller's
 * activity, client id and SignUpAPIRequest, wrapping the subscriber's callback in a new
 * SignUpAuthCodeListener.
 */
package com.valsaro.nalactivitysdk.controller;

import operations.BioRequestCallback;
import operations.AsdkOperation;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.signupsdk.SignUpAgentImpl;
import com.valsaro.signupsdk.model.SignUpAPIRequest;

public final class SignUpAuthCodeRequest implements AsdkOperation.Source {
    public final NalControllerImpl controller;
    public final String clientId;
    public final SignUpAPIRequest request;

    public SignUpAuthCodeRequest(NalControllerImpl nalControllerImpl, String clientId, SignUpAPIRequest signUpAPIRequest) {
        this.controller = nalControllerImpl;
        this.clientId = clientId;
        this.request = signUpAPIRequest;
    }

    @Override
    public final void subscribe(BioRequestCallback bioRequestCallback) throws ASDKException {
        SignUpAgentImpl.getInstance().showAuthCodeSignUp(this.controller.activity, this.clientId, this.request, new SignUpAuthCodeListener(bioRequestCallback));
    }
}
