/*
 * Holds the fields of a configuration request and serializes them to JSON under the snake_case
 * keys named in SerializedName; platform and OS version default from the running device.
 */
package com.valsaro.datsdk.config.model

import android.os.Build
import androidx.annotation.Keep
import json.JsonMapper
import com.google.gson.annotations.SerializedName

@Keep
data class ConfigRequest(
    @SerializedName("environment")
    val environment: String,
    @SerializedName("client_id")
    val clientId: String,
    @SerializedName("trans_id")
    val transId: String,

    @SerializedName("platform")
    val platform: String = "android",
    @SerializedName("os_version")
    val osVersion: String = Build.VERSION.RELEASE,

    @SerializedName("sdk_version")
    val sdkVersion: String
) {
    /**
     * Serializes this instance through a new JsonMapper built on each call.
     */
    fun toJson(): String = JsonMapper().toJson(this)
}
