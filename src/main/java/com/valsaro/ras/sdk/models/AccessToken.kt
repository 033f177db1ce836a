/*
 * Holds the fields of a token response, read from and written to JSON with the shared Gson
 * instance, and answers whether the SSO session or the first direct id token has expired. Both
 * expiry checks suspend while they collect the network-or-system time flow, take NTP time when it
 * is positive and otherwise fall back to TimeManagerRepo. Any missing or unusable input makes them
 * report expired.
 */
package com.valsaro.ras.sdk.models

import androidx.annotation.Keep
import com.valsaro.commonssdk.models.UserInfoDetails
import com.valsaro.commonssdk.models.UserInput
import com.valsaro.commonssdk.ntp.NetworkTime
import com.valsaro.commonssdk.ntp.TimeManagerRepo
import com.valsaro.commonssdk.utils.JsonUtils
import com.valsaro.commonssdk.utils.asdkStringToDate
import com.valsaro.pr.androidcommon.jwt.JwtDecoder
import java.util.Date
import com.google.gson.annotations.SerializedName

/**
 * AccessToken - An object containing token data.
 */
@Keep
data class AccessToken(
    val access_token: String? = null,
    val access_token_type: String? = null,
    val access_token_ttl: Float = 0F,
    val code: String? = null,
    //SSO
    val sso_session_id: String? = null,
    val sso_session_ttl: String? = null,
    val scope: String? = null,
    @SerializedName(value = "user_id", alternate = ["uuid"])
    val uuid: String? = null,
    val tmobileid: String? = null,
    val session_number: String? = null,
    val id_tokens: ArrayList<HashMap<String, String>> = arrayListOf(),
    val user_input: String? = null,
    val userInput: UserInput? = null,
    val userInfoDetails: UserInfoDetails? = null,
    val statusCode: String? = null,
    val redirect_uri: String? = null,
    val refresh_token: String? = null,
    var firstName:String? = null
) {

    /**
     * returns the direct id token of the first id token map, or null
     */
    fun getFirstAccessTokenId(): String? {
        // Only the first map in id_tokens is checked; tokens under the same key in later maps are
        // ignored.
        return if (id_tokens.isNotEmpty() && id_tokens[0].containsKey("id_token.direct")) {
            id_tokens[0]["id_token.direct"] as String
        } else {
            null
        }
    }

    /**
     * returns the first id token map
     */
    fun getIdTokens(): HashMap<String, String> {
        // Precondition: id_tokens must be non-empty, since an empty list throws
        // IndexOutOfBoundsException here.
        return id_tokens[0]
    }

    /**
     * returns the user id from the user input
     */
    fun getUserId(needApiBasedUUID: Boolean): String? {
        return userInput?.getUserId(needApiBasedUUID)
    }

    /**
     * returns true if sso session expired
     */
    suspend fun hasSsoSessionExpired(): Boolean {
        // A null or empty session id or ttl counts as expired, so callers never treat an
        // incomplete session as live.
        if (sso_session_id == null || sso_session_id.isEmpty()) {
            return true
        } else if (sso_session_ttl == null || sso_session_ttl.isEmpty()) {
            return true
        } else {
            // A ttl string that asdkStringToDate cannot parse yields null and the session is
            // treated as expired.
            val ssoExpAt = asdkStringToDate(sso_session_ttl)
            ssoExpAt ?: return true
            var formattedDate: Date? = null
            // Each emitted value overwrites formattedDate, so the last emission before collection
            // ends decides the result.
            NetworkTime.getInstance().getSystemOrNetworkTime().collect {
                formattedDate = if (it.timeFromLastNTPCall > 0) {
                    Date(it.timeFromLastNTPCall)
                } else {
                    Date(TimeManagerRepo.getCurrentTime())
                }
            }
            // If the flow emitted nothing, the date stays null and the result is true; a current
            // time equal to the expiry is still unexpired, because after is strict.
            return formattedDate?.after(ssoExpAt) ?: true
        }
    }
        /**
         * returns true if sso session not expired
         */
        suspend fun hasSsoSessionNotExpired(): Boolean {
            return hasSsoSessionExpired().not()
        }
        /**
         * returns true if jwt token expired; the network time is shifted ahead by ten minutes
         */
        suspend fun isExpired(): Boolean {
            if (id_tokens.isEmpty()) return true
            if (!id_tokens[0].containsKey("id_token.direct")) return true
            val accessToken = id_tokens[0]["id_token.direct"] as String
            val jwt = JwtDecoder.decode(accessToken)
            var now: Date? = null
            // The same time source as the SSO check, with the clock pushed forward so tokens count
            // as expired early.
            NetworkTime.getInstance().getSystemOrNetworkTime().collect {
                now = if (it.timeFromLastNTPCall > 0) {
                    // Example: the token expires at 12:05 and NTP time is 12:00, so the shifted
                    // time is 12:10, which is after 12:05, and the token counts as expired.
                    Date(it.timeFromLastNTPCall + TEN_MINUTES_IN_MS)
                } else {
                    Date(TimeManagerRepo.getCurrentTime())
                }
            }
            return now?.after(jwt.expiresAtDate) ?: true
        }

        /**
         * returns true if jwt token not expired
         */
        suspend fun isNotExpired(): Boolean {
            return isExpired().not()
        }
        /**
         * convert the object to json
         */
        fun toJsonString(): String {
            // Gson writes uuid under the key user_id.
            return JsonUtils.gson.toJson(this)
        }
        companion object {

            /**
             * 10 × 60 000 = 600 000 ms.
             */
            const val TEN_MINUTES_IN_MS: Int = 10 * (1000 * 60)

            /**
             * create access token object from  json object
             */
            @JvmStatic
            fun fromJson(jsonString: String?): AccessToken {
                // Gson reads uuid from either user_id or uuid in the input.
                return JsonUtils.gson.fromJson(jsonString, AccessToken::class.java)
            }
    }
}
