package com.valsaro.ras.sdk.models.profile

import androidx.annotation.Keep
import com.valsaro.commonssdk.utils.JsonUtils

/**
 * Body of the V1 profile call: the user's IAM profile and the lines linked to the account.
 */
@Keep
data class ProfileV1Response(
    val iamProfile: IamProfile? = null,
    val associatedLines: List<AssociatedLine>? = null,
    val extendedLines: List<ExtendedLine>? = null
) {
    /**
     * The response as JSON, for callers that pass the profile on as a string.
     */
    fun toJsonString(): String {
        return JsonUtils.gson.toJson(this)
    }
}
