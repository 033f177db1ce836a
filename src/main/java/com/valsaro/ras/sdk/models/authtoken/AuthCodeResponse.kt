/*
 * Maps the authorization-code reply to and from JSON through the shared Gson instance; the private
 * fields have no setters in this class, so Gson sets them from matching JSON keys.
 */
package com.valsaro.ras.sdk.models.authtoken

import com.valsaro.commonssdk.models.UserInput
import com.valsaro.commonssdk.utils.JsonUtils
import com.valsaro.ras.sdk.models.RasResponse

data class AuthCodeResponse(
	val actions: List<Action>?,
	val session_number: String,
	val sso_session_id: String,
	val sso_session_ttl: String,
	val user_id: String,
	val web_view_url: String,
) : RasResponse() {
	var responseCode : Int? = null
	private var uuid: String? = null
	/**
	 * Falls back to user_id when no uuid was parsed.
	 */
	val UUID: String
		get() = uuid ?: user_id

	private var authCode : AuthCode? = null
	private var redirect_uri : String? = null

	private var userInput  : UserInput? = null
	private var code  : String? = null
	fun isActionsResponse() : Boolean {
		// False for both a null and an empty actions list.
		return this.actions?.isNotEmpty() == true
	}

	fun getUserId(isFirstTime: Boolean) : String? {
		return this.userInput?.getUserId(isFirstTime)
	}
	fun getAuthCode() = this.authCode
	fun getRedirect_uri() = this.redirect_uri
	fun getUserInput() = this.userInput
	fun getCode() = this.code

	fun toJsonString(): String = JsonUtils.gson.toJson(this)

	companion object {
		@JvmStatic
		fun fromJson(jsonString: String?): AuthCodeResponse = JsonUtils.gson.fromJson(jsonString, AuthCodeResponse::class.java)
	}
}
