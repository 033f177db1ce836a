package com.valsaro.ras.sdk.models.authtoken

/**
 * Holds a question's id, text, language, state and update time, all as strings.
 */
data class SecurityQuestion(
    val language: String,
    val last_update_time: String,
    val sq_id: String,
    val sq_text: String,
    val state: String
)
