/*
 * Counts retry attempts: runTask returns Success(true) while tries is below retryCount, then an
 * Error carrying the Event stored under RETRY_FAILED_RESULT in data, or ExceptionError with
 * RetryFailedException when none is stored. The init block writes retryCount into the caller's
 * opData map.
 */
package com.valsaro.commonssdk.tasks

import androidx.annotation.Keep
import com.valsaro.commonssdk.Event
import com.valsaro.commonssdk.Result
import com.valsaro.commonssdk.Task
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException

@Keep
class NetworkRetryTask(
    val opData: HashMap<String, Any?>,
    private val retryCount: Int = DEFAULT_RETRY_COUNT
) : Task() {

    @Keep
    companion object {
        const val RETRY_FAILED_RESULT = "RetryFailedResult"
        const val DEFAULT_RETRY_COUNT = 2

        const val RETRY_COUNT_KEY = "RETRY_COUNT"
    }

    var tries = 0

    init {
        opData[RETRY_COUNT_KEY] = retryCount
    }

    override suspend fun runTask(
        data: HashMap<String, Any?>,
        result: Result<*>?
    ): Result<Any> {
        // With the default of 2, the first two calls succeed and every later call fails, since
        // tries is never reset.
        return if (tries < retryCount) {
            tries++
            Result.Success(true) as Result<Any>
        } else {
            val event = data[RETRY_FAILED_RESULT]
            if (event != null && event is Event)
                Result.Error(event)
            else
                Result.ExceptionError(CustomException.RetryFailedException())
        }
    }
}
