package com.valsaro.commonssdk.ntp

import android.os.SystemClock
import androidx.annotation.Keep
import com.valsaro.commonssdk.utils.AsdkDateUtils
import kotlinx.parcelize.Parcelize
import android.os.Parcelable

/**
 * Container for a single time reading returned from an NTP request.
 */
@Keep
@Parcelize
data class TimeInfo(val timeFromLastNTPCall: Long, val timeSinceLastBoot: Long, val roundTripTime: Long, var exception: Exception? = null) :
        Parcelable {
    /**
     * @return Returns the current time, derived from the last NTP reading, as a formatted string.
     */
    fun formattedTimeString(): String {
        // Elapsed time since the reading is added to it, e.g. a reading of 1,000,000 taken at
        // elapsed 5,000 gives 1,003,000 at elapsed 8,000. This is valid only within the same boot.
        val currentTime = AsdkDateUtils.formatTimeStamp(
            timeFromLastNTPCall + (SystemClock.elapsedRealtime() - this.timeSinceLastBoot)
        )
        return currentTime
    }

    /**
     * The closing brace is written only when there is no exception.
     */
    override fun toString(): String {
        return ("TimeInfo{time=" + timeFromLastNTPCall + ", timeReference=" + timeSinceLastBoot + ", roundTripTime=" + roundTripTime
                + (if (exception != null) ", exception = " + exception!!.message else "}"))
    }
}
