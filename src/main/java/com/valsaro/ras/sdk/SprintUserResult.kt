/*
 * A RasResult subtype that carries a SprintUserResponse alongside the inherited result fields.
 */
package com.valsaro.ras.sdk

import androidx.annotation.Keep
import androidx.compose.runtime.internal.StabilityInferred
import com.valsaro.ras.sdk.models.SprintUserResponse

@Keep
@StabilityInferred(parameters = 0)
class SprintUserResult(val sprintUserResponse: SprintUserResponse): RasResult() {
}
