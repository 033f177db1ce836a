/*
 * Holds the parameters of a logout request, mostly strings with defaults, and turns them into a
 * JSON string through the Gson instance shared in JsonUtils.
 */
package com.valsaro.ras.sdk.models.logout

import android.os.Build
import androidx.annotation.Keep
import androidx.compose.runtime.internal.StabilityInferred
import com.valsaro.commonssdk.utils.JsonUtils

@Keep
@StabilityInferred(0)
data class LogoutRequest(
    var access_type: String = "online",
    var approval_prompt: String = "auto",
    var client_id: String,
    var display: String = "app",

    var isDeviceBioCapable: String = "false",
    var isDeviceBioEnrolled: String = "false",
    var isDeviceBioRegistered: String = "false",
    var isPushNotificationsEnabled: String = "false",

    var lang: String = "en",
    var login_hint: String? = null,
    val platform: String = "android " + Build.VERSION.RELEASE,
    var re_auth: String = "auto",
    var redirect_uri: String = "https://localhost",
    var response_selection: String = "id_token.direct",
    var response_type: String = "code",
    var scope: String? = null,
    var state: String = "false",

    val trans_id: String,
    val sso_session_id: String?,
) {
    /**
     * Serializes the values held when called, so changes to the var properties after construction
     * show up; platform stays as built, e.g. "android 14".
     */
    fun toJsonString(): String {
        val gson = JsonUtils.gson
        return gson.toJson(this)
    }
}
