package com.valsaro.commonssdk.utils

import android.annotation.SuppressLint

import com.valsaro.commonssdk.ntp.TimeManagerRepo

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object AsdkDateUtils {
    @JvmStatic
    var startTime: Long = 0
    @JvmStatic
    val duration: Long
        get() = TimeManagerRepo.getCurrentTime() - startTime

    /**
     * The input is in seconds, for example 1.5 becomes 1500 ms.
     */
    fun dateToTmoFormatString(timeStampMillis: Double): String {
        val date = Date((timeStampMillis * 1000).toLong())
        val dateFormat: DateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
        dateFormat.timeZone = TimeZone.getTimeZone("GMT")
        return dateFormat.format(date)
    }

    /**
     * This formatter uses UTC to match the literal Z in the pattern, and
     * SimpleDateFormat is not thread safe.
     */
    @SuppressLint("ConstantLocale")
    val utcTimeFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    fun formatDate(date: Date): String {
        return utcTimeFormatter.format(date.time)
    }

    /**
     * The tz parameter is not applied.
     */
    fun formatTimeStamp(ts: Long, tz: TimeZone = TimeZone.getDefault()): String {
        return utcTimeFormatter.format(ts)
    }

    /**
     * Example: 3725 seconds gives "1:02:05"; hours are not padded and can exceed 24.
     */
    fun secondsToHours(seconds: Long): String {
        val hours = (seconds / 3600).toInt()
        val minutes = (seconds % 3600 / 60).toInt()
        val secs = (seconds % 60).toInt()
        return String.format("%d:%02d:%02d", hours, minutes, secs)
    }
}
