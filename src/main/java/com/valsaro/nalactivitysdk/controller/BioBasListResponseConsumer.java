/*
 * RxJava Consumer that only logs the BasListResponse it receives, through its string form; any
 * other type fails the cast.
 */
package com.valsaro.nalactivitysdk.controller;

import io.reactivex.functions.Consumer;
import com.valsaro.bassdk.models.BasListResponse;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

public final class BioBasListResponseConsumer implements Consumer {

    @Override
    public final void accept(Object response) {
        AsdkLog.d("bio basListResponse : " + ((BasListResponse) response));
    }
}
