/*
 * Carries OAuth parameters and the chosen AuthSelectionItem for a verification code request.
 */
package com.valsaro.actions.domain.model

import androidx.annotation.Keep

@Keep
data class VerificationCodeRequest(
    val oauthParams: Map<String, String>,
    val selectedItem: AuthSelectionItem
)
