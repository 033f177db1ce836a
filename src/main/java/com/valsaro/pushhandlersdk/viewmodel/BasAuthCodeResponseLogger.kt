/*
 * Logs each AuthCodeResponse at debug level through its string form and changes no view-model
 * state.
 */
package com.valsaro.pushhandlersdk.viewmodel

import com.valsaro.commonssdk.models.AuthCodeResponse
import com.valsaro.exceptionhandlersdk.utils.AsdkLog

internal object BasAuthCodeResponseLogger : Function1<AuthCodeResponse, Unit> {
    override fun invoke(response: AuthCodeResponse) {
        AsdkLog.d("BioPushAuthResponse $response")
    }
}
