/*
 * Holds an error reply's code and description, with two button flags defaulting to false.
 */
package com.valsaro.ras.sdk.models.accesstoken

import androidx.annotation.Keep

@Keep
data class ErrorResponse(
    val error_description: String,
    val error: String,
    val disable_login_button: Boolean = false,
    val hide_signup_button: Boolean = false
)
