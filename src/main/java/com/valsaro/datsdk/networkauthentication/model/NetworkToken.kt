package com.valsaro.datsdk.networkauthentication.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * This Data class will be used to build response as success case
 *
 * @param access_token the string value of "access_token"
 * @param access_token_type the string value of "access_token_type"
 * @param access_token_ttl the string value of "access_token_ttl"
 * @param code the string value of "code"
 * @param scope the string value of "scope"
 * @param user_id the string value of "user_id"
 * @param tmobileid the string value of "tmobileid"
 * @param id_tokens the sequence string list of "id_tokens"
 */
@Keep
data class NetworkToken constructor(
    @SerializedName("access_token")
    val access_token: String,
    @SerializedName("access_token_type")
    val access_token_type: String,
    @SerializedName("access_token_ttl")
    val access_token_ttl: String,
    @SerializedName("code")
    val code: String,
    @SerializedName("scope")
    val scope: String,
    @SerializedName("user_id")
    val user_id: String,
    @SerializedName("tmobileid")
    val tmobileid: String,
    @SerializedName("id_tokens")
    val id_tokens: List<Map<String, String>>
)
