package com.valsaro.ras.sdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request block describing the calling app in an SSO auth-code request (the same fields the DAT
 * SDK sends in its own App block).
 */
@Serializable
data class App(
    @SerialName("push_token") val pushToken: String? = null,
    @SerialName("sdk_version") val sdkVersion: String? = null,
    @SerialName("sdk_name") val sdkName: String? = null,
    @SerialName("app_pkg_id") val appPkgId: String? = null,
    @SerialName("app_version") val appVersion: String? = null,
    @SerialName("cnf") val cnf: String? = null,
    @SerialName("lang") val lang: String? = null
)
