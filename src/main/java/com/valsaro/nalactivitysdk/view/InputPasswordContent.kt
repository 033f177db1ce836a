/*
 * Keeps a password and its change callback and hands both to InputPassword when invoked as a
 * composable.
 */
package com.valsaro.nalactivitysdk.view

import androidx.compose.runtime.Composable

class InputPasswordContent(
	private val password: String,
	private val onPasswordChange: (String) -> Unit
) {
	@Composable
	operator fun invoke() {
		InputPassword(
			password = password,
			onPasswordChange = onPasswordChange
		)
	}
}
