/*
 * RasResult describing a failure by numeric code and error text; description defaults to
 * "Unavailable" and actions to null.
 */
package com.valsaro.ras.sdk

import androidx.annotation.Keep
import com.valsaro.ras.sdk.models.accesstoken.Action

@Keep
class FailedResult(val errorCode: Int, val error: String, val error_description: String = "Unavailable", val actions: List<Action>? = null): RasResult()
