/*
 * Deferred source for the forgot-password auth-code flow. The constructor only stores the
 * controller, context, DAT token, user id and parameter map. Each subscribe opens the auth-code
 * forgot-password page through the ForgotPasswordAgentImpl singleton, passing a
 * ForgotPasswordAuthCodeCallback built from this request and the subscriber's callback.
 */
package com.valsaro.nalactivitysdk.controller;

import operations.BioRequestCallback;
import operations.AsdkOperation;
import android.content.Context;

import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.forgotpassword.ForgotPasswordAgentImpl;

import java.util.Map;

public final class ForgotPasswordAuthCodeRequest implements AsdkOperation.Source {
    public final NalControllerImpl controller;
    public final Context context;
    public final String datToken;
    /**
     * The constructor keeps the caller's map reference, so any change the caller makes before
     * subscribe is what gets passed on.
     */
    public final Map parameters;
    public final String userId;

    public ForgotPasswordAuthCodeRequest(NalControllerImpl nalControllerImpl, Context context, String datToken, String userId, Map map) {
        this.controller = nalControllerImpl;
        this.context = context;
        this.datToken = datToken;
        this.userId = userId;
        this.parameters = map;
    }

    @Override
    public final void subscribe(BioRequestCallback bioRequestCallback) throws ASDKException {
        ForgotPasswordAgentImpl.getInstance().showForgotPasswordPageAuthCode(this.context, this.datToken, this.userId, this.parameters, new ForgotPasswordAuthCodeCallback(this, bioRequestCallback));
    }
}
