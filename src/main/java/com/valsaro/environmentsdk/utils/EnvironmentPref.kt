/*
 * Single ASDKPrefs store for environment config, named after the app package plus "_asdk_env".
 * getInstance builds it with the first caller's context; later calls return that instance and
 * ignore their context argument.
 */
package com.valsaro.environmentsdk.utils

import android.content.Context

import androidx.annotation.Keep

import com.valsaro.commonssdk.prefs.ASDKPrefs

@Keep
class EnvironmentPref private constructor(context: Context) : ASDKPrefs(context.packageName+"_asdk_env") {

    companion object {
        const val PREF_ENV_NAME = "asdk_env"
        private var envPrefs: EnvironmentPref? = null

        @Keep
        @JvmStatic
        fun getInstance(context: Context): EnvironmentPref {
            return envPrefs ?: synchronized(this) {
                envPrefs ?: EnvironmentPref(context).also {
                    envPrefs = it
                }
            }
        }
    }
}
