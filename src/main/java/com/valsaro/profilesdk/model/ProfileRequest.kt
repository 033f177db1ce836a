/*
 * Holds OAuth parameters, a replaceable token and an auth-code flag.
 */
package com.valsaro.profilesdk.model

import androidx.annotation.Keep

@Keep
data class ProfileRequest(
    val oauthParams: Map<String, String>,
    var token: String?,
    val isAuthCode: Boolean,

    )
