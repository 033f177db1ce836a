/*
 * Records timing and outcome data for a network call, for REM reporting. A subclass calls
 * initRemAction before its request to stamp the start time, route and provider. It calls
 * updateRemAction afterwards to stamp the end time and status. For a non-2xx code that call also
 * stores the response and a masked copy of the request, then appends the record to the
 * "sessionActions" list kept in the shared opData map. Each task holds one NetworkSessionAction,
 * so calling updateRemAction twice puts the same object in the list twice.
 */
package com.valsaro.remreporting

import androidx.annotation.Keep
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.valsaro.commonssdk.CommonConstants
import com.valsaro.commonssdk.Task
import com.valsaro.commonssdk.ntp.NetworkTime

@Keep
abstract class RemTask : Task() {
    private val networkSessionActionData: NetworkSessionAction = NetworkSessionAction()

    companion object {

        @Keep
        fun getSessionActions(opData: HashMap<String, Any?>): MutableList<SessionActionData> {
            // When the key is missing or null, a new ArrayList is stored under it, so later calls
            // on the same map share one list.
            var sessionActions = opData["sessionActions"] as MutableList<SessionActionData>?
            if (sessionActions == null) {
                sessionActions = ArrayList<SessionActionData>()
                opData["sessionActions"] = sessionActions
            }
            return sessionActions
        }
    }

    /**
     * Rebuilds objects and arrays recursively with masked values; any other element, including
     * JSON null, is returned as it is.
     */
    private fun sanitizeJson(jsonElement: JsonElement): JsonElement =
        if (jsonElement.isJsonObject) sanitizeJsonObject(jsonElement.asJsonObject) else {
            if (jsonElement.isJsonArray) {
                sanitizeJsonArray(jsonElement as JsonArray)
            } else jsonElement
        }


    /**
     * Keeps element order and copies primitives unchanged; only values inside nested objects are
     * masked.
     */
    private fun sanitizeJsonArray(jsonArray: JsonArray): JsonArray {
        val sanitizedJsonArray = JsonArray()
        for (jsonElement in jsonArray) {
            when {
                jsonElement.isJsonArray -> {
                    sanitizedJsonArray.add(sanitizeJsonArray(jsonElement as JsonArray))
                }
                jsonElement.isJsonObject -> {
                    sanitizedJsonArray.add(sanitizeJsonObject(jsonElement as JsonObject))
                }
                else -> {
                    sanitizedJsonArray.add(jsonElement)
                }
            }
        }
        return sanitizedJsonArray
    }

    /**
     * Builds a new object, so the request passed in keeps its real values.
     */
    private fun sanitizeJsonObject(jsonObject: JsonObject): JsonObject {
        val sanitizedJsonObject = JsonObject()
        for (key in jsonObject.keySet()) {
            val jsonElement = jsonObject[key]
            when {
                jsonElement.isJsonObject -> {
                    sanitizedJsonObject.add(key, sanitizeJsonObject(jsonElement.asJsonObject))
                    continue
                }
                jsonElement.isJsonArray -> {
                    sanitizedJsonObject.add(key, sanitizeJsonArray(jsonElement as JsonArray))
                    continue
                }
            }
            // masked keys keep only a placeholder for string values; other primitives are dropped
            if (CommonConstants.INSTANCE.remMaskedKeySet.contains(key) && jsonElement.isJsonPrimitive) {
                if ((jsonElement as JsonPrimitive).isString) {
                    sanitizedJsonObject.remove(key)
                    sanitizedJsonObject.addProperty(key, "*****")
                }
            } else {
                sanitizedJsonObject.add(key, jsonElement)
            }
        }
        return sanitizedJsonObject
    }

    /**
     * Appends the given actions to the opData list, creating the list first if it does not exist.
     */
    fun addSessionActions(
        sessionActions: MutableList<SessionActionData>,
        opData: HashMap<String, Any?>
    ) {
        val remSessionActions = getSessionActions(opData)
        remSessionActions.addAll(sessionActions)
    }

    /**
     * Must run before updateRemAction, which only sets the end time, status and failure details.
     */
    fun initRemAction(url: String, apiProvider: String) {
        networkSessionActionData.apiStartTime = NetworkTime.getInstance().getFormattedTimeStamp()
        networkSessionActionData.apiRoute = url
        networkSessionActionData.apiProvider = apiProvider
    }

    fun updateRemAction(
        opData: HashMap<String, Any?>,
        responseCode: Int,
        response: String,
        request: JsonObject
    ) {
        networkSessionActionData.apiEndTime = NetworkTime.getInstance().getFormattedTimeStamp()
        networkSessionActionData.apiHttpStatus = responseCode.toString()
        // Only codes outside 200–299 record failure details: 404 or 199 do, 200 and 299 do not.
        if (200 > responseCode || responseCode >= 300) {
            val jsonSanitizedElement =
                sanitizeJson(request)
            networkSessionActionData.updateFailedResponse(
                response,
                jsonSanitizedElement
            )
        }
        getSessionActions(opData).add(networkSessionActionData)
    }

    /**
     * Copies the session number and UUID into the same record that updateRemAction adds to the
     * list.
     */
    fun updateSessionDetailsRemAction(sessionDetailsForRem: SessionDetailsForRem) {
        networkSessionActionData.updateSessionDetails(sessionDetailsForRem)
    }
}
