package com.valsaro.ras.sdk.models.profile

import androidx.annotation.Keep
import com.valsaro.commonssdk.utils.JsonUtils

/**
 * Body of the V3 profile call; the SDK reads the user's first name from it.
 */
@Keep
data class ProfileV3Response(
    val firstName: String? = null,
    val lastName: String? = null,
    val email: String? = null
) {
    fun toJsonString(): String {
        return JsonUtils.gson.toJson(this)
    }
}
