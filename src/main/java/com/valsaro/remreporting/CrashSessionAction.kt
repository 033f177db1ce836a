package com.valsaro.remreporting

import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.annotation.Keep
import com.valsaro.commonssdk.ntp.NetworkTime
import com.valsaro.commonssdk.utils.JsonUtils
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import java.net.MalformedURLException
import java.net.URL
import java.nio.charset.StandardCharsets

@Keep
/**
 * Create an exception session action
 *
 */
data class CrashSessionAction(
    @Transient val exception: Exception,

) : SessionActionData(
    actionName = "tmoid_android_crash",
    actionStartTime = NetworkTime.getInstance().getFormattedTimeStamp()
) {
    val crashReason: String
    val crashName: String
    val apiEndTime: String
    override var status: String
    var crashCallStackTrace: String
    var apiErrorCode: String? = null
    init {
        crashReason = exception.message.toString()
        crashName = exception::class.simpleName.toString()
        // Start time comes from the default instance while end time queries this named server, so
        // the two stamps may come from different sources.
        apiEndTime = NetworkTime.getInstance("time.google.com").getFormattedTimeStamp()
        status = "failed"
        // NO_WRAP keeps the encoded trace on a single line inside the JSON report.
        crashCallStackTrace = Base64.encodeToString(Log.getStackTraceString(exception).toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP)

        if(exception is ASDKException) {
            apiErrorCode = exception.code
            systemMessage = exception.code
            userMessage = exception.message
        } else {
            systemMessage = exception.javaClass.simpleName
            // A null message becomes an empty user message instead of the text "null", unlike
            // crashReason above.
            if(exception.message == null || exception.message?.isEmpty() == true) {
                userMessage = ""
            } else {
                userMessage = exception.message
            }
        }


        var exceptionInCallstack: String? = null
        // Keeps only the first frame in a com.valsaro package; if none matches, the reason ends
        // with "At: null".
        for (ste in exception.stackTrace) {
            if (ste.toString().contains("com.valsaro")) {
                exceptionInCallstack = ste.toString()
                break
            }
        }
        // With no apiRoute the prefix is dropped, giving e.g. "timeout. At:
        // com.valsaro.X.run(X.kt:10)".
        failureReason = (apiRoute?.let { getUriFromURL(it) + " API returned: " } ?: "") + userMessage + ". At: " + exceptionInCallstack
    }

    /**
     * Creates a relative uri from a full URL by removing the host information. If the
     * uri cannot be created, the decoded url will be returned.
     *
     * @param apiRoute api route
     * @return relative uri if it can be created
     */
    private fun getUriFromURL(apiRoute: String): String {
        var decodeApiRoute = apiRoute
        return try {
            decodeApiRoute = Uri.decode(apiRoute)
            val url = URL(decodeApiRoute)
            val urlPath = url.authority
            decodeApiRoute.substring(decodeApiRoute.indexOf(urlPath) + urlPath.length)

        } catch (e: MalformedURLException) {
            AsdkLog.e(e, "while trying to create URL object for %s", decodeApiRoute)
            decodeApiRoute
        }
    }

    override fun toString(): String {
        return JsonUtils.prettyGson.toJson(this)
    }

    /**
     * Equality and hash use only the exception, ignoring timestamps and messages.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CrashSessionAction) return false

        if (exception != other.exception) return false

        return true
    }

    override fun hashCode(): Int {
        var result = exception.hashCode()

        return result
    }

}
