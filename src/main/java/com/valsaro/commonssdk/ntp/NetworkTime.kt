/*
 * Supplies the current time from one shared instance, obtained through getInstance. When the
 * automatic date, time and time-zone settings are on and the clock is not flagged as wrong, it
 * uses the device clock. Otherwise it projects a saved time forward or makes a retried request to
 * the configured host. Results go into prefs as a time paired with a boot-clock stamp, so later
 * reads can project without a new request. Failures come out as a TimeInfo carrying an exception
 * instead of being thrown, and a missing network registers a callback.
 */
package com.valsaro.commonssdk.ntp

import android.os.SystemClock
import android.provider.Settings
import androidx.annotation.Keep
import com.valsaro.commonssdk.utils.AsdkDateUtils
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.flow.single
import kotlin.math.abs
import kotlin.math.pow
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import operations.AsdkOperation

@Keep
class NetworkTime private constructor(var host: String) {

    companion object {
        private const val TIMEOUT = 5000
        /**
         * The retry lambda allows a retry while attempt is 0, 1 or 2, so one request gets at most
         * three retries, four tries in all.
         */
        private const val MAX_RETRY = 3
        const val GOOGLE = "time.google.com"
        const val THIRTY_MINS = 1800000L
        private const val SETTINGS_AUTO_TIME_ON = 1
        private const val SETTINGS_AUTO_TIME_ZONE_ON = 1
        /**
         * Returned by Settings.Global.getInt when the setting is absent, so an absent setting
         * counts as disabled.
         */
        private const val DEFAULT = -1
        /**
         * Compared with callGap, which is a difference of elapsedRealtime values in milliseconds.
         */
        private const val CALL_INTERVAL = 20L
        /**
         * Base of the backoff: the wait before a retry is 2^attempt seconds, so 1, 2 and then 4
         * seconds.
         */
        private const val RETRY_WAIT_TIME = 2.0

        @Volatile
        private var networkTime: NetworkTime? = null

        @Keep
        @JvmStatic
        fun getInstance(): NetworkTime = networkTime ?: synchronized(this) {
            networkTime ?: NetworkTime(GOOGLE).also { networkTime = it }
        }

        @Keep
        fun getInstance(host: String): NetworkTime = networkTime?.apply { this.host = host }
            ?: synchronized(this) {
                networkTime?.apply { this.host = host }
                    ?: NetworkTime(host).also { networkTime = it }
            }
    }

    private val prefs by lazy { NetworkTimePrefs.getInstance() }
    private var systemTimeSetIncorrectly = false
    @JvmField
    var networkCallbackOnAvailableCallCount: Int = 0
    private val networkCallback = NetworkTimeCallback(this)

    @Throws(CustomException.TimeNotAvailableException::class)
    private fun getCachedTime(): Long = prefs.getTimeInfo().run {
        // Projects the last saved time forward by the boot-clock time elapsed since it was saved.
        // For example, saved 1,000,000 at elapsed 50,000 and now at elapsed 80,000 gives
        // 1,030,000. A zero saved time counts as "never saved", and a boot clock below the saved
        // stamp means a reboot since; both fall back to the current time.
        val now = SystemClock.elapsedRealtime()
        if (timeFromLastNTPCall != 0L && now >= timeSinceLastBoot) timeFromLastNTPCall +
                (now - timeSinceLastBoot) else TimeManagerRepo.getCurrentTime()
    }

    private fun callGap(): Long {
        AsdkLog.v("callGap() -> checking device boot difference...")
        // After a reboot the saved stamp is usually far above the new boot clock, so the gap is
        // large and a new capture is allowed.
        return abs(prefs.getTimeInfo().timeSinceLastBoot - SystemClock.elapsedRealtime())
    }

    suspend fun captureRemoteTime() {
        AsdkLog.v("making the remote call -> captureRemoteTime()")
        // Skips the capture when the boot clock is within 20 ms of the saved stamp.
        if (callGap() < CALL_INTERVAL) return
        try {
            // Missing network is reported but does not stop the capture, since the flow below may
            // still answer from the device clock or the cached projection.
            if (!NetworkUtils.isNetworkAvailable) {
                NetworkUtils.registerNetworkCallback(networkCallback)
                ExceptionHandler.getInstance()
                    .handleCustomException(ExceptionCode.NO_NETWORK, ExceptionCode.NO_NETWORK.errorDescription)
            }
            // Collected only for its side effects, such as saving to prefs; the emitted value is
            // dropped.
            getSystemOrNetworkTime().collect()
        } catch (e: Exception) {
            AsdkLog.e(e)
        }
    }

    @Synchronized
    fun captureTimeOnNetworkChange() {
        AsdkLog.v("making the remote call when network change -> captureTimeOnNetworkChange()")
        val currentTime = TimeManagerRepo.getCurrentTime()
        val timer = Timer()
        val task = NetworkChangeTimerTask(currentTime, this)
        timer.schedule(object : TimerTask() {
            override fun run() {
                try {
                    task.run()
                } finally {
                    timer.cancel()
                }
            }
        }, 3000)
    }

