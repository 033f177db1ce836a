/*
 * Carries an auth code with its SSO session id, TTL, user id and session number, and can turn
 * itself into JSON.
 */
package com.valsaro.ras.sdk.models.authtoken

import com.valsaro.commonssdk.utils.JsonUtils

import com.google.gson.annotations.SerializedName

data class AuthCode(
    val code: String,
    val sso_session_id: String,
    val sso_session_ttl: String,
    @field:SerializedName(value = "user_id", alternate = ["uuid"])
    val user_id: String,
    val session_number: String
) {
    /**
     * Gson writes user_id under the key user_id; the alternate key uuid is used only when reading.
     */
    fun toJsonString(): String {
        return JsonUtils.gson.toJson(this)
    }
}
