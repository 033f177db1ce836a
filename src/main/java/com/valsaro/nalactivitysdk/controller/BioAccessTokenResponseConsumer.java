package com.valsaro.nalactivitysdk.controller;

import com.valsaro.commonssdk.models.AccessTokenResponse;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

/**
 * Only logs; the cast requires every item to be an AccessTokenResponse.
 */
public final class BioAccessTokenResponseConsumer implements rh.c_2 {

    @Override
    public final void accept(Object obj) {
        AsdkLog.d("bio accessTokenResponse : " + ((AccessTokenResponse) obj));
    }
}
