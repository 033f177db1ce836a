package com.valsaro.datsdk.internal.model

import androidx.annotation.Keep
import com.valsaro.commonssdk.Event
import com.valsaro.remreporting.SessionActionData

/**
 * The outcome of an internal SDK request (the push registration update): the session actions its
 * tasks recorded, which the repository sends on as a REM report.
 */
@Keep
open class InternalResponse(val responses: List<SessionActionData>? = null) : Event()
