/*
 * RxJava Consumer that only logs the AuthCodeResponse it receives, through its string form; a
 * value of any other type fails the cast.
 */
package com.valsaro.nalactivitysdk.controller;

import io.reactivex.functions.Consumer;
import com.valsaro.commonssdk.models.AuthCodeResponse;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

public final class BioAuthCodeResponseConsumer implements Consumer {

    @Override
    public final void accept(Object response) {
        AsdkLog.d("bio authCodeResponse : " + ((AuthCodeResponse) response));
    }
}
