/*
 * A process-wide singleton holds the signed-in user's state. Most fields live only in memory and
 * reset when the process restarts. firstName, isBioEnabled and isBioRegistered have no fields of
 * their own and go to RasPrefsData on every read and write, so they outlive the process.
 */
package com.valsaro.ras.sdk.models

import com.valsaro.commonssdk.utils.JsonUtils
import com.valsaro.ras.sdk.RasPrefsData

object RasUserInfo {

    var isLogoutFlag = false
    var isNeedsBioChangedEmail = false
    var isKeepMeLoggedIn = false
    var isPrimaryUser = false
    var isBioUpdateEmail = false

    var userId: String? = null
    var msisdn: String? = null
    var firstName: String?
        get() = RasPrefsData.getInstance().readString("com.valsaro.firstName", null)
        set(firstName) {
            // A null clears the stored key rather than writing a null, so the getter falls back to
            // its null default.
            if (firstName != null) {
                RasPrefsData.getInstance().writeString("com.valsaro.firstName", firstName)
            } else {
                RasPrefsData.getInstance().remove("com.valsaro.firstName")
            }
        }

    var email: String? = null
    var isBioEnabled: Boolean
        get() = RasPrefsData.getInstance().readBoolean("com.valsaro.rassdk.isBasEnabled", false)
        set(enabled) {
            RasPrefsData.getInstance().writeBoolean("com.valsaro.rassdk.isBasEnabled", enabled)
        }

    var isBioRegistered: Boolean
        get() = RasPrefsData.getInstance().readBoolean("com.valsaro.rassdk.isbasregistered", false)
        set(enabled) {
            RasPrefsData.getInstance().writeBoolean("com.valsaro.rassdk.isbasregistered", enabled)
        }

    var clientId: String? = null
    var transId: String? = null
    var displayType: String? = null

    /**
     * Gson reflects on fields, so the three stored-preference properties have no backing field and
     * are left out of this JSON.
     */
    fun toJsonString(): String {
        return JsonUtils.gson.toJson(this)
    }

}
