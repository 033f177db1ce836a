/*
 * Timer task that logs the seconds since startTime, measured on the repo clock, and then asks
 * networkTime to capture remote time off the timer thread.
 */
package com.valsaro.commonssdk.ntp

import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NetworkChangeTimerTask(
    @JvmField val startTime: Long,
    @JvmField val networkTime: NetworkTime,
) : TimerTask() {
    override fun run() {
        // Integer division truncates, so 2999 ms logs as 2.
        val spaceBetween = (TimeManagerRepo.getCurrentTime() - startTime)/1000
        AsdkLog.v("spaceBetween: %d", spaceBetween)
        CoroutineScope(Dispatchers.IO).launch {
            networkTime.captureRemoteTime()
        }
    }
}
