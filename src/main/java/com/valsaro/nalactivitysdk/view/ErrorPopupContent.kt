/*
 * Stores ErrorPopup's two arguments so the popup can be invoked later as a composable.
 */
package com.valsaro.nalactivitysdk.view

import androidx.compose.runtime.Composable

class ErrorPopupContent(private val errorMessage: String, private val showError: Boolean) {
	@Composable
	operator fun invoke() {
		ErrorPopup(errorMessage = errorMessage, showError = showError)
	}
}
