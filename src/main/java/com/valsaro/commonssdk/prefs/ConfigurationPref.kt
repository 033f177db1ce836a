package com.valsaro.commonssdk.prefs

import androidx.annotation.Keep

/**
 * The `ConfigurationPref` class provides a singleton implementation for managing configuration
 * settings using shared preferences.
 **/
@Keep
class ConfigurationPref private constructor() : ASDKEnvPrefs(PREF_CONFIG_NAME) {

    companion object {
        const val PREF_CONFIG_NAME: String = "asdk_configuration"

        /**
         * Written under the lock and read outside it as volatile, so the double-checked read
         * sees a fully constructed instance.
         */
        @Volatile
        private var confPrefs: ConfigurationPref? = null

        @JvmStatic
        @get:Keep
        val instance: ConfigurationPref
            get() {
                if (confPrefs == null) {
                    synchronized(this)
                    {
                        // The second null check stops two threads that both passed the outer check
                        // from creating two instances.
                        if (confPrefs == null) confPrefs = ConfigurationPref()
                    }
                }
                return confPrefs!!
            }
    }
}
