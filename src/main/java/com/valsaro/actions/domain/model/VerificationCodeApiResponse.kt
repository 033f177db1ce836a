/*
 * Holds the single code string from a verification code API reply.
 */
package com.valsaro.actions.domain.model

import androidx.annotation.Keep

@Keep
data class VerificationCodeApiResponse(
    val code: String
)
