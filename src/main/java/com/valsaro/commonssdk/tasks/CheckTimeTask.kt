/*
 * Compares the device's system or cached time with TimeManagerRepo's current time and, when they
 * differ by more than ONE_MINUTE, collects the first value of NetworkTime's getNetworkTime flow;
 * an ASDKException becomes ExceptionError, otherwise the result is Success(true).
 */
package com.valsaro.commonssdk.tasks

import androidx.annotation.Keep
import com.valsaro.commonssdk.Result
import com.valsaro.commonssdk.Task
import com.valsaro.commonssdk.ntp.NetworkTime
import com.valsaro.commonssdk.ntp.TimeManagerRepo
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import kotlinx.coroutines.flow.first
import kotlin.math.abs

@Keep
class CheckTimeTask : Task() {

    companion object {
        const val ONE_MINUTE = 60000
    }

    override suspend fun runTask(
        data: HashMap<String, Any?>,
        result: Result<*>?
    ): Result<Any> {
        try {
            val networkTime = NetworkTime.getInstance()
            if (!networkTime.isAutoDateTimeSettingsDisabled())
                return Result.Success(true) as Result<Any>

            val time = TimeManagerRepo.getCurrentTime()
            // Example: 1,000,000 against 1,070,000 gives a gap of 70,000, which is above 60,000,
            // so a fetch runs; a gap of exactly 60,000 does not.
            if (abs(networkTime.getSystemOrCachedTime() - time) > ONE_MINUTE) {
                networkTime.getNetworkTime.first()
            }
        } catch (ex: ASDKException) {
            return Result.ExceptionError(ex)
        }
        return Result.Success(true) as Result<Any>
    }
}
