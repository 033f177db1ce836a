/*
 * Provides one process-wide REMPrefs over the named preference store; the private constructor
 * leaves getInstance as the only way to get it.
 */
package com.valsaro.remmodule

import androidx.annotation.Keep
import com.valsaro.commonssdk.prefs.ASDKEnvPrefs

@Keep
internal class REMPrefs private constructor() :
    ASDKEnvPrefs(REM_PREFERENCES_NAME) {


    companion object {
        /**
         * Marked volatile so reads outside the lock see a fully constructed instance.
         */
        @Volatile
        private var remPrefs: REMPrefs? = null
        private const val REM_PREFERENCES_NAME = "com.valsaro.remmodule_ASDK_REM"
        const val KEY_BACKUP_REM_REPORT = "com.valsaro.remmodule_BACKUP_REM_REPORT"


        @Keep
        @JvmStatic
        fun getInstance(): REMPrefs {
            // The second null check inside the lock stops two racing threads from each creating an
            // instance.
            return remPrefs ?: synchronized(this) {
                remPrefs ?: REMPrefs().also { remPrefs = it }
            }
        }
    }
}
