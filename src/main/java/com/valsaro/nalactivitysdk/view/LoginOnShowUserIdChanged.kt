/*
 * Stores each received Boolean in the held MutableState, overwriting the previous value.
 */
package com.valsaro.nalactivitysdk.view

import androidx.compose.runtime.MutableState

class LoginOnShowUserIdChanged(private val showUserId: MutableState<Boolean>) : (Boolean) -> Unit {
	override fun invoke(it: Boolean) {
		showUserId.value = it
	}
}
