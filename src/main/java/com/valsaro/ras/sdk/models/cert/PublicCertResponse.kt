/*
 * Wraps a list of keys and converts it to and from JSON through the shared Gson instance.
 */
package com.valsaro.ras.sdk.models.cert

import com.valsaro.commonssdk.utils.JsonUtils

data class PublicCertResponse(
    val keys: List<Key>
) {

    fun toJsonString(): String =  JsonUtils.gson.toJson(this)
    companion object{
        // Lets Java callers write PublicCertResponse.fromJson directly.
        @JvmStatic
        fun fromJson(result:String): PublicCertResponse = JsonUtils.gson.fromJson(result, PublicCertResponse::class.java)
    }
}
