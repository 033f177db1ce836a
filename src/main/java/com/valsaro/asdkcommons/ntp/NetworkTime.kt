/*
 * Keeps a usable wall-clock time while automatic date/time is turned off. It stores a captured
 * wall-clock value together with SystemClock.elapsedRealtime() in shared preferences and adds the
 * elapsed time since that capture. captureRemoteTime2 is the entry point: it skips fresh captures,
 * registers networkCallback when offline, and otherwise collects getNetworkTime. getNetworkTime
 * tries the cached extrapolation first, then the device clock or an SNTP request with backoff, and
 * saves each result through TimeInfoStore. Failures come out as an emitted TimeInfo that carries
 * an exception, not as a throw from the flow.
 */
package com.valsaro.asdkcommons.ntp

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.net.ConnectivityManager
import android.os.SystemClock
import android.provider.Settings
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import sdk.core.exception.builder.ExceptionBuilder
import sdk.core.network.callback.ConnectivityNetworkCallback
import java.util.TimerTask
import kotlin.math.abs
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.launch

/**
 * ntpServer is the host passed to SntpClientImpl.requestTime when a network time has to be
 * fetched.
 */
class NetworkTime(private var ntpServer: String) {
    //region PROPERTIES
    private var retryCount = 0

    companion object {
        var instance: NetworkTime? = null
    }

    //endregion

    @SuppressLint("CheckResult")
    suspend fun captureRemoteTime2() {
        AsdkLog.v("making the remote call -> captureRemoteTime()")
        AsdkLog.v("callGap() -> checking device boot difference...")
        // skip the remote call when the stored capture is practically current
        if (abs(timeInfoStore.getTimeInfo2().elapsedTime - SystemClock.elapsedRealtime()) < 20) {
            // The difference is in milliseconds, so only a capture within 20 ms is skipped; stored
            // 10,000 and now 10,015 gives 15 and returns. An empty store reads 0, so this rarely
            // matches.
            return
        }
        try {
            if (!NetworkUtils.isNetworkAvailable()) {
                // The callback is registered before throwing, because the throw only leads to the
                // log in the catch below.
                NetworkUtils.registerNetworkCallback(networkCallback)
                throw ExceptionBuilder.instance.build(
                    ExceptionCode.NO_NETWORK,
                    ExceptionCode.NO_NETWORK.errorDescription
                )
            } else {
                // collect() has no action: the flow runs only for its side effect of saving the
                // time, and getNetworkTime's catch turns flow errors into an emitted value.
                getNetworkTime().collect()
            }
        } catch (e: Exception) {
            AsdkLog.e(e)
        }
    }

    /**
     * run() logs whole seconds since startTime, so startTime 1,000 and end 6,500 logs 5. It
     * launches captureRemoteTime2 on a new IO scope and returns without waiting for the capture.
     */
    class CaptureTimeOnNetworkChangeTask @JvmOverloads constructor(
        private val startTime: Long,
        private val networkTime: NetworkTime
    ) :
        TimerTask() {
        @SuppressLint("CheckResult")
        override fun run() {
            val endTime = System.currentTimeMillis()
            AsdkLog.v("spaceBetween: %d", (endTime - startTime) / 1000)
            CoroutineScope(Dispatchers.IO).launch {
                networkTime.captureRemoteTime2()
            }
        }
    }

    /**
     * Registered both by the offline branch of captureRemoteTime2 and by getNetworkTime's catch;
     * it is built with this instance.
     */
    private val networkCallback: ConnectivityManager.NetworkCallback =
        ConnectivityNetworkCallback(this)

    //region TimeInfoStore Class
    @SuppressLint("CommitPrefEdits")
    class TimeInfoStore(context: Context) {
        // Mode 0 is Context.MODE_PRIVATE; one editor is created here and reused for every save.
        private val prefs = context.getSharedPreferences("com.valsaro.commonssdk_ASDK_NETWORK_TIME", 0)
        private val editor = prefs.edit()

