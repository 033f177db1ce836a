/*
 * Pairs an error code with its description; both are required and non-null.
 */
package com.valsaro.commonssdk.models

import androidx.annotation.Keep

@Keep
data class Error(
    val code: String,
    val description: String
)
