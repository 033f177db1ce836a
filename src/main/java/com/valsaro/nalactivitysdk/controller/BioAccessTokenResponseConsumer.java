/*
 * RxJava Consumer that only logs the AccessTokenResponse it receives, through its string form; a
 * value of any other type fails the cast.
 */
package com.valsaro.nalactivitysdk.controller;

import io.reactivex.functions.Consumer;
import com.valsaro.commonssdk.models.AccessTokenResponse;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

public final class BioAccessTokenResponseConsumer implements Consumer {

    @Override
    public final void accept(Object response) {
        AsdkLog.d("bio accessTokenResponse : " + ((AccessTokenResponse) response));
    }
}
