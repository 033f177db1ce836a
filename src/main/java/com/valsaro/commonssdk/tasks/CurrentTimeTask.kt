/*
 * Runs NetworkTime's system-or-network time lookup only when isAutoDateTimeSettingsDisabled()
 * returns true, and returns Success(true) in both cases; an ASDKException from the lookup is
 * returned as ExceptionError.
 */
package com.valsaro.commonssdk.tasks

import androidx.annotation.Keep
import com.valsaro.commonssdk.Result
import com.valsaro.commonssdk.Task
import com.valsaro.commonssdk.ntp.NetworkTime
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import kotlinx.coroutines.flow.single

/**
 * Task to fetch the system or network time when automatic date and time is disabled
 */
@Keep
class CurrentTimeTask : Task() {

    override suspend fun runTask(
        data: HashMap<String, Any?>,
        result: Result<*>?
    ): Result<Any> {
        try {
            val networkTime = NetworkTime.getInstance()
            if (!networkTime.isAutoDateTimeSettingsDisabled())
                return Result.Success(true) as Result<Any>
            // single() needs exactly one emission and its value is discarded; an empty or
            // multi-value flow throws a non-ASDKException that escapes the catch.
            networkTime.getSystemOrNetworkTime().single()
        } catch (ex: ASDKException) {
            return Result.ExceptionError(ex)
        }
        return Result.Success(true) as Result<Any>
    }
}
