/*
 * Reports a verification code outcome; the defaults mean failure with no ASDKException attached.
 */
package com.valsaro.actions.domain.model

import androidx.annotation.Keep

import com.valsaro.exceptionhandlersdk.exception.ASDKException

@Keep
data class VerificationCodeResponse(
    val isSuccess: Boolean = false,
    val errorObject: ASDKException? = null
)
