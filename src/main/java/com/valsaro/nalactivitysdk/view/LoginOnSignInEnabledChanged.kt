/*
 * Sets the held state only when given true, so this callback can enable it but never disable it.
 */
package com.valsaro.nalactivitysdk.view

import androidx.compose.runtime.MutableState

class LoginOnSignInEnabledChanged(private val isSignInButtonEnabled: MutableState<Boolean>) : (Boolean) -> Unit {
	override fun invoke(it: Boolean) {
		if (it) {
			isSignInButtonEnabled.value = it
		}
	}
}
