package com.valsaro.commonssdk.models

import androidx.annotation.Keep

/**
 * The user's sign-in state held in RunTimeVariables.login.
 */
@Keep
enum class LoginState {
    LOGGED_IN,
    LOGGED_OUT
}
