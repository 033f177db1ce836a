/*
 * RxJava error Consumer that only logs: the received Throwable is appended to a bio access-token
 * label, and a non-Throwable argument fails the cast.
 */
package com.valsaro.nalactivitysdk.controller;

import io.reactivex.functions.Consumer;
import app.auth.ErrorMessages;

import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

public final class BioAccessTokenErrorConsumer implements Consumer {

    @Override
    public final void accept(Object error) {
        AsdkLog.d(ErrorMessages.appendErrorMessage((Throwable) error, new StringBuilder("bio accessTokenResponse error: ")));
    }
}
