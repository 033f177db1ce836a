/*
 * Loads the SDK feature configuration once per process and copies it into the shared
 * RunTimeVariables singleton. On the first call it seeds a preferences entry, keyed by environment
 * and client id, from a bundled JSON asset when no entry exists or the stored bundle-version
 * marker differs from DEFAULT_CONFIG_VERSION. It then reads the stored string back and parses it.
 * Parsing reads boolean flags from "featureconfig" and its "remconfig" object, a few string and
 * number settings, and an optional carrier list. Optional "beta_code" gates are matched against
 * the transaction UUID, and the encrypted-prefs gate is reported only after loading has finished.
 */
package com.valsaro.commonssdk

import androidx.annotation.Keep

import com.valsaro.commonssdk.models.ConfigService
import com.valsaro.commonssdk.models.RunTimeVariables
import com.valsaro.commonssdk.prefs.ConfigurationPref
import com.valsaro.commonssdk.utils.matches
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider
import com.valsaro.exceptionhandlersdk.utils.AsdkLog

import java.util.ArrayList
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Keep
object ASDKConfiguration {

    /**
     * Used as the default when "dat_refresh_rate_in_hours" is absent from "featureconfig".
     */
    private const val DEFAULT_DAT_REFRESH_RATE = 4L
    /**
     * Used as the default when "bio_interrupt_interval" is absent from "featureconfig".
     */
    private const val DEFAULT_DAYS_BIO_BOTTOM_SHEET = 30L
    /**
     * Asset file name opened through the context's AssetManager to seed the preferences entry.
     */
    private const val CONFIG_DEFAULT_JSON = "default_feature_config.json"
    /**
     * Guards the whole of loadConfigurationFiles, so two concurrent callers cannot both seed and
     * parse.
     */
    private val loadConfigLock = Any()
    /**
     * Set to true after the first pass even if parsing failed, so every later call returns without
     * touching prefs or runtime variables.
     */
    private val configLoaded = AtomicBoolean(false)

    /**
     * Set only from the "encrypted_prefs_config" beta gate; it stays false when that block is
     * missing or cannot be evaluated.
     */
    private val useEncryptedPrefs = AtomicBoolean(false)

    /**
     * Prefix of the int entry recording which bundled version seeded a config, e.g.
     * "defaultConfigVersion_prod_abc".
     */
    private const val DEFAULT_CONFIG_VERSION_KEY = "defaultConfigVersion"

    // increment this value whenever a new configuration json file is bundled
    private const val DEFAULT_CONFIG_VERSION = 11

    /**
     * Only the first call in a process does any work. The stored JSON is then parsed into
     * RunTimeVariables, using the transId already held there.
     */
    fun loadConfigurationFiles(clientId: String, environmentName: String, datTransId: String) {
        // load configuration files for SDK
        synchronized(loadConfigLock) {
            // Checked again inside the lock, so a caller that waited on the lock sees the finished
            // load and skips it.
            if (!configLoaded.get()) {
                val context = AsdkContextProvider.getContext()
                val prefs = ConfigurationPref.instance

                // Example: environment "PROD" and client "Abc" give the key "prod_abc", lowercased
                // with the default locale.
                val key = "${environmentName.lowercase(Locale.getDefault())}_${clientId.lowercase(Locale.getDefault())}"
                val configAvailable = prefs.contains(key)
                // Returns -1 when no marker was ever written, which cannot equal the bundled
                // version, so a reseed is forced.
                val defaultConfigVersion = prefs.readInt("${DEFAULT_CONFIG_VERSION_KEY}_$key", -1)
                // A reseed overwrites any stored config for this key with the bundled file.
                // Raising DEFAULT_CONFIG_VERSION therefore replaces stored configs on the next
                // load.
                if (!configAvailable || defaultConfigVersion != DEFAULT_CONFIG_VERSION) {
                    try {
                        // A null context makes the chain yield null, so nothing is written. A
                        // missing asset throws, and the error is logged below.
                        context?.assets?.open(CONFIG_DEFAULT_JSON)
                            ?.bufferedReader()?.use { it.readText() }?.also { value ->
                            AsdkLog.d("Writing Configuration in Prefs key = $key value = $value")
                            prefs.writeString(key, value)
                            // The version marker is written only after the config string, inside
                            // the same block, so a failed read leaves the old marker in place.
                            prefs.writeInt("${DEFAULT_CONFIG_VERSION_KEY}_$key", DEFAULT_CONFIG_VERSION)
                        }
                    } catch (e: Exception) {
                        AsdkLog.e("Failed to load local default config", e)
                    }
                }
                // If nothing was ever stored, this is an empty string. JSONObject rejects it with
                // a JSONException, which is caught during parsing and leaves the runtime variables
                // unchanged.
                val storedConfig = prefs.readString(key, "").orEmpty()
                AsdkLog.v("Configuration for Client :%s", clientId)
                updateRunTimeVariables(storedConfig)

                // Marked loaded regardless of whether parsing succeeded.
                configLoaded.set(true)
            }
        }
    }


