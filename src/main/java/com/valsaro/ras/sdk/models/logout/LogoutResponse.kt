/*
 * Carries a logout outcome: a sign-out flag and an optional error code and description, all
 * nullable and null by default.
 */
package com.valsaro.ras.sdk.models.logout

import androidx.annotation.Keep
import androidx.compose.runtime.internal.StabilityInferred

@Keep
@StabilityInferred(0)
data class LogoutResponse(
    val isSignedOut: Boolean? = null,
    val error: String? = null,
    val error_description: String? = null,
)
