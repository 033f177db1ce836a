package app.auth

import com.valsaro.commonssdk.Result
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler
import com.valsaro.ras.sdk.models.notification.PendingNotificationsResponse

/**
 * Keeps the pending-notifications answer of the request step under
 * "PENDING_NOTIFICATION_RESPONSE", where ProcessPendingNotificationsTask reads it. An error of the
 * request step is kept as a Failure response, so the next step still reports it.
 */
class PendingResultTask(runTimeData: AuthRunTimeData) : TaskBase(runTimeData) {

    override suspend fun runTask(data: HashMap<String, Any?>, result: Result<*>?): Any? {
        val response: PendingNotificationsResponse = when (result) {
            is Result.Success<*> -> result.data as? PendingNotificationsResponse ?: failure(result.data?.toString())
            is Result.Error<*> -> result.data as? PendingNotificationsResponse ?: failure(result.data?.toString())
            is Result.ExceptionError -> PendingNotificationsResponse.Failure(
                remoteMessage = result.exception.message,
                asdkException = result.exception as? ASDKException ?: ExceptionHandler.getInstance()
                    .getCustomException(ExceptionCode.TMO_UNKNOWN_ERROR, result.exception.message)
            )
            else -> failure(null)
        }
        data[KEY] = response
        return Result.Success(response)
    }

    /** A failure answer always carries an exception: the next step reports its code and message. */
    private fun failure(message: String?) = PendingNotificationsResponse.Failure(
        remoteMessage = message,
        asdkException = ExceptionHandler.getInstance()
            .getCustomException(ExceptionCode.TMO_UNKNOWN_ERROR, message ?: ExceptionCode.TMO_UNKNOWN_ERROR.errorDescription)
    )

    companion object {
        const val KEY = "PENDING_NOTIFICATION_RESPONSE"
    }
}
