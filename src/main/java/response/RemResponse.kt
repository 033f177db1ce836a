package response

import androidx.annotation.Keep

/**
 * Answer of the REM reporting service to a report; isSuccess tells whether it was accepted.
 */
@Keep
open class RemResponse(
    val isSuccess: Boolean = false,
    val text: String? = null
)

/**
 * Stands for a report that could not be sent (signing or the network call failed).
 */
@Keep
class RemErrorResponse : RemResponse(isSuccess = false, text = null)
