package com.valsaro.commonssdk.ntp

import androidx.annotation.Keep
import com.valsaro.commonssdk.prefs.ASDKPrefs
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler
import com.valsaro.exceptionhandlersdk.utils.AsdkLog

/**
 *
 * NetworkTimePrefs is responsible for saving the time and
 * providing the time that was last recorded.
 *
 */
@Keep
internal class NetworkTimePrefs private constructor() :
        ASDKPrefs(NETWORK_PREFERENCES_NAME) {

    /**
     * Returns true if the record time exists.  Otherwise false is returned
     */
    fun containsTime(): Boolean {
        AsdkLog.v("containsTime()")
        // A stored value of zero counts as absent, because 0 is also the default returned for a
        // missing key.
        return readLong(PREFS_NETWORK_TIME_KEY, 0) != 0L
    }

    /**
     * This method will remove the record time that was saved in the SharedPreferences
     */
    fun deleteTime() {
        AsdkLog.v("deleteTime()")
        remove(PREFS_NETWORK_TIME_KEY)
    }

    /**
     * Clears all three keys, so a later getTimeInfo returns zeros for every field.
     */
    fun deleteTimeInfo() {
        AsdkLog.v("deleteTimeInfo()")
        remove(PREFS_NETWORK_TIME_KEY)
        remove(PREFS_NETWORK_ELAPSED_TIME_KEY)
        remove(PREFS_NETWORK_ROUND_TRIP_TIME_KEY)
    }

    /**
     * This method will return the record time, or throw
     * if no time has been recorded
     */
    fun getTime(): Long {
        AsdkLog.v("getTime()")
        val timeAsMilliseconds = readLong(PREFS_NETWORK_TIME_KEY, 0)
        // Negative values are rejected as well as zero, unlike containsTime, which treats a
        // negative value as present.
        if (timeAsMilliseconds <= 0) {
            throw ExceptionHandler.getInstance()
                    .getCustomException(ExceptionCode.TIME_NOT_AVAILABLE, "Time not available")
        }
        return timeAsMilliseconds
    }

    /**
     * Never throws. Missing fields come back as 0, so callers must check containsTime or the
     * values themselves.
     */
    fun getTimeInfo(): TimeInfo {
        AsdkLog.v("getTimeInfo()")
        val timeAsMilliseconds = readLong(PREFS_NETWORK_TIME_KEY, 0)
        val elapsedTimeAsMilliseconds = readLong(PREFS_NETWORK_ELAPSED_TIME_KEY, 0)
        val roundTripTimeAsMilliseconds = readLong(PREFS_NETWORK_ROUND_TRIP_TIME_KEY, 0)
        return TimeInfo(timeAsMilliseconds, elapsedTimeAsMilliseconds, roundTripTimeAsMilliseconds)
    }

    /**
     * This method saves the record time.
     *
     *  @param time the time to record
     */
    fun saveOrUpdateTime(time: Long) {
        AsdkLog.v("saveOrUpdateTime()")
        writeLong(PREFS_NETWORK_TIME_KEY, time)
    }

    /**
     * This method saves the time, elapsed time and round trip time of [timeInfo]
     */
    @Throws(ASDKException::class)
    fun saveOrUpdateTimeInfo(timeInfo: TimeInfo) {
        // The three writes are separate, so a failure partway through can leave the fields from
        // different calls.
        writeLong(PREFS_NETWORK_TIME_KEY, timeInfo.timeFromLastNTPCall)
        writeLong(PREFS_NETWORK_ELAPSED_TIME_KEY, timeInfo.timeSinceLastBoot)
        writeLong(PREFS_NETWORK_ROUND_TRIP_TIME_KEY, timeInfo.roundTripTime)
    }

    companion object {
        private const val NETWORK_PREFERENCES_NAME = "com.valsaro.commonssdk_ASDK_NETWORK_TIME"
        private const val PREFS_NETWORK_TIME_KEY = "${NETWORK_PREFERENCES_NAME}_recordedTime"
        private const val PREFS_NETWORK_ELAPSED_TIME_KEY =
                "${NETWORK_PREFERENCES_NAME}_recordedElapsedTime"
        private const val PREFS_NETWORK_ROUND_TRIP_TIME_KEY =
                "${NETWORK_PREFERENCES_NAME}_recordedRoundTripTime"

        private var networkTimePrefs: NetworkTimePrefs? = null

        @JvmStatic
        @Keep
        fun getInstance(): NetworkTimePrefs {
            // Double-checked creation. The field is not volatile, so the second null check inside
            // the lock is what prevents a second instance.
            return networkTimePrefs ?: synchronized(this) {
                networkTimePrefs ?: NetworkTimePrefs().also {
                    networkTimePrefs = it
                }
            }
        }
    }
}
