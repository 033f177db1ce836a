/*
 * Takes a server action as a JSON string and, when it has a web_view_url key, passes it to the
 * view model's submitLogin with a user id, the auth-code flag and the OAuth parameters. The user
 * id is the typed username if there is one, otherwise a value from RunTimeVariables or RasPrefs. A
 * missing key or a parse failure is only logged.
 */
package com.valsaro.nalactivitysdk.view

import android.util.Log
import androidx.compose.runtime.MutableState
import app.auth.SilentLoginViewModel
import com.valsaro.commonssdk.models.RunTimeVariables
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import com.valsaro.ras.utils.RasPrefs
import org.json.JSONException
import org.json.JSONObject

class LoginOnWebAction(
	private val nalViewModel: SilentLoginViewModel,
	private val isAuthCode: Boolean,
	private val oauthParams: Map<String, String>,
	private val username: MutableState<String>
) : (String) -> Unit {
	override fun invoke(it: String) {
		try {
			// JSONObject throws JSONException on invalid JSON or on text that is not an object,
			// caught below; the raw string, not the parsed object, is what gets submitted.
			if (JSONObject(it).has("web_view_url")) {
				Log.i("WebAction ", it)
				val uId: String?
				// no username entered: fall back to the not-me user or the stored user id
				if (username.value.isNullOrEmpty()) {
					uId = if (RunTimeVariables.getInstance().isNotMeUser) {
						RunTimeVariables.getInstance().notMeUserId
					} else {
						RasPrefs.instance.readString("com.valsaro.userId", null)
					}
				} else {
					uId = username.value
				}
				nalViewModel.submitLogin(it, uId, isAuthCode, oauthParams)
			} else {
				AsdkLog.e("Missing web_view_url to perform web actions")
			}
		} catch (e: JSONException) {
			AsdkLog.e(e, "unexpectedly unable to parse server action JSON")
		}
	}
}
