/*
 * Wraps a string map; ActionsInput's HashMap oauthParams can be passed straight into this Map
 * field.
 */
package com.valsaro.actions.domain.model

import androidx.annotation.Keep

@Keep
data class SecurityQuestionRequest(
    val oauthParams: Map<String, String>,
)
