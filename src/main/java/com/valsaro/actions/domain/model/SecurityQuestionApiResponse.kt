/*
 * Carries one code string; Keep stops code shrinking from removing or renaming it.
 */
package com.valsaro.actions.domain.model

import androidx.annotation.Keep

@Keep
data class SecurityQuestionApiResponse(
    val code: String,
)
