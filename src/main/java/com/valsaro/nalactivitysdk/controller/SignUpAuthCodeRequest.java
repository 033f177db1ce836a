package com.valsaro.nalactivitysdk.controller;

import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.signupsdk.SignUpAgentImpl;
import com.valsaro.signupsdk.model.SignUpAPIRequest;

/**
 * Starts the auth-code sign-up on the controller's activity; each subscribe launches a new
 * sign-up.
 */
public final class SignUpAuthCodeRequest implements mh.g_2 {
    public final NalControllerImpl controller;
    public final String identifier;
    public final SignUpAPIRequest request;

    public SignUpAuthCodeRequest(NalControllerImpl nalControllerImpl, String str, SignUpAPIRequest signUpAPIRequest) {
        this.controller = nalControllerImpl;
        this.identifier = str;
        this.request = signUpAPIRequest;
    }

    @Override
    public final void subscribe(mh.f_2 bioRequestCallback) throws ASDKException {
        SignUpAgentImpl.getInstance().showAuthCodeSignUp(this.controller.activity, this.identifier, this.request, new SignUpAuthCodeListener(bioRequestCallback));
    }
}
