/*
 * Result holder that defaults to unsuccessful, with no error message or exception attached.
 */
package com.valsaro.profilesdk.model

import androidx.annotation.Keep
import com.valsaro.exceptionhandlersdk.exception.ASDKException

@Keep
data class ProfileResponse(
    val isSuccess: Boolean = false,
    val errorMessage: String? = null,
    val errorObject: ASDKException? = null
)
