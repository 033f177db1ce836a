/*
 * Builds a config request body and serializes it to JSON with shared Gson.
 */
package com.valsaro.ras.sdk.models.config

import com.valsaro.commonssdk.utils.JsonUtils

data class ConfigRequest(
    val environment: String = PRODUCTION,

    val client_id: String,

    val trans_id: String,

    val platform: String = ANDROID,

    val os_version: String = ALL,

    val sdk_version: String = ALL
) {
    /**
     * Defaults cover production, Android and all OS and SDK versions, so callers need only
     * client_id and trans_id.
     */
    companion object {
        const val PRODUCTION: String = "PRODUCTION"
        const val ANDROID: String = "Android"
        const val ALL: String = "ALL"
    }

    fun toJsonString() = JsonUtils.gson.toJson(this)
}
