/*
 * Copies every Boolean it is handed into the held MutableState, true or false.
 */
package com.valsaro.nalactivitysdk.view

import androidx.compose.runtime.MutableState

class LoginOnShowKlmiChanged(private val showKlmi: MutableState<Boolean>) : (Boolean) -> Unit {
	override fun invoke(it: Boolean) {
		showKlmi.value = it
	}
}
