/*
 * Gives the process one shared preferences store named PopSigningPreferences, plus the key names
 * used with it; the private constructor leaves instance as the way to get it.
 */
package com.valsaro.popsigning

import androidx.annotation.Keep
import com.valsaro.commonssdk.prefs.ASDKPrefs

@Keep
class PopSigningPrefs private constructor() : ASDKPrefs(PS_PREFS_NAME) {
    companion object {
        @Keep
        const val PS_PREFS_NAME = "PopSigningPreferences"
        @Keep
        const val PUSH_TYPE_KEY = "push_type"
        @Keep
        const val CLIENT_ID_KEY = "client.id"
        @Keep
        const val TRANS_ID_KEY = "transaction.id"
        @Volatile
        var psPrefs: PopSigningPrefs? = null

        @get:JvmStatic
        @get:Keep
        val instance: PopSigningPrefs
            get() {
                // Double-checked locking: the second check inside synchronized stops two threads
                // that both saw null from each building a store.
                if (psPrefs == null) {
                    synchronized(this) {
                        if (psPrefs == null) {
                            psPrefs = PopSigningPrefs()
                        }
                    }
                }
                return psPrefs!!
            }
    }
}
