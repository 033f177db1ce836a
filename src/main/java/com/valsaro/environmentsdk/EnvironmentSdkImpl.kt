/*
 * Resolves per-environment configuration strings from a bundled JSON asset and caches them in
 * EnvironmentPref under keys of the form "<suffix>_<environment>_<pathKey>". getEnvironmentConfig
 * first compares a stored version number with CONFIG_VERSION and reloads on a mismatch. It then
 * reads the key and, on a miss, loads that environment's section from the asset under a lock and
 * reads again. loadEnvironmentConfigurations copies each entry of Config.<environment> into
 * preferences as text and turns IO, JSON and null-pointer failures into SDK exceptions through
 * ExceptionHandler.
 */
package com.valsaro.environmentsdk

import androidx.annotation.Keep

import com.valsaro.environmentsdk.utils.EnvironmentPref
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.exception.system.SystemException
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider
import com.valsaro.exceptionhandlersdk.utils.AsdkLog

import org.json.JSONException
import org.json.JSONObject

import com.google.gson.Gson

import java.io.IOException

/**
 * Controller of all the public methods of Environment SDK.
 */
@Keep
object EnvironmentSdkImpl : EnvironmentSdkAgent {

    private const val CONFIG_VERSION = 1008
    internal const val PREFERENCE_SUFFIX = "ASDK_ENVIRONMENT"

    private const val ppdSites = "https://stg1.ent.pc."
    private const val prodSites = "https://eas3.msg."
    /**
     * Created on first use of this object, with the context that AsdkContextProvider returns at
     * that moment.
     */
    var envPrefs: EnvironmentPref = EnvironmentPref.getInstance(AsdkContextProvider.getContext())

    @Throws(ASDKException::class)
    override fun getEnvironmentConfig(environment: String, pathKey: String): String {
        // For example, environment "prod" and pathKey "baseUrl" give
        // "ASDK_ENVIRONMENT_prod_baseUrl".
        val sitePath = "${PREFERENCE_SUFFIX}_${environment}_$pathKey"

        val envVersion = envPrefs.readInt("${PREFERENCE_SUFFIX}_version")
        // A stored version other than CONFIG_VERSION, including a first run with nothing stored,
        // drops every environment's stored values and reloads the asset for this environment;
        // the others reload on their first read.
        if(envVersion != CONFIG_VERSION ){
            envPrefs.clear()
            loadEnvironmentConfigurations(environment)
            // The version is written only after a successful load, so if the load throws, the next
            // call clears and reloads again.
            envPrefs.writeInt("${PREFERENCE_SUFFIX}_version", CONFIG_VERSION)
        }

        // Holding the lock on this object keeps concurrent misses from loading and writing the
        // same environment at the same time.
        val config = synchronized(EnvironmentSdkImpl) {
            envPrefs.readString(sitePath) ?: run {
                loadEnvironmentConfigurations(environment)
                envPrefs.readString(sitePath)
            }
        }
        // If the key is still absent after loading, for example because pathKey is not in that
        // environment's section, the caller gets a NULL_VALUE SystemException naming the key.
        return config ?: throw SystemException.NullPointer(ExceptionCode.NULL_VALUE.errorCode, "Null value for $sitePath")
    }

    @Throws(ASDKException::class)
    fun loadEnvironmentConfigurations(environment: String, fileName: String = "environment.json") {

        try {
            // A missing asset throws an IOException, which is mapped below; if assets is null,
            // jsonString is null and nothing is written.
            val jsonString = AsdkContextProvider.getContext().assets?.open(fileName)?.bufferedReader()?.use { it.readText() }

            if (jsonString != null) {
                val json = JSONObject(jsonString)
                // getJSONObject throws JSONException when "Config" or the environment entry is
                // missing, and that becomes a PARSE system exception.
                val appChosen = json.getJSONObject("Config").getJSONObject(environment)

                val hashData: HashMap<String, Any?> = HashMap<String, Any?>(appChosen.keys().asSequence().associateWith { appChosen.opt(it) })

                for (entry in hashData.entries) {
                    val key = "${PREFERENCE_SUFFIX}_${environment}_${entry.key}"
                    AsdkLog.d("Writing key: $key")
                    // Values are stored as their text, e.g. the number 30 becomes "30" and a
                    // nested object becomes its JSON string.
                    envPrefs.writeString(key, entry.value.toString())
                }
            }
        } catch (ioException: IOException) {
            throw ExceptionHandler.getInstance().getIOException(ioException, ioException.message)
        } catch (jsonException: JSONException) {
            throw ExceptionHandler.getInstance().getSystemException(ExceptionCode.PARSE, jsonException.message)
        } catch (nullPointerException: NullPointerException) {
            throw ExceptionHandler.getInstance().getSystemException(ExceptionCode.NULL_VALUE, nullPointerException.message)
        }
    }
}
