/*
 * Base result type for RAS calls: an Event that carries optional sprint user callback data, an
 * HTTP status code and a list of session actions that grows as actions are added.
 */
package com.valsaro.ras.sdk

import androidx.annotation.Keep
import androidx.compose.runtime.internal.StabilityInferred
import com.valsaro.commonssdk.Event
import com.valsaro.ras.sdk.models.SprintUserCallBackData
import com.valsaro.remreporting.SessionActionData

@Keep
@StabilityInferred(parameters = 0)
open class RasResult: Event() {
    var sprintUserCallBackData: SprintUserCallBackData? = null
    /**
     * Stays -1 until a caller assigns a real status code.
     */
    var httpResponseCode: Int = -1
    private var sessionActions: MutableList<SessionActionData>? = mutableListOf()

    /**
     * Recreates the list if it was set to null, then appends, so repeated calls accumulate.
     */
    fun addSessionActions(newActions: List<SessionActionData>) {
        if (sessionActions == null) {
            sessionActions = mutableListOf()
        }
        sessionActions?.addAll(newActions)
    }

    fun sessionActions(): List<SessionActionData>? = sessionActions
}
