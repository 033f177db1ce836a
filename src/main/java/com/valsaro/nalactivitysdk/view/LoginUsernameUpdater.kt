/*
 * Used as a (String) -> Unit callback that writes each received text into the username state.
 */
package com.valsaro.nalactivitysdk.view

import androidx.compose.runtime.MutableState

class LoginUsernameUpdater(
    private val username: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        username.value = text
    }
}