        // Missing keys read as 0, and cachedTime2 treats a recordedTime of 0 as nothing captured
        // yet.
        fun getTimeInfo2(): TimeInfo {
            AsdkLog.v("getTimeInfo()")
            val recordedTime = prefs.getLong("com.valsaro.commonssdk_ASDK_NETWORK_TIME_recordedTime", 0)
            val elapsedTime =
                prefs.getLong("com.valsaro.commonssdk_ASDK_NETWORK_TIME_recordedElapsedTime", 0)
            val roundTripTime =
                prefs.getLong("com.valsaro.commonssdk_ASDK_NETWORK_TIME_recordedRoundTripTime", 0)
            return TimeInfo(recordedTime, elapsedTime, roundTripTime)
        }

        @Throws(ASDKException::class)
        fun saveOrUpdateTimeInfo2(timeInfo: TimeInfo) {
            AsdkLog.v("saveOrUpdateTimeInfo()")
            with(editor) {
                putLong("com.valsaro.commonssdk_ASDK_NETWORK_TIME_recordedTime", timeInfo.recordedTime)
                putLong(
                    "com.valsaro.commonssdk_ASDK_NETWORK_TIME_recordedElapsedTime",
                    timeInfo.elapsedTime
                )
                putLong(
                    "com.valsaro.commonssdk_ASDK_NETWORK_TIME_recordedRoundTripTime",
                    timeInfo.roundTripTime
                )
                // commit() writes synchronously, so a getTimeInfo2 call right after sees the new
                // values.
                commit()
            }
        }
    }
    //endregion

    //region Private methods
    private val userSettingAutoTimeZoneDisabled: Boolean
        get() {
            // A missing setting reads as -1, so anything other than exactly 1 counts as disabled.
            val timeZoneSettingValue =
                Settings.Global.getInt(contentResolver, Settings.Global.AUTO_TIME_ZONE, -1)
            AsdkLog.v("isAutoTimeZoneSettingsDisabled = " + (1 != timeZoneSettingValue))
            return 1 != timeZoneSettingValue
        }

    internal val userSettingAutoTimeSettingsDisabled: Boolean
        get() {
            val networkSettingValue =
                Settings.Global.getInt(contentResolver, Settings.Global.AUTO_TIME, -1)
            AsdkLog.v("isAutoTimeSettingsDisabled = " + (1 != networkSettingValue))
            return 1 != networkSettingValue
        }

    private val isAutoDateTimeSettingsDisabled: Boolean
        get() {
            val isAutoTimeSettingsDisabled = userSettingAutoTimeSettingsDisabled
            // This reduces to "auto time off or auto time zone off"; AUTO_TIME 1 with
            // AUTO_TIME_ZONE 0 gives true.
            val isAutoDateTimeSettingsDisabled =
                (isAutoTimeSettingsDisabled || (!isAutoTimeSettingsDisabled && userSettingAutoTimeZoneDisabled))
            AsdkLog.v("isAutoDateTimeSettingsDisabled = $isAutoDateTimeSettingsDisabled")
            return isAutoDateTimeSettingsDisabled
        }

    /**
     * Looked up on every access from the context held by AsdkContextProvider.
     */
    private val contentResolver: ContentResolver
        get() = AsdkContextProvider.getContext().contentResolver
    //endregion

    //region Public methods
    private val prefs = lazy { (TimeInfoStore(AsdkContextProvider.getContext())) }
    /**
     * Backed by a lazy value, so the preferences store is created on first use and then shared.
     */
    private val timeInfoStore: TimeInfoStore
        get() = prefs.value


    /**
     * With both automatic settings on, the device clock is returned directly; otherwise the time
     * is extrapolated from the stored capture. It throws when no capture exists or after a reboot.
     */
    val cachedTime2: Long
        @SuppressLint("NewApi")
        @Throws(CustomException.TimeNotAvailableException::class, ASDKException::class)
        get() {
            if (!isAutoDateTimeSettingsDisabled) {
                return System.currentTimeMillis()
            }
            AsdkLog.v("getCachedTime -> getCurrentTimeFromNetwork()")
            AsdkLog.v("getCachedTime directly from preferences and calculate current time -> getCachedTime()")
            val (recordedTime, elapsedTime) = timeInfoStore.getTimeInfo2()
            if (recordedTime == 0L) {
                throw ExceptionBuilder.instance.build(
                    ExceptionCode.TIME_NOT_AVAILABLE,
                    "No Time Available from cache"
                )
            }
            val now = SystemClock.elapsedRealtime()
            // Elapsed time lower than at capture means it restarted after a reboot, so the stored
            // capture no longer relates to the current elapsed time.
            if (now < elapsedTime) {
                throw ExceptionBuilder.instance.build(
                    ExceptionCode.TIME_NOT_AVAILABLE,
                    "No Time Available from cache"
                )
            }
            // The stored capture pairs a wall-clock time with the boot-relative elapsed time at
            // that moment, so current time is the capture plus time passed since. Example:
            // recorded 1,000,000, captured at elapsed 500, now elapsed 2,500 gives 1,002,000.
            return recordedTime + (now - elapsedTime)
        }


