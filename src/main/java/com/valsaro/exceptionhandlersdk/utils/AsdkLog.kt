package com.valsaro.exceptionhandlersdk.utils

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.FileHandler
import java.util.logging.Formatter
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger

/**
 * The identity SDK's log: Android log lines under the tag "ASDK", copied to rotating files once
 * [enableFileLogging] is called. Messages with arguments are formatted with String.format.
 * Values logged through [logD]/[logV] and JSON bodies through [parseAndMaskJson] are masked unless
 * [isDebug] is on.
 */
object AsdkLog {
    const val TAG = "ASDK"

    /** Debug mode of the SDK: logs values in full and allows screenshots. */
    @JvmStatic
    var isDebug: Boolean = false

    /** Allows screenshots of SDK screens outside debug mode. */
    @JvmStatic
    var enableSCs: Boolean = false

    /** JSON fields whose values [parseAndMaskJson] hides. */
    private val SENSITIVE_KEYS = setOf(
        "password", "pin", "token", "access_token", "refresh_token", "id_token", "dat", "code",
        "auth_code", "client_secret", "secret", "authorization", "cookie", "msisdn", "email"
    )
    private const val MASK = "****"

    private val timers = ConcurrentHashMap<String, Long>()

    @Volatile
    private var fileLogger: Logger? = null

    @JvmStatic
    fun v(message: String?, vararg args: Any?) = log(Log.VERBOSE, null, message, args)

    @JvmStatic
    fun v(t: Throwable?) = log(Log.VERBOSE, t, null, emptyArray())

    @JvmStatic
    fun d(message: String?, vararg args: Any?) = log(Log.DEBUG, null, message, args)

    @JvmStatic
    fun d(t: Throwable?) = log(Log.DEBUG, t, null, emptyArray())

    @JvmStatic
    fun d(t: Throwable?, message: String?, vararg args: Any?) = log(Log.DEBUG, t, message, args)

    @JvmStatic
    fun i(message: String?, vararg args: Any?) = log(Log.INFO, null, message, args)

    @JvmStatic
    fun i(t: Throwable?) = log(Log.INFO, t, null, emptyArray())

    @JvmStatic
    fun w(message: String?, vararg args: Any?) = log(Log.WARN, null, message, args)

    @JvmStatic
    fun w(t: Throwable?) = log(Log.WARN, t, null, emptyArray())

    @JvmStatic
    fun w(t: Throwable?, message: String?, vararg args: Any?) = log(Log.WARN, t, message, args)

    @JvmStatic
    fun e(message: String?, vararg args: Any?) = log(Log.ERROR, null, message, args)

    @JvmStatic
    fun e(t: Throwable?) = log(Log.ERROR, t, null, emptyArray())

    @JvmStatic
    fun e(t: Throwable?, message: String?, vararg args: Any?) = log(Log.ERROR, t, message, args)

    /** Logs "label value" at debug level; the value is masked unless [isDebug]. */
    @JvmStatic
    fun logD(label: String?, value: String?) = log(Log.DEBUG, null, "$label ${maskValue(value)}", emptyArray())

    /** Logs "label value" at verbose level; the value is masked unless [isDebug]. */
    @JvmStatic
    fun logV(label: String?, value: String?) = log(Log.VERBOSE, null, "$label ${maskValue(value)}", emptyArray())

    /** Starts a timer under [label]. */
    @JvmStatic
    fun startTime(label: String) {
        timers[label] = System.nanoTime()
    }

    /** Ends the timer under [label] and logs its duration; returns it in ms (-1 if it was never started). */
    @JvmStatic
    fun endTime(label: String): Long {
        val start = timers.remove(label) ?: return -1L
        val ms = (System.nanoTime() - start) / 1_000_000L
        d("%s took %d ms", label, ms)
        return ms
    }

    /**
     * Copies every log line to files at [path] rotating over [count] files of [maxBytes] bytes each:
     * the newest is "[path].0" when [count] > 1 (java.util.logging.FileHandler naming), else [path].
     */
    @JvmStatic
    @Synchronized
    fun enableFileLogging(path: String, maxBytes: Int, count: Int) {
        try {
            val handler = FileHandler(path.replace("%", "%%"), maxBytes, count, true)
            handler.formatter = object : Formatter() {
                override fun format(record: LogRecord): String =
                    "${record.millis} ${record.level.name} ${record.message}\n"
            }
            val logger = Logger.getAnonymousLogger()
            logger.useParentHandlers = false
            logger.level = Level.ALL
            logger.addHandler(handler)
            fileLogger?.handlers?.forEach { it.close() }
            fileLogger = logger
        } catch (e: Exception) {
            Log.e(TAG, "Cannot log to $path: $e")
        }
    }

    /**
     * The JSON text [json] with the values of sensitive fields replaced by a mask (in debug mode
     * too: network bodies are printed only in debug mode). Text that is not JSON is returned as is.
     */
    @JvmStatic
    fun parseAndMaskJson(json: String): String {
        val trimmed = json.trim()
        return try {
            when {
                trimmed.startsWith("{") -> mask(JSONObject(trimmed)).toString()
                trimmed.startsWith("[") -> mask(JSONArray(trimmed)).toString()
                else -> json
            }
        } catch (e: Exception) {
            json
        }
    }

    private fun mask(jsonObject: JSONObject): JSONObject {
        val keys = jsonObject.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = jsonObject.opt(key)
            when {
                key.lowercase() in SENSITIVE_KEYS -> jsonObject.put(key, MASK)
                value is JSONObject -> mask(value)
                value is JSONArray -> mask(value)
            }
        }
        return jsonObject
    }

    private fun mask(array: JSONArray): JSONArray {
        for (i in 0 until array.length()) {
            when (val value = array.opt(i)) {
                is JSONObject -> mask(value)
                is JSONArray -> mask(value)
            }
        }
        return array
    }

    private fun maskValue(value: String?): String =
        if (isDebug || value == null) value.toString() else MASK

    private fun log(priority: Int, t: Throwable?, message: String?, args: Array<out Any?>) {
        var text = when {
            message == null -> ""
            args.isEmpty() -> message
            else -> try {
                String.format(message, *args)
            } catch (e: Exception) {
                message + " " + args.joinToString(" ")
            }
        }
        if (t != null) {
            text = if (text.isEmpty()) Log.getStackTraceString(t) else text + "\n" + Log.getStackTraceString(t)
        }
        Log.println(priority, TAG, text)
        fileLogger?.let {
            val level = when (priority) {
                Log.ERROR -> Level.SEVERE
                Log.WARN -> Level.WARNING
                Log.INFO -> Level.INFO
                Log.DEBUG -> Level.FINE
                else -> Level.FINEST
            }
            it.log(level, text)
        }
    }
}
