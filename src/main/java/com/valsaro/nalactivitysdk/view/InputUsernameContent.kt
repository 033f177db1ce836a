/*
 * Keeps a username, an enabled flag and a change callback, passing the flag to InputUsername as
 * its enable argument.
 */
package com.valsaro.nalactivitysdk.view

import androidx.compose.runtime.Composable

class InputUsernameContent(
	private val username: String,
	private val isEnabled: Boolean,
	private val onValueChange: (String) -> Unit
) {
	@Composable
	operator fun invoke() {
		InputUsername(
			username = username,
			enable = isEnabled,
			onValueChange = onValueChange
		)
	}
}