    /**
     * A value that is present but cannot be converted to a long throws JSONException. That aborts
     * the rest of updateRunTimeVariable.
     */
    private fun getLongFromJson(
        key: String,
        json: JSONObject,
        defaultValue: Long
    ): Long {
        return if (json.has(key))
            json.getLong(key)
        else
            defaultValue
    }

    private fun getStringValueFromJson(
        key: String,
        defaultValue: String,
        json: JSONObject
    ): String {
        return if (json.has(key)) json.getString(key) else defaultValue
    }

    /**
     * If an element cannot be read as a string, the carriers read before it are kept and the rest
     * are dropped.
     */
    private fun getAllowedCarriersList(array: JSONArray): List<String> {
        val allowedCarriers: MutableList<String> = ArrayList()
        try {
            val size: Int = array.length()
            for (i in 0 until size) {
                val allowedCarrier: String = array.getString(i)
                allowedCarriers.add(allowedCarrier)
            }
        } catch (e: JSONException) {
            AsdkLog.d("Could not get allowed carriers.")
        }
        return allowedCarriers
    }

    /**
     * Kotlin's toBoolean is true only for "true" in any case, so any other text reads as false. A
     * missing key defaults to true, except "enable_multi_carrier_token", which defaults to false.
     */
    private fun getValuesFromJson(
        key: String,
        json: JSONObject,
    ): Boolean {
        return if (json.has(key))
            json.getString(key).toBoolean()
        else
            (key != "enable_multi_carrier_token") // default to true except for the multi carrier token config
    }

