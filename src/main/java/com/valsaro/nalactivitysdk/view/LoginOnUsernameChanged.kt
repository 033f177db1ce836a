/*
 * Stores a non-empty username, sets the held enabled flag to false and posts an empty userIdText
 * to the view model.
 */
package com.valsaro.nalactivitysdk.view

import androidx.compose.runtime.MutableState
import app.auth.SilentLoginViewModel

class LoginOnUsernameChanged(
	private val nalViewModel: SilentLoginViewModel,
	private val username: MutableState<String>,
	private val isUsernameEnabled: MutableState<Boolean>
) : (String) -> Unit {
	override fun invoke(it: String) {
		// Empty input is ignored and leaves every state unchanged.
		if (it != "") {
			username.value = it
			isUsernameEnabled.value = false
			nalViewModel.userIdText.postValue("")
		}
	}
}
