/*
 * Holds an authorization-code request and serializes it to JSON through the shared Gson instance,
 * with each property name as its JSON key and most fields preset to string defaults.
 */
package com.valsaro.ras.sdk.models.authtoken

import android.os.Build

import androidx.annotation.Keep

import com.valsaro.commonssdk.utils.JsonUtils

@Keep
data class AuthCodeRequest(
	var access_type: String = "online",
	var approval_prompt: String = "auto",
	var client_id: String = "TMOApp",
	var display: String = "app",
	var isDeviceBioCapable: String = "false",
	var isDeviceBioEnrolled: String = "false",
	var isDeviceBioRegistered: String = "false",
	var isPushNotificationsEnabled: String = "false",
	var lang: String = "en",
	var login_hint: String? = null,
	val platform: String = "android ${Build.VERSION.RELEASE}",
	var re_auth: String = "auto",
	var redirect_uri: String = "https://localhost",
	var response_selection: String = "id_token.direct",
	var response_type: String = "code",
	var scope: String? = null,
	var state: String = "false",
	val trans_id: String,
	val password: String?,
	val user_id: String?,
	val sso_session_id: String?,
) {
	fun toJsonString(): String = JsonUtils.gson.toJson(this)
}
