package common

import androidx.annotation.Keep
import com.valsaro.datsdk.internal.model.InternalResponse
import com.valsaro.remreporting.SessionActionData

/**
 * An internal request that could not run or ended with an exception; carries the session actions
 * recorded until then.
 */
@Keep
class ErrorEvent(
    responses: List<SessionActionData>? = null,
    val exception: Exception? = null,
) : InternalResponse(responses)
