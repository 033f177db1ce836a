/*
 * Process-wide preference store, built on ASDKEnvPrefs under one preference name, that keeps DAT
 * tokens, device and server keys, SIM data and flags under fixed string keys. Callers get the
 * single instance through getInstance. Per-client AKA entries use keys built by the two format
 * helpers. clearAllDats reads the client id from RunTimeVariables to drop that client's AKA DAT
 * entry together with the plain and enriched DAT tokens. datChange is a LiveData of Status that
 * observers can watch; nothing in this class posts to it.
 */
package com.valsaro.datsdk.utils

import androidx.annotation.Keep
import androidx.lifecycle.MutableLiveData

import com.valsaro.commonssdk.models.RunTimeVariables
import com.valsaro.commonssdk.models.Status
import com.valsaro.commonssdk.prefs.ASDKEnvPrefs

/**
 * [SharedPreference] to store DAT token and associated components.
 */
@Keep
class DATPrefs private constructor() : ASDKEnvPrefs(DAT_PREFERENCES_NAME) {

    val datChange = MutableLiveData<Status>()

    fun clearAllDats() {
        // Only the AKA DAT entry for the client id current at call time is removed; entries kept
        // under other client ids, and the AKA token keys from getAKATokenKey, stay in place.
        remove(getAKADatTokenKey(RunTimeVariables.getInstance().clientId))
        remove(PREFS_ENRICHED_DAT_TOKEN)
        remove(PREFS_DAT_TOKEN)
    }

    companion object {
        /**
         * Preference name handed to the ASDKEnvPrefs constructor, so every key below lives in this
         * one store.
         */
        internal const val DAT_PREFERENCES_NAME = "com.valsaro.datsdk_ASDK_DAT"

        const val APPID = "com.valsaro.datsdk_appid"

        // Keys for configuration values
        const val APP_LANGUAGE = "com.valsaro.datsdk_applanguage"

        internal const val PREFS_DAT_USE_HARDCODED_MSISDN = "com.valsaro.datsdk_use_hardcoded_msisdn"

        private const val PREFS_AKA_DAT_TOKEN = "com.valsaro.datsdk_aka_dat_token"
        internal const val PREFS_DAT_TOKEN = "com.valsaro.datsdk_dat_token"

        private const val PREFS_AKA_TOKEN = "com.valsaro.datsdk_aka_token"

        internal const val PREFS_ENRICHED_DAT_TOKEN = "com.valsaro.datsdk_EnrichedToken"

        internal const val PREFS_MSISDN = "com.valsaro.datsdk_sim_msisdn"
        internal const val PREFS_DEVICE_ID = "com.valsaro.datsdk_device_id"

        internal const val PREFS_RSA_DEVICE_PUBLIC_KEY = "com.valsaro.datsdk_device_pub_key_rsa"

        internal const val PREFS_DH_DEVICE_PUBLIC_KEY = "com.valsaro.datsdk_device_pub_key_dh"

        internal const val PREFS_SERVER_PUBLIC_KEY = "com.valsaro.datsdk_server_pub_key"

        private const val AKA_KEY_FORMAT = "%s-%s"

        internal const val PREFS_AKA_TOKEN_INFO_LIST = "com.valsaro.datsdk_aka_token_info_list"

        internal const val PREFS_DAT_PK = "com.valsaro.datsdk_dat_pk"

        internal const val PREFS_SIM_STATE = "com.valsaro.datsdk_sim_state"

        internal const val PREFS_ENRICHED_TOKEN_WORKER_STARTED = "com.valsaro.datsdk_EnrichedToken.started"

        /**
         * Cached instance, filled once by getInstance and returned on every later call.
         */
        private var datPrefs: DATPrefs? = null

        internal const val PREFS_SET_NETWORK_DETAILS = "com.valsaro.datsdk_setNetworkDetails"

        internal const val FCMID = "com.valsaro.datsdk_fcmid"

        const val PREFERENCE_SUFFIX = "ASDK_FCM_HANDLER"


        @JvmStatic
        fun getInstance(): DATPrefs {
            // The first read skips the lock once the instance exists; the second check inside the
            // lock makes sure that threads racing on the first call create only one instance.
            return datPrefs ?: synchronized(this) {
                datPrefs ?: DATPrefs().also {
                    datPrefs = it
                }
            }
        }

        /**
         * Uses the same "%s-%s" layout as the DAT variant but with the AKA token prefix, e.g.
         * client "abc" gives "com.valsaro.datsdk_aka_token-abc".
         */
        @JvmStatic
        fun getAKATokenKey(clientId: String): String {
            return AKA_KEY_FORMAT.format(PREFS_AKA_TOKEN, clientId)
        }

        @JvmStatic
        fun getAKADatTokenKey(clientId: String): String {
            // Keys are "<prefix>-<clientId>", e.g. client "abc" gives
            // "com.valsaro.datsdk_aka_dat_token-abc", so each client id gets its own entry.
            return AKA_KEY_FORMAT.format(PREFS_AKA_DAT_TOKEN, clientId)
        }
    }
}