    /**
     * Settings are applied in order, and a JSONException stops at that point. Settings already
     * applied stay, and later ones keep their previous values. A missing "featureconfig" or
     * "remconfig" throws before anything is set.
     */
    private fun updateRunTimeVariable(storedConfig: String, transId: String) {
        val runtimeVar: RunTimeVariables = RunTimeVariables.getInstance()
        try {
            val mainJson = JSONObject(storedConfig)
            val jsonObj = mainJson.getJSONObject("featureconfig")
            val remConfigJson = jsonObj.getJSONObject("remconfig")
            // "beta_code" is optional and sits at the top level, not inside "featureconfig".
            val betaCodeJson = if (mainJson.has("beta_code"))
                mainJson.getJSONObject("beta_code")
            else
                null
            // Null when the key is absent or not an array; the carrier list is then left as it
            // was.
            val allowedCarriers = jsonObj.optJSONArray("allowedCarriers")

            runtimeVar.setConfigServiceEnabled(
                ConfigService.BIO_FACE,
                getValuesFromJson("enable_face", jsonObj)
            )
            runtimeVar.setConfigServiceEnabled(
                ConfigService.BIO_FINGER_PRINT,
                getValuesFromJson("enable_fingerprint", jsonObj)
            )
            runtimeVar.setConfigServiceEnabled(
                ConfigService.SIGN_UP,
                getValuesFromJson("enable_signup", jsonObj)
            )
            runtimeVar.setConfigServiceEnabled(
                ConfigService.FALLBACK_LOGIN,
                getValuesFromJson("enable_fallback", jsonObj)
            )
            runtimeVar.setConfigServiceEnabled(
                ConfigService.FORGOT_PASSWORD,
                getValuesFromJson("enable_forgotpassword", jsonObj)
            )
            runtimeVar.setConfigServiceEnabled(
                ConfigService.NOT_ME,
                getValuesFromJson("enable_notme", jsonObj)
            )
            runtimeVar.setConfigServiceEnabled(
                ConfigService.STAY_LOGIN,
                getValuesFromJson("enable_stayloggedin", jsonObj)
            )
            runtimeVar.setConfigServiceEnabled(
                ConfigService.ENABLE_DAS_NETAUTH,
                getValuesFromJson("enable_das_netauth", jsonObj)
            )
            runtimeVar.setConfigServiceEnabled(
                ConfigService.UNAUTHENTICATED_PAYMENT,
                getValuesFromJson("enable_unauthorizedpayment", jsonObj)
            )
            runtimeVar.setConfigServiceEnabled(
                ConfigService.BIO,
                getValuesFromJson("enable_bio", jsonObj)
            )
            runtimeVar.setConfigServiceEnabled(
                ConfigService.WAIT_FOR_NETWORK_DAT,
                getValuesFromJson("wait_for_network_dat", jsonObj)
            )
            runtimeVar.setConfigServiceEnabled(
                ConfigService.USE_IP_FOR_NETAUTH,
                getValuesFromJson("use_ip_for_netauth", jsonObj)
            )
            // Defaults to "EAPAKA" when "netauth_priority" is absent.
            runtimeVar.netAuthPriority = getStringValueFromJson("netauth_priority", "EAPAKA", jsonObj)
            runtimeVar.ssoCodeUrl = getStringValueFromJson("sso_code_url", "", jsonObj)
            runtimeVar.setConfigServiceEnabled(
                ConfigService.MULTI_CARRIER_TOKEN,
                getValuesFromJson("enable_multi_carrier_token", jsonObj)
            )
            runtimeVar.setConfigServiceEnabled(
                ConfigService.ALWAYS_SEND_PUSH,
                getValuesFromJson("always_send_push", jsonObj)
            )
            runtimeVar.setConfigServiceEnabled(
                ConfigService.ENABLE_PUSH_UPDATE,
                getValuesFromJson("enable_push_update", jsonObj)
            )
            runtimeVar.setConfigServiceEnabled(
                ConfigService.ENABLE_REM_NSEEMAIL,
                getValuesFromJson("enable_nseemail", remConfigJson)
            )
            runtimeVar.setConfigServiceEnabled(
                ConfigService.ENABLE_REM_ACCESSTOKEN,
                getValuesFromJson("enable_accesstoken", remConfigJson)
            )
            runtimeVar.setConfigServiceEnabled(
                ConfigService.ENABLE_REM_BIOPUSH,
                getValuesFromJson("enable_biopush", remConfigJson)
            )
            runtimeVar.setConfigServiceEnabled(
                ConfigService.ENABLE_REM_FIRSTNAME,
                getValuesFromJson("enable_firstname", remConfigJson)
            )
            runtimeVar.setConfigServiceEnabled(
                ConfigService.ENABLE_REM_USERPROFILE,
                getValuesFromJson("enable_userprofile", remConfigJson)
            )
            runtimeVar.setConfigServiceEnabled(
                ConfigService.ENABLE_REM_AUTHCODE,
                getValuesFromJson("enable_authcode", remConfigJson)
            )
            runtimeVar.setConfigServiceEnabled(
                ConfigService.ENABLE_REM_SETBIOENABLED,
                getValuesFromJson("enable_setbioenabled", remConfigJson)
            )
            runtimeVar.setConfigServiceEnabled(
                ConfigService.ENABLE_REM_DATTAKEN,
                getValuesFromJson("enable_dattoken", remConfigJson)
            )
            runtimeVar.setConfigServiceEnabled(
                ConfigService.ENABLE_REM_CONFIGSERVICE,
                getValuesFromJson("enable_configservice", remConfigJson)
            )
            runtimeVar.setConfigServiceEnabled(
                ConfigService.ENABLE_REM_LOGOUT,
                getValuesFromJson("enable_logout", remConfigJson)
            )
            runtimeVar.setConfigServiceEnabled(
                ConfigService.ENABLE_REM_DATCERTIFICATE,
                getValuesFromJson("enable_datcertificate", remConfigJson)
            )
            runtimeVar.setConfigServiceEnabled(
                ConfigService.ENABLE_REM_UPDATE_PROFILE,
                getValuesFromJson("enable_updateprofile", remConfigJson)
            )

            // If "beta_code" exists but lacks "enable_ras_config", getJSONObject throws. The
            // remaining settings below are then skipped.
            val rasBetaCode = betaCodeJson?.getJSONObject("enable_ras_config")
            if (rasBetaCode != null) {
                runtimeVar.useRasRefactoredCode.set(isFunctionalityAvailable(rasBetaCode, transId))
            }

            // Like the RAS gate, this throws when "beta_code" exists without this key, which skips
            // everything after it.
            val prefsBetaConfig = betaCodeJson?.getJSONObject("encrypted_prefs_config")
            if (prefsBetaConfig != null) {
                this.useEncryptedPrefs.set(isFunctionalityAvailable(prefsBetaConfig, transId))
            }

            // Defaults to 86400 when "popTokenTTL" is absent.
            runtimeVar.popTokenTTL = getLongFromJson("popTokenTTL", jsonObj,
                86400L
            )

            runtimeVar?.let {
                it.defaultNotificationType = getStringValueFromJson(
                    "notification_type",
                    "1FA",
                    jsonObj
                )

                it.setConfigServiceEnabled(
                    ConfigService.SKIP_VERIFY_BIO_PUSH,
                    getValuesFromJson("skipVerifyBioPush", jsonObj)
                )
            }

            // Defaults to DEFAULT_DAT_REFRESH_RATE (4) when the key is absent.
            runtimeVar.datRefreshRate = getLongFromJson("dat_refresh_rate_in_hours", jsonObj,
                DEFAULT_DAT_REFRESH_RATE
            )


            runtimeVar.donotShowBioInterruptScreen =
                getLongFromJson("bio_interrupt_interval", jsonObj, DEFAULT_DAYS_BIO_BOTTOM_SHEET)

            // When "allowedCarriers" is absent, the runtime list keeps whatever it held before.
            if (allowedCarriers != null) {
                val carrierList = getAllowedCarriersList(allowedCarriers)
                runtimeVar.allowedCarriers = carrierList
            }
        } catch (e: JSONException) {
            AsdkLog.e(e)
        }
    }

    /**
     * True only when "enabled" is true and the transId, parsed as a UUID, matches "filter" through
     * the matches extension. A missing key, a malformed UUID such as an empty transId, or any
     * other exception yields false.
     */
    private fun isFunctionalityAvailable(json: JSONObject, transId: String): Boolean {
        return try {
            var found = false

            if (json.getBoolean("enabled")) {
                val filter = json.getString("filter")
                found = UUID.fromString(transId).matches(filter)
            }

            found
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Beta gates are evaluated against the transId currently held by RunTimeVariables, so it must
     * be set before this runs for those gates to pass.
     */
    fun updateRunTimeVariables(storedConfig: String) {
        val transId = RunTimeVariables.getInstance().transId
        updateRunTimeVariable(storedConfig, transId)
    }

    /**
     * Reports false until a load has completed, whatever the stored flag holds.
     */
    fun useEncryptedPrefs() = if(configLoaded.get()) useEncryptedPrefs.get() else false

    fun configLoaded() = configLoaded.get()
}
