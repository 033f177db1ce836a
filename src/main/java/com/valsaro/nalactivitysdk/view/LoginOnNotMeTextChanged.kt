/*
 * Callback that stores each received LinkState in the held Compose state, so readers of that state
 * recompose.
 */
package com.valsaro.nalactivitysdk.view

import androidx.compose.runtime.MutableState
import app.auth.LinkState

class LoginOnNotMeTextChanged(private val notMeText: MutableState<LinkState>) : (LinkState) -> Unit {
	override fun invoke(it: LinkState) {
		notMeText.value = it
	}
}
