/*
 * Response model extending RasResponse that adds a session number, a web view URL and the list of
 * Actions.
 */
package com.valsaro.ras.sdk.models.accesstoken

import androidx.annotation.Keep
import com.valsaro.ras.sdk.models.RasResponse

@Keep
class ActionTokenResponse(
    val actions: List<Action>,
    val session_number: String,
    val web_view_url: String
): RasResponse()
