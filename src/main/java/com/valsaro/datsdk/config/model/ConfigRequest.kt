package com.valsaro.datsdk.config.model

import android.os.Build
import androidx.annotation.Keep
import json.JsonMapper
import jsonannotations.JsonField

/**
 * Serialized with JsonMapper using the JsonField names; platform and osVersion default to
 * "android" and the running OS release.
 */
@Keep
data class ConfigRequest(
    @JsonField("environment")
    val environment: String,
    @JsonField("client_id")
    val clientId: String,
    @JsonField("trans_id")
    val transId: String,

    @JsonField("platform")
    val platform: String = "android",
    @JsonField("os_version")
    val osVersion: String = Build.VERSION.RELEASE,

    @JsonField("sdk_version")
    val sdkVersion: String
) {
    fun toJson(): String = JsonMapper().toJson(this)
}
