/*
 * Describes one follow-up action listed in an action-token response, with offered and preferred
 * auth methods, contacts and security questions.
 */
package com.valsaro.ras.sdk.models.accesstoken

import androidx.annotation.Keep

@Keep
data class Action(
    val action: String,
    val auth_methods: List<String>,
    val email: String,
    val is_captcha_required: String,
    val msisdns: List<Msisdn>,
    val security_questions: List<SecurityQuestion>,
    val user_preferred_auth_methods: List<String>
)
