/*
 * Used as a (String) -> Unit callback that writes each received text into the password state.
 */
package com.valsaro.nalactivitysdk.view

import androidx.compose.runtime.MutableState

class LoginPasswordUpdater(
    private val password: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        password.value = text
    }
}
