package com.valsaro.nalactivitysdk.controller;

import app.auth.ErrorMessages;

import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

/**
 * Only logs a bio auth-code error; the item must be a Throwable or the cast fails.
 */
public final class BioAuthCodeErrorConsumer implements rh.c_2 {

    @Override
    public final void accept(Object obj) {
        AsdkLog.d(ErrorMessages.appendErrorMessage((Throwable) obj, new StringBuilder("bio authCodeResponse error: ")));
    }
}
