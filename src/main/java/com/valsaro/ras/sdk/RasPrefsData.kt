/*
 * Holds the SDK's persisted auth state in one named preference store, reached through a lazily
 * created singleton that extends ASDKEnvPrefs. Static helpers read and remove entries through that
 * instance, so callers never construct it themselves. The access token is stored as a JSON string
 * and parsed back into an AccessToken, handed out only while not expired. invalidateSession clears
 * the session and credential entries while leaving user profile keys such as first name in place.
 */
package com.valsaro.ras.sdk

import androidx.annotation.Keep
import androidx.compose.runtime.internal.StabilityInferred
import com.valsaro.commonssdk.prefs.ASDKEnvPrefs
import com.valsaro.ras.sdk.models.AccessToken

@Keep
@StabilityInferred(parameters = 0)
class RasPrefsData private constructor(): ASDKEnvPrefs(RAS_PREFERENCES_NAME, true) {

    companion object {
        const val RAS_PREFERENCES_NAME = "com.valsaro.rassdk_ASDK_RAS"
        /**
         * Volatile so a thread that sees a non-null value from the unlocked first check also sees
         * a fully constructed instance.
         */
        @Volatile
        private var rasPrefs: RasPrefsData? = null
        const val ACCESS_TOKEN = "com.valsaro.rassdk.accesstoken"
        const val AUTH_CODE = "com.valsaro.rassdk.authcode"
        const val UUID = "com.valsaro.uuid"
        const val USER_ID = "com.valsaro.userId"
        const val FIRST_NAME = "com.valsaro.firstName"
        const val KEEP_ME_LOGIN = "com.valsaro.keep_me_login"
        const val ACCESS_TOKEN_USER_ID = "com.valsaro.access_token.userId"
        const val AUTH_CODE_USER_ID = "com.valsaro.auth_code.userId"
        const val IS_BAS_REGISTERED = "com.valsaro.rassdk.isbasregistered"
        const val IS_BIO_ENABLED = "com.valsaro.rassdk.isBasEnabled"
        const val SESSION_ID = "com.valsaro.rassdk_session_id"
        const val SESSION_TTL = "com.valsaro.rassdk_session_ttl"
        const val SERVER_PUBLIC_KEY = "identity.example/dat/v1/openid/certs"
        const val KEY_UUID = "access_token_uuid"
        const val KEY_CODE_UUID = "authcode_uuid"
        const val KEY_USER_ID = "ui_user_id"
        const val KEY_FIRST_NAME = "ui_first_name"
        const val KEY_IS_BIO_REGISTERED = "ui_is_bio_registered"
        const val ACR_VALUES = "acr_values"
        const val ACR_VALUE_LOA3E = "loa3e"
        const val IS_FALLBACK_LOGIN = "isFallbackLogin"
        const val IS_BIO_ALREADY_TRIGGERED = "isBioAlreadyTriggered"

        /**
         * Double-checked locking: the outer check avoids locking once created, and the inner check
         * stops two threads that both saw null from building two instances.
         */
        @JvmStatic
        fun getInstance(): RasPrefsData{
            if (rasPrefs == null){
                synchronized(this){
                    if (rasPrefs == null){
                        rasPrefs = RasPrefsData()
                    }
                }
            }
            // Safe to assert here because either the first check found an instance or the locked
            // block has just assigned one.
            return rasPrefs!!
        }

        fun hasFirstName(): Boolean {
            // Only whether a value exists is checked; its content is not examined.
            return getInstance().readString(FIRST_NAME, null) != null
        }

        /**
         * Returns null both when no token is stored and when the stored one has expired, so
         * callers cannot tell these apart; an expired token is left in storage.
         */
        suspend fun getValidAccessToken(): AccessToken?{
            val tokenJson = getInstance().readString(ACCESS_TOKEN)
            return if (tokenJson != null) {
                val tokenFromCache = AccessToken.fromJson(tokenJson)
                if (!tokenFromCache.isExpired()) tokenFromCache else null
            } else null
        }

        @JvmStatic
        fun invalidateSession(){
            getInstance().run{
                remove(SESSION_TTL)
                remove(SESSION_ID)
                remove(ACCESS_TOKEN)
                remove(AUTH_CODE)
            }
        }

    }
}
