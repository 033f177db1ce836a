/*
 * Callback that, when invoked, starts sign-up through startSignUp with the current username, its
 * stored parameters, the runtime class name of the context and the tag "textViewEmailSignUp".
 */
package com.valsaro.nalactivitysdk.view

import android.content.Context
import androidx.compose.runtime.MutableState
import app.auth.SilentLoginViewModel

internal class EmailSignUpAction(
    private val mutableOauthParams: MutableMap<String, String?>,
    private val nalViewModel: SilentLoginViewModel,
    private val isAuthCode: Boolean,
    private val context: Context,
    private val initialDisplay: String?,
    private val username: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The cast keeps the same map object and only widens its key type to nullable. A null
        // initialDisplay is passed on as an empty string.
        startSignUp(
            username.value,
            mutableOauthParams as MutableMap<String?, String?>,
            nalViewModel,
            isAuthCode,
            context.javaClass.name,
            "textViewEmailSignUp",
            initialDisplay ?: ""
        )
    }
}
