/*
 * Holds one network time reading and derives the current time from it. A mutex-guarded suspend
 * initializer queries an NTP server, waiting longer between each try. It queries only when
 * automatic date or time zone is off and no reading exists yet. It stores the server transmit time
 * and the boot clock at capture. getCurrentTime adds the boot-clock time that has passed since
 * then, and uses the wall clock until a capture succeeds.
 */
package com.valsaro.commonssdk.ntp

import android.provider.Settings
import androidx.annotation.Keep
import com.valsaro.commonssdk.utils.AsdkDateUtils
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import android.os.SystemClock
import java.net.InetAddress
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.apache.commons.net.ntp.NTPUDPClient

@Keep
object TimeManagerRepo {

    /**
     * Server millis and boot clock at capture; -1 means none, and they are read only once
     * initialized is true.
     */
    private var ntpTime = -1L
    private var elapsedTimeAtNtpCapture = -1L
    private val initialized = AtomicBoolean(false)
    private val mutex = Mutex()
    const val TIME_REPO_NOT_INITIALIZED =
        "TimeManagerRepo must be initialized before ASDK can function properly."

    /**
     * The mutex serializes concurrent callers, so a second caller sees initialized and returns
     * without querying again.
     */
    private suspend fun getNTPTime() = mutex.withLock {
        // no op if not needed
        if (!isAutoDateTimeSettingsDisabled() || initialized.get()) return@withLock
        if (!NetworkUtils.isNetworkAvailable) {
            AsdkLog.d("isAutoDatetimeSettingsDisabled ${isAutoDateTimeSettingsDisabled()} isNetworkAvailable ${NetworkUtils.isNetworkAvailable}")
            throw Exception(NET_WORK_DOWN)
        }
        var currentDelay = BACK_OFF
        // 0..MAX_TRIES is inclusive, so there are up to four attempts, with a wait after each
        // failure but the last.
        for (attempt in 0..MAX_TRIES) {
            try {
                AsdkLog.startTime(TIMING_LABEL)
                val client = NTPUDPClient()
                val timeInfo = try {
                    client.getTime(InetAddress.getByName("time.google.com"))
                } finally {
                    client.close()
                }
                ntpTime = timeInfo.message.transmitTimeStamp.time
                // Uses the boot clock rather than the wall clock, so later user changes to the
                // device time do not shift the derived time.
                elapsedTimeAtNtpCapture = SystemClock.elapsedRealtime()
                initialized.set(true)
                AsdkLog.endTime(TIMING_LABEL)
                break
            } catch (e: Exception) {
                AsdkLog.d("Exception: ${e.message} Name: ${e::class.simpleName}")
                if (attempt < MAX_TRIES) {
                    // The wait is currentDelay, which grows by 30% each time (500, 650,
                    // 845).
                    AsdkLog.d("Retrying in ${currentDelay}ms...")
                    delay(currentDelay.toLong())
                    currentDelay += (0.3 * currentDelay)
                }

            }
        }
        // Reached after every attempt fails; the caller gets an exception and the repo stays
        // uninitialized, so a later call tries again.
        if (!initialized.get()) throw Exception(TIME_REPO_NOT_INITIALIZED)
    }

    @JvmStatic
    suspend fun initializeASDKTime() = getNTPTime()

    /**
     * Returns the captured NTP time advanced by the boot clock once available; otherwise the
     * device wall clock.
     */
    fun getCurrentTime(): Long {
        // Example: ntpTime 1,000,000 captured at boot clock 5,000; at boot clock 8,000 this
        // returns 1,003,000.
        if (initialized.get()) return ntpTime + (SystemClock.elapsedRealtime() - elapsedTimeAtNtpCapture)
        return System.currentTimeMillis()
    }

    fun getCurrentTimeString(): String {
        return AsdkDateUtils.formatDate(Date(getCurrentTime()))
    }

    fun isAutoDateTimeSettingsDisabled(): Boolean {
        return isAutoTimeSettingsDisabled() || isAutoTimeZoneSettingsDisabled()
    }

    fun isAutoTimeSettingsDisabled(): Boolean {
        // A missing setting yields DEFAULT, which differs from 1 and so counts as disabled.
        return SETTINGS_AUTO_TIME_ON != Settings.Global.getInt(
            AsdkContextProvider.context.contentResolver,
            Settings.Global.AUTO_TIME,
            DEFAULT
        )
    }

    fun isAutoTimeZoneSettingsDisabled(): Boolean {
        return SETTINGS_AUTO_TIME_ZONE_ON != Settings.Global.getInt(
            AsdkContextProvider.context.contentResolver,
            Settings.Global.AUTO_TIME_ZONE,
            DEFAULT
        )
    }

    private const val SETTINGS_AUTO_TIME_ON = 1
    private const val SETTINGS_AUTO_TIME_ZONE_ON = 1

    private const val DEFAULT = -1

    private const val MAX_TRIES = 3
    private const val BACK_OFF = 500.0
    private const val NET_WORK_DOWN = "Network down.  NTP Time not available."
    private const val TIMING_LABEL = "NTP_TIME"
}
