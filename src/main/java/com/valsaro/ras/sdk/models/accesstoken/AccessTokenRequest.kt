/*
 * Holds the parameters of an access-token request in one immutable value. Most fields are optional
 * strings that default to null. The device-state flags and the platform label fill themselves in
 * when the caller leaves them out.
 */
package com.valsaro.ras.sdk.models.accesstoken

import android.os.Build
import com.valsaro.commonssdk.utils.AndroidDevice
import com.valsaro.commonssdk.utils.BasUtils
import com.valsaro.commonssdk.utils.DeviceUtils
import com.valsaro.ras.sdk.models.RasUserInfo

data class AccessTokenRequest(
    val access_type: String? = null,
    val approval_prompt: String? = null,
    val client_id: String,
    val device: AndroidDevice,
    val display: String? = null,
    val isDeviceBioCapable: String = BasUtils.isBioCapabale().toString(),
    val isDeviceBioEnrolled: String = BasUtils.isBioEnrolled().toString(),
    val isDeviceBioRegistered: String = RasUserInfo.isBioRegistered.toString(),
    val isPushNotificationsEnabled: String = DeviceUtils.isPushNotificationEnabled().toString(),
    val lang: String? = null,
    val login_hint: String? = null,
    val platform: String = "android " + Build.VERSION.RELEASE,
    val re_auth: String? = null,
    val redirect_uri: String? = null,
    val response_selection: String? = null,
    val response_type: String? = null,
    val scope: String? = null,
    val sso_session_id: String? = null,
    val state: String? = null,
    val trans_id: String,
    val password: String?,
    val user_id: String? = null,
    val keep_me_logged_in: Boolean?,
    val web_session: Boolean
)
