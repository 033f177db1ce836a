/*
 * Wraps an ActionTokenResponse as a RasResult that callers can identify by type.
 */
package com.valsaro.ras.sdk

import androidx.annotation.Keep
import com.valsaro.ras.sdk.models.accesstoken.ActionTokenResponse

@Keep
class ActionTokenResult(val actionTokenResponse: ActionTokenResponse): RasResult()
