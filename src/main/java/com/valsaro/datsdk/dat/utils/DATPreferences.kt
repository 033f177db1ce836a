/*
 * Stores DAT tokens and some carrier-related strings in preferences scoped by an
 * "environment-clientId" prefix. saveJwt wraps a JWT in a SimpleDAT, serializes it with gson and
 * writes it under a key chosen by its DAT type. The getters read that JSON back, and when nothing
 * is there they look up the token under its older key in DATPrefs and re-save it here. getInstance
 * keeps one cached instance, which is replaced whenever the environment and client pair changes.
 */
package com.valsaro.datsdk.dat.utils

import androidx.annotation.Keep
import com.valsaro.commonssdk.prefs.ASDKEnvClientPrefs
import com.valsaro.commonssdk.utils.JsonUtils
import com.valsaro.datsdk.dat.model.DATType
import com.valsaro.datsdk.dat.model.JWT
import com.valsaro.datsdk.dat.model.SimpleDAT
import com.valsaro.datsdk.utils.DATPrefs

//Factory to provide singleton instance of this class
@Keep
class DATPreferences private constructor(private val prefix: String, prefsName: String) : ASDKEnvClientPrefs(prefix, prefsName) {

    /** Reads the DAT stored under the given key, falling back to migrating it from the old preferences. */
    private fun getDATByType(key: String): SimpleDAT? {
        var datObj: SimpleDAT? = null
        // A missing value skips parsing and goes straight to migration. A malformed value makes
        // gson throw, which is not caught here.
        val dat = readString(key)
        if (dat != null) {
            datObj = JsonUtils.gson
                .fromJson(dat, SimpleDAT::class.java)
        }
        if (datObj != null) {
            return datObj
        }

        // Reached only when nothing usable was stored under the new key.
        return migrateAndGetOldPrefs(key)
    }

    private fun migrateAndGetOldPrefs(key: String): SimpleDAT? {
        // Each new key maps to an older key. The L-DAT key has a different old name, the enriched
        // key keeps its name, and the AKA key is built from the prefix part before the first "-",
        // e.g. "prod" for prefix "prod-app1".
        return when (key) {
            PREFS_L_DAT_TOKEN -> {
                getOldPrefs("com.valsaro.datsdk_dat_token")
            }
            PREFS_ENRICHED_DAT_TOKEN -> {
                getOldPrefs(PREFS_ENRICHED_DAT_TOKEN)
            }
            PREFS_AKA_DAT_TOKEN -> {
                getOldPrefs(DATPrefs.getAKADatTokenKey(prefix.split("-").firstOrNull() ?: ""))
            }
            else -> {
                // Other keys have nothing to migrate.
                null
            }
        }
    }

    private fun getOldPrefs(oldKey: String): SimpleDAT? {
        val oldDat = DATPrefs.getInstance().readString(oldKey) ?: return null
        return try {
            // saveDAT writes the old token under the key for its own parsed type, which may differ
            // from the key asked for, and returns it. The old entry is not removed.
            saveDAT(oldDat)
        } catch (e: Exception) {
            // Old data that can't be parsed is ignored
            null
        }
    }

    /**
     * The carrier token, the carrier token info list and the server public key are raw strings
     * under fixed keys, with no parsing or migration.
     */
    internal fun saveCarrierToken(token: String): Boolean = writeString(PREFS_AKA_CARRIER_TOKEN, token)

    internal fun getCarrierToken(): String? = readString(PREFS_AKA_CARRIER_TOKEN)

    internal fun removeCarrierToken() {
        remove(PREFS_AKA_CARRIER_TOKEN)
    }

    internal fun saveCarrierTokenInfoList(tokenInfo: String): Boolean = writeString(PREFS_AKA_CARRIER_TOKEN_INFO_LIST, tokenInfo)

    internal fun getCarrierTokenInfoListString(): String? = readString(PREFS_AKA_CARRIER_TOKEN_INFO_LIST)

    internal fun removeCarrierTokenInfoList() {
        remove(PREFS_AKA_CARRIER_TOKEN_INFO_LIST)
    }

    internal fun saveServerPublicKey(token: String): Boolean = writeString(PREFS_SERVER_PUBLIC_KEY, token)

