package com.valsaro.commonssdk.models

import android.os.Parcelable

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

import com.valsaro.commonssdk.utils.JsonUtils

import kotlinx.parcelize.Parcelize

/**
 * The authorization code the identity server returns with its session details; JsonUtils.fromAuthJson
 * builds it ("user_id" falling back to "uuid"). userInput is the parsed "user_input", userInputString
 * the raw text when it came as a plain string.
 */
@Parcelize
@Keep
data class AuthCode(
    @SerializedName("code") val code: String? = null,
    @SerializedName("sso_session_id") val ssoSessionId: String? = null,
    @SerializedName("sso_session_ttl") val ssoSessionTtl: String? = null,
    @SerializedName(value = "user_id", alternate = ["uuid"]) val uuid: String? = null,
    @SerializedName("session_number") val sessionNumber: String? = null,
    @SerializedName("statusCode") val statusCode: String? = null,
    @SerializedName("redirect_uri") val redirectUri: String? = null,
    @SerializedName("refresh_token") val refreshToken: String? = null,
    @SerializedName("userInput") val userInput: UserInput? = null,
    @SerializedName("user_input") val userInputString: String? = null
) : Parcelable {
    companion object {
        /** Reads a stored auth code (JSON) the way JsonUtils.fromAuthJson maps it. */
        @JvmStatic
        fun fromJson(jsonString: String): AuthCode? = JsonUtils().fromAuthJson(jsonString)
    }
}
