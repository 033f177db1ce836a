/*
 * Wraps one named preferences store that holds the RAS session: the serialized access token, the
 * session JWT, the session id and TTL, the user id and various flags, all keyed by the companion's
 * constants. Callers reach it through the lazily created instance. The writer method stores token
 * and session details together, while the companion helpers either clear them or take a user id
 * from a token or auth-code response before writing it.
 */
package com.valsaro.ras.utils

import androidx.annotation.Keep
import com.valsaro.commonssdk.prefs.ASDKEnvPrefs
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider
import com.valsaro.ras.sdk.models.AccessToken
import com.valsaro.ras.sdk.models.authtoken.AuthCodeResponse

@Keep
class RasPrefs
private constructor() :
    ASDKEnvPrefs(RAS_PREFERENCES_NAME, true) {

    fun bioEnabled(): Boolean {
        return readBoolean(IS_BIO_ENABLED)
    }


    // Reads the stored token JSON and parses it. A missing key gives null, and any exception from
    // parsing is caught, so a corrupt entry also yields null instead of failing the caller.
    fun getAccessToken(): AccessToken? = instance.readString(ACCESS_TOKEN)?.let {
        try {
            AccessToken.fromJson(it)
        } catch (e: java.lang.Exception) {
            null
        }
    }

    // Returns the stored TTL string exactly as it was read, or null when none was written. The
    // remaining-expiration helper is called only when a value exists.
    fun getSsoSessionTTL(): String? {
        val ssoSessionTTLRemaining =
            instance.readString(SESSION_TTL, null)

        ssoSessionTTLRemaining?.let {
            Utility.sessionExpirationRemaining(AsdkContextProvider.context, it)
        }

        return ssoSessionTTLRemaining
    }

    fun writeAccessTokenAndSessionDetails(accessToken: AccessToken, sessionJwtString: String) {
        instance.writeString(ACCESS_TOKEN, accessToken.toJsonString())
        instance.writeString(SESSION_JWT, sessionJwtString)
        // Session id and TTL are written only when the token carries them, so a token without them
        // leaves any earlier stored values in place.
        accessToken.sso_session_id?.let {
            instance.writeString(SESSION_ID, it)
        }

        accessToken.sso_session_ttl?.let {
            instance.writeString(SESSION_TTL, it)
        }
    }

    companion object {
        const val IS_BIO_ENABLED = "com.valsaro.rassdk.isBasEnabled"
        const val IS_BIO_ALREADY_TRIGGERED = "isBioAlreadyTriggered"
        const val USER_ID = "com.valsaro.userId"
        const val FIRST_NAME = "com.valsaro.firstName"
        const val RAS_PREFERENCES_NAME = "com.valsaro.rassdk_ASDK_RAS"
        const val AUTH_CODE = "com.valsaro.rassdk.authcode"
        const val ACCESS_TOKEN = "com.valsaro.rassdk.accesstoken"
        const val IS_BAS_REGISTERED = "com.valsaro.rassdk.isbasregistered"
        const val NOK_NOK_DEVICE_ID = "com.valsaro.rassdk.noknokdeviceid"
        const val SESSION_JWT = "com.valsaro.rassdk.session_jwt"
        const val BIO_MAYBE_LATER = "com.valsaro.bioMaybeLater_timestamp"
        const val SESSION_ID = "com.valsaro.rassdk_session_id"
        const val SESSION_TTL = "com.valsaro.rassdk_session_ttl"
        const val KEEP_ME_LOGIN = "com.valsaro.keep_me_login"
        const val ACR_VALUES: String = "acr_values"
        const val ACR_VALUE_LOA3E: String = "loa3e"
        const val UUID: String = "com.valsaro.uuid"
        const val KEY_USER_ID = "ui_user_id"
        const val KEY_FIRST_NAME = "ui_first_name"
        const val KEY_IS_BIO_REGISTERED = "ui_is_bio_registered"
        const val KEY_UUID = "access_token_uuid"
        const val KEY_CODE_UUID = "authcode_uuid"
        const val IS_FALLBACK_LOGIN = "isFallbackLogin"

        private var rasPrefs: RasPrefs? = null

        @JvmStatic
        val instance: RasPrefs
            get() = rasPrefs ?: synchronized(this) {
                rasPrefs ?: RasPrefs().also { rasPrefs = it }
            }

        /**
         * Util function to clear the stored access token
         */
        @JvmStatic
        fun clearAccessToken() {
            instance.remove(ACCESS_TOKEN)
        }


        @JvmStatic
        fun sessionHasBeenInvalidated() {
            // Removes the TTL, session id, access token and auth code. The session JWT, user id
            // and flags stay as they are.
            with(instance) {
                remove(SESSION_TTL)
                remove(SESSION_ID)
                remove(ACCESS_TOKEN)
                remove(AUTH_CODE)
            }
        }

        /**
         * If the token yields a user id, it is written only when isUserInput is true. If it yields
         * null, the raw user_input is stored instead, as long as it is non-empty. For example, a
         * non-null getUserId(false) writes nothing.
         */
        fun storeUserId(token: AccessToken, isUserInput: Boolean) {
            val userId =
                token.getUserId(isUserInput)

            if (userId != null) {
                if (isUserInput == true) {
                    instance.writeString(USER_ID, userId)
                }
            } else {
                if (!token.user_input.isNullOrEmpty()) {
                    instance.writeString(USER_ID, token.user_input)
                }
            }
        }

        /**
         * Follows the same rule as the token overload, but when getUserId returns null the
         * fallback is the response's user_id field.
         */
        fun storeUserId(authCode: AuthCodeResponse, isUserInput: Boolean) {
            val userId =
                authCode.getUserId(isUserInput)

            if (userId != null) {
                if (isUserInput == true) {
                    instance.writeString(USER_ID, userId)
                }
            } else {
                if (!authCode.user_id.isNullOrEmpty()) {
                    instance.writeString(USER_ID, authCode.user_id)
                }
            }
        }


    }
}