    internal fun getServerPublicKey(): String? = readString(PREFS_SERVER_PUBLIC_KEY)

    internal fun removeServerPublicKey() {
        remove(PREFS_SERVER_PUBLIC_KEY)
    }

    /**
     * Parses the token only to read its type; nothing is stored.
     */
    internal fun getDATType(datStr: String): DATType {
        return JWT.createJWT(datStr).getDatType()
    }

    /**
     * Any exception from JWT parsing propagates to the caller, which is what getOldPrefs catches.
     */
    fun saveDAT(datStr: String): SimpleDAT {
        return saveJwt(JWT.createJWT(datStr))
    }

    fun saveJwt(jwt: JWT): SimpleDAT {
        val gson = JsonUtils.gson
        val datObj = SimpleDAT(jwt.tokenStr, jwt.getDatType(), jwt.exp)

        // Types other than these three are returned but not written.
        when (jwt.getDatType()) {
            DATType.LDat -> writeString(PREFS_L_DAT_TOKEN, gson.toJson(datObj))
            DATType.EDat -> writeString(PREFS_ENRICHED_DAT_TOKEN, gson.toJson(datObj))
            DATType.AKADat -> writeString(PREFS_AKA_DAT_TOKEN, gson.toJson(datObj))
            else -> { }
        }

        return datObj
    }

    fun getAKADAT(): SimpleDAT? {
        return getDATByType(PREFS_AKA_DAT_TOKEN)
    }

    fun getLDAT(): SimpleDAT? {
        return getDATByType(PREFS_L_DAT_TOKEN)
    }

    fun getEDAT(): SimpleDAT? {
        return getDATByType(PREFS_ENRICHED_DAT_TOKEN)
    }

    /**
     * Clears the three DAT keys only; the carrier token, info list and server public key remain.
     */
    internal fun clearAllDats() {
        removeAKADAT()
        removeLDAT()
        removeEDAT()
    }

    internal fun removeAKADAT() {
        remove(PREFS_AKA_DAT_TOKEN)
    }
    internal fun removeLDAT() {
        remove(PREFS_L_DAT_TOKEN)
    }
    internal fun removeEDAT() {
        remove(PREFS_ENRICHED_DAT_TOKEN)
    }

    @Keep
    companion object {
        const val PREFS_L_DAT_TOKEN = "com.valsaro.datsdk_l_dat_token"
        private const val PREFS_ENRICHED_DAT_TOKEN = "com.valsaro.datsdk_EnrichedToken"
        private const val PREFS_SERVER_PUBLIC_KEY = "com.valsaro.datsdk_server_pub_key"
        private const val PREFS_AKA_CARRIER_TOKEN = "com.valsaro.datsdk_aka_carrier_token"
        private const val PREFS_AKA_CARRIER_TOKEN_INFO_LIST = "com.valsaro.datsdk_aka_carrier_token_info_list"
        private const val PREFS_AKA_DAT_TOKEN = "com.valsaro.datsdk_aka_dat_token"

        /**
         * For example, environment "prod" and client "app1" give the prefix "prod-app1".
         */
        private const val KEY_FORMAT = "%s-%s"
        const val DAT_PREFERENCES_NAME = "com.valsaro.datsdk.dat_ASDK_DAT_Prefs"

        const val PREFS_DH_DEVICE_PUBLIC_KEY = "com.valsaro.datsdk_device_pub_key_dh"
        const val PREFS_RSA_DEVICE_PUBLIC_KEY = "com.valsaro.datsdk_device_pub_key_rsa"

        @Volatile
        private var datPrefs: DATPreferences? = null

        @Keep
        fun getInstance(
            environment: String,
            clientId: String,
            prefsName: String = DAT_PREFERENCES_NAME
        ): DATPreferences {
            val prefsKey = String.format(KEY_FORMAT, environment, clientId)

            // This is double-checked locking: a fast path without the lock, then a re-check under
            // it. prefsName is not compared, so a call with the same pair but another prefsName
            // gets the cached instance.
            return datPrefs.takeIf { it != null && it.prefix == prefsKey } ?: synchronized(this) {
                datPrefs.takeIf { it != null && it.prefix == prefsKey } ?: DATPreferences(prefsKey, prefsName).also {
                    datPrefs = it
                }
            }
        }
    }
}