    fun fetchNetworkTime() = AsdkOperation.create<TimeInfo> {
        CoroutineScope(Dispatchers.IO).launch {
            // Runs in a new IO scope, and each TimeInfo from the flow is passed to the operation's
            // onNext.
            getSystemOrNetworkTime().collectLatest { timeInfo ->
                it.onNext(timeInfo)
            }
        }
    }

    @Synchronized
    fun getSystemOrNetworkTime(): Flow<TimeInfo> {
        // Gives a single device-clock or projected value. The network flow is used only when
        // getSystemOrCachedTime throws TimeNotAvailableException.
        return try {
            flowOf(TimeInfo(getSystemOrCachedTime(), SystemClock.elapsedRealtime(), 0L))
        } catch (e: CustomException.TimeNotAvailableException) {
            getNetworkTime
        }
    }

    @Throws(CustomException.TimeNotAvailableException::class)
    fun getSystemOrCachedTime(): Long {
        return if (!isAutoDateTimeSettingsDisabled()) {
            TimeManagerRepo.getCurrentTime()
        } else {
            AsdkLog.v("getCachedTime -> getSavedTimeFromNetwork()")
            getCachedTime()
        }
    }

    val getNetworkTime: Flow<TimeInfo>
        get() = flow {
            AsdkLog.v("getNetworkTime")
            if (isAutoDateTimeSettingsDisabled()) {
                if (!NetworkUtils.isNetworkAvailable) {
                    // Thrown instead of emitted, so the catch below turns it into a TimeInfo with
                    // this exception.
                    throw ExceptionHandler.getInstance()
                        .getCustomException(ExceptionCode.NO_NETWORK, ExceptionCode.NO_NETWORK.errorDescription)
                }
                emit(
                    requestTimeInfo(TIMEOUT, host)
                        .flowOn(Dispatchers.IO)
                        .retryWhen { _, attempt ->
                            AsdkLog.d("RetryWhen call count %s", attempt.toString())
                            if (attempt < MAX_RETRY) {
                                // Exponential backoff between retries
                                delay(RETRY_WAIT_TIME.pow(attempt.toDouble()).toDuration(DurationUnit.SECONDS))
                                true
                            } else {
                                return@retryWhen false
                            }
                        }
                        .onEach { timeInfo ->
                            if (timeInfo.timeFromLastNTPCall != 0L) {
                                AsdkLog.v("Time successfully obtained: %s", timeInfo)
                                prefs.saveOrUpdateTimeInfo(timeInfo)
                            }
                        }
                        .single()
                )
            } else {
                val currentTime = TimeManagerRepo.getCurrentTime()
                // With auto settings on, the device time and boot stamp are saved, which refreshes
                // what getCachedTime projects from.
                emit(TimeInfo(currentTime, SystemClock.elapsedRealtime(), 0L).also {
                    prefs.saveOrUpdateTimeInfo(it)
                })
            }
        }.catch {
            AsdkLog.e(it)
            if (!NetworkUtils.isNetworkAvailable) {
                AsdkLog.e("Network not available register networkCallback for future update when network available")
                networkCallbackOnAvailableCallCount = 0
                NetworkUtils.registerNetworkCallback(networkCallback)
            }
            val currentTime = TimeManagerRepo.getCurrentTime()
            val timeInfo = TimeInfo(currentTime, 0L, 0L)
            if (it is CustomException.NoNetworkException) {
                timeInfo.exception = it
            } else {
                timeInfo.exception = ExceptionHandler.getInstance().getCustomException(ExceptionCode.TIME_NOT_AVAILABLE)
            }
            emit(timeInfo)
        }

    fun getFormattedTimeStamp(): String {
        // This can throw TimeNotAvailableException, and the result is always formatted in UTC.
        val timeStamp = getSystemOrCachedTime()
        return AsdkDateUtils.formatTimeStamp(timeStamp, TimeZone.getTimeZone("UTC"))
    }

    fun isAutoDateTimeSettingsDisabled() =
        (isAutoTimeSettingsDisabled() || isAutoTimeZoneSettingsDisabled() || systemTimeSetIncorrectly).also {
            AsdkLog.v("isAutoDateTimeSettingsDisabled = $it")
        }

    fun isAutoTimeSettingsDisabled() =
        (SETTINGS_AUTO_TIME_ON != Settings.Global.getInt(
            AsdkContextProvider.getContext().contentResolver,
            Settings.Global.AUTO_TIME, DEFAULT)).also {
            AsdkLog.v("isAutoTimeSettingsDisabled = $it")
        }

    fun isAutoTimeZoneSettingsDisabled() =
        (SETTINGS_AUTO_TIME_ZONE_ON != Settings.Global.getInt(
            AsdkContextProvider.getContext().contentResolver, Settings.Global.AUTO_TIME_ZONE, DEFAULT)).also {
            AsdkLog.v("isAutoTimeZoneSettingsDisabled = $it")
        }

    fun setSystemTimeIsIncorrect(systemTime: Long, otherTime: Long) {
        // Overwrites the flag on every call. For example, 10,000,000 against 8,000,000 differs by
        // 2,000,000 ms, which is above 1,800,000, so it sets true; a gap of exactly thirty minutes
        // sets false.
        run {
            abs(systemTime - otherTime) > THIRTY_MINS
        }.apply {
            systemTimeSetIncorrectly = this
            AsdkLog.d("systemTimeSetIncorrectly = $this")
        }
    }
}
