package com.valsaro.nalactivitysdk.controller;

import com.valsaro.bassdk.models.BasListResponse;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

/**
 * Only logs the bio list response; the cast assumes every emitted item is a BasListResponse, so
 * any other type throws ClassCastException.
 */
public final class BioBasListResponseConsumer implements rh.c_2 {

    @Override
    public final void accept(Object obj) {
        AsdkLog.d("bio basListResponse : " + ((BasListResponse) obj));
    }
}
