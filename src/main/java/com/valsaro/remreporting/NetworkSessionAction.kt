/*
 * Records one network call as a session action, holding its route, provider, timing, HTTP status,
 * error code and string maps of request and response details. updateRemReport parses a JSON
 * response into ErrorResponse, marks the given RemReport as success or failed, then appends this
 * action to it and logs it. updateFailedResponse parses the same way but writes the failure onto
 * this action's own status and message fields. updateSessionDetails copies the session number and
 * uuid into the response map.
 */
package com.valsaro.remreporting

import androidx.annotation.Keep
import com.valsaro.commonssdk.ntp.NetworkTime
import com.valsaro.commonssdk.utils.JsonUtils
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import com.google.gson.JsonElement
import com.google.gson.JsonParseException

@Keep
data class NetworkSessionAction(
    override var apiRoute: String? = null,
    var apiProvider: String? = null,
    var apiStartTime: String = NetworkTime.getInstance().getFormattedTimeStamp(),
    var apiEndTime: String? = null,
    var apiHttpStatus: String? = null,
    var apiResponseBody: MutableMap<String, String>? = null,
    var apiRequest: MutableMap<String, String>? = null,
    var apiErrorCode: String? = null
) : SessionActionData() {

    private fun updateRequestBodyMap(key: String, value: String) {
        // A null map is replaced by a new one on first write, and an existing key is overwritten.
        apiRequest = (apiRequest ?: mutableMapOf<String, String>()).apply { this[key] = value }
    }

    private fun updateResponseBodyMap(key: String, value: String) {
        apiResponseBody = (apiResponseBody ?: mutableMapOf<String, String>()).apply { this[key] = value }
    }

    override fun toString(): String {
        return JsonUtils.prettyGson.toJson(this)
    }


      fun updateRemReport(remReport: RemReport, responseStr: String? = null, requestBodyStr: String? = null): NetworkSessionAction{
        try {
            // Parsing runs only when both strings are given; otherwise the action is still added
            // to the report with no result recorded.
            if (responseStr != null && requestBodyStr != null) {
                val response =
                    JsonUtils.gson.fromJson(responseStr, ErrorResponse::class.java)
                        ?: throw JsonParseException("Empty response body")
                // Success needs both errorDescription and errorCode null or empty; a body carrying
                // only a uuid therefore counts as success and still has its uuid stored below.
                if (response.errorDescription.isNullOrEmpty() && response.errorCode.isNullOrEmpty()) {
                    remReport.status = "success"
                } else {
                    // error wins over statusCode, and if both are empty apiErrorCode keeps its
                    // earlier value.
                    if (!response.error.isNullOrEmpty()) {
                        apiErrorCode = response.error
                    } else if (!response.statusCode.isNullOrEmpty()) {
                        apiErrorCode = response.statusCode
                    }
                    updateResponseBodyMap("responseBody", responseStr)
                    updateRequestBodyMap("requestBody", requestBodyStr)
                    remReport.systemMessage = JsonUtils.getStringOrEmpty(arrayOf(response.errorCode, response.error), "Not Found")
                    remReport.userMessage = response.errorDescription
                    remReport.status = "failed"
                    remReport.failureReason = "$apiRoute API returned: ${remReport.userMessage}"
                }
                response.sessionNumber?.let { sessionNumber ->
                    updateResponseBodyMap("sessionNumber", sessionNumber)
                }
                response.uuid?.let { uuid ->
                    updateResponseBodyMap("uuid", uuid)
                }
            }
        }
        catch (e: JsonParseException) {
            // On a parse failure the raw text is kept under "response" and the report's status is
            // left untouched.
            updateResponseBodyMap("response", responseStr ?: "")
        }
        // Runs on every path, including parse failure and missing input.
        remReport.addAction(this)
        AsdkLog.v("NetworkSessionAction Added : " + this.toString())

        return this
    }

    fun updateFailedResponse(responseStr: String, requestBodyStr: JsonElement) {
            try {
                val response =
                    JsonUtils.gson.fromJson(responseStr, ErrorResponse::class.java)
                        ?: throw JsonParseException("Empty response body")
                // The inverse of the success test above; when no error fields are present, status
                // is not changed here.
                if (!response.errorDescription.isNullOrEmpty() || !response.errorCode.isNullOrEmpty()) {
                    if (!response.error.isNullOrEmpty()) {
                        apiErrorCode = response.error
                    } else if (!response.statusCode.isNullOrEmpty()) {
                        apiErrorCode = response.statusCode
                    }
                    updateResponseBodyMap("responseBody", responseStr)
                    updateRequestBodyMap("requestBody", requestBodyStr.toString())
                    systemMessage = JsonUtils.getStringOrEmpty(arrayOf(response.errorCode, response.error), "Not Found")
                    userMessage = response.errorDescription
                    status = "failed"
                    failureReason = "$apiRoute API returned: $userMessage"
                }
                response.sessionNumber?.let { sessionNumber ->
                    updateResponseBodyMap("sessionNumber", sessionNumber)
                }
                response.uuid?.let { uuid ->
                    updateResponseBodyMap("uuid", uuid)
                }
            } catch (e: JsonParseException) {
                // Unlike updateRemReport, a parse failure here marks the action failed and also
                // keeps the request body.
                status = "failed"
                updateRequestBodyMap("requestBody", requestBodyStr.toString())
                updateResponseBodyMap("response", responseStr)
            }
    }

    fun updateSessionDetails(sessionDetailsForRem: SessionDetailsForRem) {
        sessionDetailsForRem.let {
            // Null values are skipped, so earlier entries under these keys survive.
            it.sessionNumber?.let { sessionNumber ->
                updateResponseBodyMap("sessionNumber", sessionNumber)
            }
            it.uuid?.let { uuid ->
                updateResponseBodyMap("uuid", uuid)
            }
        }
    }
}
