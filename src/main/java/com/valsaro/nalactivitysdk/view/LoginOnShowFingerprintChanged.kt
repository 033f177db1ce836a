/*
 * Writes each received Boolean straight into the MutableState given at construction.
 */
package com.valsaro.nalactivitysdk.view

import androidx.compose.runtime.MutableState

class LoginOnShowFingerprintChanged(private val showUseFingerprint: MutableState<Boolean>) : (Boolean) -> Unit {
	override fun invoke(it: Boolean) {
		showUseFingerprint.value = it
	}
}
