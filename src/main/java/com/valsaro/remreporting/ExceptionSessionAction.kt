/*
 * Builds a crash session action from an exception. During construction it writes the system
 * message, user message and failure reason into the given RemReport and appends itself to that
 * report. Constructing one therefore mutates the report, and no separate call is needed. Equality
 * and hash depend only on the exception and the report.
 */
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
data class ExceptionSessionAction(
    @Transient val exception: Exception,
    @Transient val remReport: RemReport
) : SessionActionData(
    actionName = "tmoid_android_crash",
    actionStartTime = NetworkTime.getInstance().getFormattedTimeStamp()
) {
    val crashReason: String
    val crashName: String
    val apiEndTime: String
    var crashCallStackTrace: String


    var apiErrorCode: String? = null
    init {
        crashReason = exception.message.toString()
        crashName = exception::class.simpleName.toString()
        // The end time comes from a NetworkTime instance for the named host, while the start time
        // in the superclass call uses the no-argument instance.
        apiEndTime = NetworkTime.getInstance("time.google.com").getFormattedTimeStamp()
        // NO_WRAP keeps the Base64 stack trace on one line.
        crashCallStackTrace = Base64.encodeToString(Log.getStackTraceString(exception).toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP)

        if(exception is ASDKException) {
            apiErrorCode = exception.code
            remReport.systemMessage = exception.code
            remReport.userMessage = exception.message
        } else {
            remReport.systemMessage = exception.javaClass.simpleName
            // Null and empty messages both become an empty user message.
            if(exception.message == null || exception.message?.isEmpty() == true) {
                remReport.userMessage = ""
            } else {
                remReport.userMessage = exception.message
            }
        }


        // Keeps the first frame mentioning com.valsaro; if none does, the reason ends with "At:
        // null".
        var exceptionInCallstack: String? = null
        for (ste in exception.stackTrace) {
            if (ste.toString().contains("com.valsaro")) {
                exceptionInCallstack = ste.toString()
                break
            }
        }
        // When apiRoute is null the prefix is dropped, giving for example "timeout. At: ...";
        // otherwise it starts with the route's path, for example "/v1/x API returned: ".
        remReport.failureReason = (apiRoute?.let { getUriFromURL(it) + " API returned: " } ?: "") + remReport.userMessage + ". At: " + exceptionInCallstack
        // Added last, after all report fields are set.
        remReport.addAction(this)
        AsdkLog.v("ExceptionSessionAction Added : $this")
    }






    /**
     * Creates a relative uri from a full URL by removing the host information. If the
     * uri cannot be created, the decoded url will be returned.
     *
     * @param apiRoute api route
     * @return relative uri if it can be created
     */
    fun getUriFromURL(apiRoute: String): String {
        var decodeApiRoute = apiRoute
        return try {
            decodeApiRoute = Uri.decode(apiRoute)
            val url = URL(decodeApiRoute)
            // For an authority of host:8080, the result is everything after its first occurrence,
            // such as /v1/x?y=1.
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

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ExceptionSessionAction) return false

        if (exception != other.exception) return false
        if (remReport != other.remReport) return false

        return true
    }

    override fun hashCode(): Int {
        var result = exception.hashCode()
        result = 31 * result + remReport.hashCode()
        return result
    }


}
