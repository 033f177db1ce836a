/*
 * Models a sign-in token payload that Gson maps from JSON keys and Parcelize carries between
 * Android components. JSON parsing goes through a shared JsonUtils instance held in the companion,
 * while toJsonString writes through the static JsonUtils.gson. Pending notifications are attached
 * after construction through a setter.
 */
package com.valsaro.commonssdk.models

import android.os.Parcelable

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

import com.valsaro.commonssdk.utils.JsonUtils

import kotlinx.parcelize.Parcelize

/**
 * Only primary-constructor properties go into the parcel, so values set on body properties after
 * construction are lost when the object crosses a Bundle or Intent.
 */
@Parcelize
@Keep
data class AccessToken (
    @SerializedName("access_token") val token: String? = null,
    @SerializedName("access_token_type") val tokenType: String? = null,
    @SerializedName("access_token_ttl") val tokenTtl: Float = 0.0f,
    @SerializedName("code") val code: String? = null,
    @SerializedName("sso_session_id") val ssoSessionId: String? = null,
    @SerializedName("sso_session_ttl") val ssoSessionTtl: String? = null,
    @SerializedName("scope") val scope: String? = null,
    @SerializedName(value = "user_id",alternate = ["uuid"]) val uuid: String? = null,
    @SerializedName("tmobileid") val tmobileId: String? = null,
    @SerializedName("session_number") val sessionNumber: String? = null,
    /**
     * @data: this list is used to store all the tokens.
     */
    @SerializedName(value = "id_tokens") val accessIdTokens: ArrayList<HashMap<String, String>>,
    @SerializedName(value = "user_input")val user_input: String? = null,
    @SerializedName(value = "userInput")val userInput: UserInput? = null,
    @SerializedName(value = "userInfoDetails")val userInfoDetails: UserInfoDetails? = null,
    @SerializedName(value = "statusCode")val statusCode: String? = null,
    @SerializedName(value = "redirect_uri")val redirectUri: String? = null,
    @SerializedName(value = "refresh_token")val refresh_token: String? =null,
    @SerializedName(value = "firstName") var firstName: String? = null,
    @SerializedName(value = "refreshToken") val refreshToken: String? = null
) : Parcelable {

    /**
     * @data: holds the pending notification details; not written to the parcel.
     */
    var pendingNotificationResponseList: Array<PendingNotificationResponse>? = null

    /**
     * Returns the first map in accessIdTokens; an empty list makes this throw
     * IndexOutOfBoundsException, so callers need a response that carried at least one id token.
     */
    val idTokens: HashMap<String, String>
        get() = accessIdTokens[0]

    fun setPendingPushNotifications(pendingNotifications: Array<PendingNotificationResponse>?) {
        pendingNotificationResponseList = pendingNotifications
    }

    companion object {
        /**
         * One JsonUtils is created with the companion and reused by every fromJson call.
         */
        private val JSON_UTILS = JsonUtils()

        @JvmStatic
        fun fromJson(jsonString: String): AccessToken {
            return JSON_UTILS.fromAccessTokenJson(jsonString)
        }
    }


    fun toJsonString(): String {
        // Gson also writes non-transient body fields, so pendingNotificationResponseList appears
        // in the output when set, even though the parcel drops it.
        return JsonUtils.gson.toJson(this)
    }
}
