/*
 * Provides one lazily created, process-wide ASDKEnvPrefs instance bound to the forgot-password
 * preference name; double-checked locking keeps concurrent first calls from creating two.
 */
package com.valsaro.forgotpassword.utils

import com.valsaro.commonssdk.prefs.ASDKEnvPrefs

class ForgotPasswordPrefs : ASDKEnvPrefs(FORGOT_PW_PREFERENCES_NAME){

    companion object {
        const val FORGOT_PW_PREFERENCES_NAME = "com.valsaro.forgotPasswordSdk"
        private var instance: ForgotPasswordPrefs? = null
        const val CLEAR_CACHE = "clearcache"

        @JvmStatic
        fun getInstance(): ForgotPasswordPrefs {
            return instance ?: synchronized(this) {
                instance ?: ForgotPasswordPrefs().also { instance = it }
            }
        }
    }
}