    @Synchronized
    fun getNetworkTime(): Flow<TimeInfo> {
        try {
            val timeInfo =
                TimeInfo(cachedTime2, SystemClock.elapsedRealtime(), 0)
            timeInfoStore.saveOrUpdateTimeInfo2(timeInfo)

            return flowOf(timeInfo)
        } catch (e: CustomException.TimeNotAvailableException) {
            // Only a TimeNotAvailableException from cachedTime2 leads here; other exceptions leave
            // getNetworkTime directly. The flow is cold, so this block runs on each collect.
            return flow {
                AsdkLog.v("getNetworkTime")

                // The settings are checked again because they may change between building and
                // collecting the flow.
                if (!isAutoDateTimeSettingsDisabled) {
                    val timeInfo = TimeInfo(System.currentTimeMillis(), SystemClock.elapsedRealtime(), 0)
                    timeInfoStore.saveOrUpdateTimeInfo2(timeInfo)
                    emit(timeInfo)
                } else {
                    if (!NetworkUtils.isNetworkAvailable()) {
                        throw ExceptionBuilder.instance.build(
                            ExceptionCode.NO_NETWORK,
                            ExceptionCode.NO_NETWORK.errorDescription
                        )
                    } else {
                        val timeInfo =
                            SntpClientImpl.requestTime(ntpServer, 5000)
                                .retryWhen { _, attempt ->
                                    AsdkLog.d("RetryWhen call count %s", attempt.toString())
                                    // Attempts 0, 1 and 2 wait 1, 2 and 4 seconds before retrying,
                                    // and attempt 3 stops. That gives at most four requests and 7
                                    // seconds of waiting before the error reaches catch.
                                    if (attempt < 3) {
                                        delay(
                                            Math
                                                .pow(2.0, attempt.toDouble())
                                                .toDuration(DurationUnit.SECONDS)
                                        )
                                        return@retryWhen true
                                    } else {
                                        return@retryWhen false
                                    }
                                }
                                .onEach { timeInfo ->
                                    if (timeInfo.recordedTime != 0L) {
                                        AsdkLog.v("Time successfully obtained: %s", timeInfo)
                                        timeInfoStore.saveOrUpdateTimeInfo2(timeInfo)

                                    }
                                }
                                .first()

                        emit(timeInfo)
                    }
                }
            }.catch { e ->
                AsdkLog.e(e)
                // Offline failures reset retryCount and register networkCallback so a capture can
                // happen later.
                if (!NetworkUtils.isNetworkAvailable()) {
                    AsdkLog.e("Network not available register networkCallback for future update when network available")
                    retryCount = 0
                    NetworkUtils.registerNetworkCallback(networkCallback)
                }
                // The fallback uses the device clock with elapsed time 0 and is emitted but not
                // saved. A NoNetworkException is kept as is; any other error becomes
                // TIME_NOT_AVAILABLE.
                val timeInfo = TimeInfo(System.currentTimeMillis(), 0, 0)
                if (e is CustomException.NoNetworkException) {
                    timeInfo.exception = e
                } else {
                    timeInfo.exception =
                        ExceptionBuilder.instance.create(ExceptionCode.TIME_NOT_AVAILABLE)
                }
                emit(timeInfo)
            }
        }
    }

    /**
     * Public access to the combined check: true when either automatic time or automatic time zone
     * is off.
     */
    fun isAutoDateTimeDisabled(): Boolean {
        return isAutoDateTimeSettingsDisabled
    }
}
//endregion
