package com.valsaro.commonssdk.models

import androidx.annotation.Keep

/**
 * Request configuration for executing authentication and continuing an authentication flow
 */
@Keep
data class ASDKRequestConfig(
    val requesterClientId: String,
    val oauthParams: Map<String, String>,
    val channelFlow: String? = null,
    val idTokenKey: String = "id_token.direct"
)
