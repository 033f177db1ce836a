/*
 * Binds an enabled flag and click handler to SignInButton, drawing it whenever invoked in
 * composition.
 */
package com.valsaro.nalactivitysdk.view

import androidx.compose.runtime.Composable

class SignInButtonComposeLambda(
    private val isSignInButtonEnabled: Boolean,
    private val onClick: () -> Unit
) {
    @Composable
    operator fun invoke() {
        SignInButton(isSignInButtonEnabled, onClick)
    }
}
