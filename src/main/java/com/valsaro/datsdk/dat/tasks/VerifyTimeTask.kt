/*
 * Checks the device clock against the issued-at time of the DAT carried by the previous task
 * result. The check runs only when automatic date/time is disabled and the previous result
 * succeeded. It then compares the system or cached time with iat. A gap of more than thirty
 * minutes refreshes network time and flags the system time as incorrect. The previous result is
 * returned in every case, except that a null one becomes a server error.
 */
package com.valsaro.datsdk.dat.tasks

import androidx.annotation.Keep

import com.valsaro.commonssdk.Result
import com.valsaro.commonssdk.getData
import com.valsaro.commonssdk.getSucceeded
import com.valsaro.commonssdk.ntp.NetworkTime
import com.valsaro.datsdk.dat.model.JWT
import com.valsaro.datsdk.dat.utils.DatUtils
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import com.valsaro.remreporting.RemTask

import core.RunTimeData

import java.util.HashMap

import kotlin.math.abs

import kotlinx.coroutines.flow.first

@Keep
internal class VerifyTimeTask(
    private val runTimeData: RunTimeData,
) : RemTask() {

    override suspend fun runTask(opData: HashMap<String, Any?>, previousTaskResult: Result<*>?): Result<Any>? {
        val networkTime = NetworkTime.getInstance()

        if (networkTime.isAutoDateTimeSettingsDisabled().not() ||
            previousTaskResult == null || previousTaskResult.getSucceeded().not()
        ) {
            return previousTaskResult ?: Result.ExceptionError(CustomException.TMOErrorServerError())
        }

        try {
            val asdkTimeNow = networkTime.getSystemOrCachedTime()

            val dat = previousTaskResult.getData()

            when (dat) {
                is String -> {
                    AsdkLog.d("VerifyTimeTask: DAT isExpired: ${DatUtils.hasDatExpired(dat)}")

                    val jwt = JWT.createJWT(dat)
                    // iat is in seconds while the clock reads milliseconds, so an iat of 1000
                    // becomes 1000000.
                    val datTime = jwt.iat * 1000

                    val diff = asdkTimeNow - datTime

                    AsdkLog.d("VerifyTimeTask: ASDK time: $asdkTimeNow DAT time: $datTime diff: ${abs(diff)}")

                    // Either direction counts: a clock 31 minutes behind gives a diff of -1860000,
                    // whose absolute value exceeds 1800000.
                    if (abs(diff) > THIRTY_MINS) {
                        networkTime.getNetworkTime.first() // request the network time again
                        NetworkTime.getInstance().setSystemTimeIsIncorrect(asdkTimeNow, datTime)
                        return previousTaskResult
                    }
                    return previousTaskResult
                }
                else -> {
                    return previousTaskResult
                }
            }
        } catch (ex: Exception) {
            // Any exception while reading the time or parsing the DAT still refreshes network time
            // and returns the previous result.
            networkTime.getNetworkTime.first() // request the network time again
            return previousTaskResult
        }
    }

    companion object {
        const val THIRTY_MINS = 1000L * 60 * 30
    }
}
