/*
 * Holds one security question's id, text, language and state as strings.
 */
package com.valsaro.ras.sdk.models.accesstoken

import androidx.annotation.Keep

@Keep
data class SecurityQuestion(
    val language: String,
    val sq_id: String,
    val sq_text: String,
    val state: String
)
