/*
 * Wraps an AuthCodeSSOMFAResponse as a RasResult that callers can identify by type.
 */
package com.valsaro.ras.sdk

import androidx.annotation.Keep
import com.valsaro.ras.sdk.models.AuthCodeSSOMFAResponse

@Keep
class ActionCodeSSOResult(val authCodeSSOMFAResponse: AuthCodeSSOMFAResponse): RasResult()
