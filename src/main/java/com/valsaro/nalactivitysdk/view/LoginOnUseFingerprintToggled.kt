/*
 * Handles a toggle event: a true value turns the first state on and the second off, enables the
 * third and posts true to the view model's trustedDevice, while false changes nothing.
 */
package com.valsaro.nalactivitysdk.view

import androidx.compose.runtime.MutableState
import app.auth.SilentLoginViewModel
import com.valsaro.commonssdk.models.RunTimeVariables

class LoginOnUseFingerprintToggled(
	private val nalViewModel: SilentLoginViewModel,
	private val toggleCheckUseFingerPrint: MutableState<Boolean>,
	private val toggleCheckStayLogIn: MutableState<Boolean>,
	private val enableCheckUseFingerPrint: MutableState<Boolean>
) : (Boolean) -> Unit {
	override fun invoke(it: Boolean) {
		if (it) {
			toggleCheckUseFingerPrint.value = it
			toggleCheckStayLogIn.value = false
			// Reads back the value set on the line above, so isKeepMeLogin is always set to false
			// here.
			RunTimeVariables.getInstance()
				.isKeepMeLogin = toggleCheckStayLogIn.value
			enableCheckUseFingerPrint.value = true
			nalViewModel.trustedDevice.postValue(true)
		}
	}
}
