package com.valsaro.nalactivitysdk.controller;

import operations.BioRequestCallback;
import operations.AsdkOperation;
import android.content.Context;

import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.forgotpassword.ForgotPasswordAgentImpl;

import java.util.Map;

public final class ForgotPasswordAccessTokenRequest implements AsdkOperation.Source {
    public final NalControllerImpl controller;
    public final Context context;
    public final String identifier;
    public final Map parameters;
    public final String secondaryIdentifier;

    public ForgotPasswordAccessTokenRequest(NalControllerImpl nalControllerImpl, Context context, String str, String str2, Map map) {
        this.controller = nalControllerImpl;
        this.context = context;
        this.identifier = str;
        this.secondaryIdentifier = str2;
        this.parameters = map;
    }

    @Override
    public final void subscribe(BioRequestCallback bioRequestCallback) throws ASDKException {
        ForgotPasswordAgentImpl.getInstance().showForgotPasswordPageAccessToken(this.context, this.identifier, this.secondaryIdentifier, this.parameters, new ForgotPasswordAccessTokenListener(this, bioRequestCallback));
    }
}
