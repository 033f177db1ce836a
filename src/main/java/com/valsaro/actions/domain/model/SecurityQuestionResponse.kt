package com.valsaro.actions.domain.model

import androidx.annotation.Keep

/**
 * The response object for security question
 * @param isSuccess - Response of security question is success or not
 */
@Keep
data class SecurityQuestionResponse(
    val isSuccess: Boolean = false,
    val actionsResult: ActionsResult,
)
