/*
 * Callback that starts sign-up through startSignUp with the current username, its stored OAuth
 * parameters, view model and auth-code flag, and the runtime class name of the context.
 */
package com.valsaro.nalactivitysdk.view

import android.content.Context
import androidx.compose.runtime.MutableState
import app.auth.SilentLoginViewModel

internal class StartSignUpAction(
    private val mutableOauthParams: MutableMap<String, String?>,
    private val nalViewModel: SilentLoginViewModel,
    private val isAuthCode: Boolean,
    private val context: Context,
    private val initialDisplay: String?,
    private val username: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // This is the same call as in EmailSignUpAction, except that the sixth argument is an
        // empty string rather than a tag.
        startSignUp(
            username.value,
            mutableOauthParams as MutableMap<String?, String?>,
            nalViewModel,
            isAuthCode,
            context.javaClass.name,
            "",
            initialDisplay ?: ""
        )
    }
}
