/*
 * Treats each non-null result of the base call as an OkHttp Response and records it into an API
 * session action and the shared PrimaryAppParams before returning it. updateRemReport logs timing
 * and HTTP status, marks success only on 200, and otherwise parses the body for an error code and
 * description. The built action then goes to GenerateRemReport with the params' flow.
 */
package com.valsaro.remmodule

import android.content.Context
import androidx.annotation.Keep
import com.valsaro.commonssdk.sessionaction.SessionAction
import com.valsaro.commonssdk.utils.JsonUtils
import com.valsaro.commonssdk.utils.getStringOrEmpty
import com.valsaro.commonssdk.utils.safeAsString
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.networkhandler.operations.NetworkCallable
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import com.google.gson.Gson

/**
 * A [NetworkCallable] implementation which will update & save the REM Report based on the server [Response]
 *
 *
 *
 * @property context the [Context] to be used for saving the REM Report
 * @property initRegSessionActionBuilder the [SessionAction.Builder] containing the required information for creating the API session action
 * @property primaryAppParams the [PrimaryAppParams] which contains the required information to be updated
 */
@Keep
internal class RemNetworkCallable<T>(
        val context: Context,
        val initRegSessionActionBuilder: SessionAction.Builder,
        val primaryAppParams: PrimaryAppParams): NetworkCallable<T>() {

    companion object {
        /**
         * Byte cap for peekBody; longer bodies are cut off and may then fail JSON parsing.
         */
        const val BUF_SIZE = 16384L

        const val ERROR = "error"
        const val ERROR_CODE1 = "error-code"
        const val ERROR_CODE2 = "error_code"
        const val ERROR_DESC1 = "error_description"
        const val ERROR_DESC2 = "error-description"
        const val NOT_FOUND = "Not Found"
        const val SYS_ERROR_CODE = "sys_error_code"
        const val SYS_ERROR_DETAIL = "sys_error_detail"
    }

    @Throws(ASDKException::class)
    override fun call(): T? {
        return super.call().also {
            it?.let {
                // Requires T to be okhttp3.Response; any other non-null result makes this cast
                // throw ClassCastException.
                updateRemReport(it as okhttp3.Response)
            }
        }
    }

    /**
     * Method to set common session action record data.
     * @param response The response.
     */
    @Throws(ASDKException::class)
    fun updateRemReport(response: okhttp3.Response) {
        // peekBody copies the bytes without consuming the response, so the caller of call can
        // still read the body afterwards.
        val responseBody = response.peekBody(BUF_SIZE).string()

        initRegSessionActionBuilder.addTimestamp("apiStartTime", response.sentRequestAtMillis)
        initRegSessionActionBuilder.addTimestamp("apiEndTime", response.receivedResponseAtMillis)
        initRegSessionActionBuilder.addExtraAction(Pair("apiHttpStatus", "${response.code}"))

        try {
            val gson: Gson = JsonUtils.gson
            // Only exactly 200 counts as success; 201 or 204, for example, go to the failure
            // branch and have their body parsed as JSON.
            if (response.code == 200) {
                primaryAppParams.SYSTEMMESSAGE = null
                primaryAppParams.USERMESSAGE = null
                primaryAppParams.FAILUREREASON = null
                primaryAppParams.status = "success"
            } else {
                primaryAppParams.SYSTEMMESSAGE = null
                primaryAppParams.USERMESSAGE = null
                primaryAppParams.status = "failed"
                // Set before parsing so that, if the body is not JSON, the reason still carries
                // the status, for example ending in " API returned: 401".
                primaryAppParams.FAILUREREASON = url + " API returned: " + response.code
                val jsonObject = JSONObject(responseBody)
                // The user message comes from the sys_error_code entry when sys_error_detail is present
                var errorDescription:String = ""
                // If neither sys_error_detail nor error is present, the description stays empty.
                // When sys_error_detail is present but sys_error_code is absent, JSONObject.get
                // throws JSONException and control jumps to the catch.
                if(jsonObject.has(SYS_ERROR_DETAIL)) {
                    val sysErrorObject = gson.fromJson(jsonObject.get(SYS_ERROR_CODE).toString(), com.google.gson.JsonElement::class.java)
                   // Check whether string or json object. if not it can be string error
                    errorDescription = when(sysErrorObject) {
                        is com.google.gson.JsonObject -> getStringOrEmpty(JSONObject(sysErrorObject.toString()),ERROR_DESC1,ERROR_DESC2,SYS_ERROR_CODE, defaultValue=NOT_FOUND)
                        else -> safeAsString(sysErrorObject)
                    }

                } else if(jsonObject.has(ERROR)) {
                    errorDescription = getStringOrEmpty(jsonObject,ERROR_DESC1,ERROR_DESC2,SYS_ERROR_CODE, defaultValue=NOT_FOUND)
                }
                val errorCode: String = getStringOrEmpty(jsonObject,ERROR_CODE1,ERROR_CODE2,ERROR, defaultValue=NOT_FOUND)
                primaryAppParams.SYSTEMMESSAGE = errorCode
                primaryAppParams.USERMESSAGE = errorDescription
                primaryAppParams.status = "failed"
                // Replaces the status-code reason set above with the parsed user message.
                primaryAppParams.FAILUREREASON = url + " API returned: " + primaryAppParams.USERMESSAGE

                with(initRegSessionActionBuilder) {
                    addExtraAction(Pair("apiErrorCode", primaryAppParams.SYSTEMMESSAGE))
                    addExtraActionWithJsonInnerAction("apiResponseBody", "responseBody", jsonObject)
                    // A payload that is not a JSON object makes JSONObject throw; the catch then
                    // adds the raw body as well, on top of the extras already added.
                    payload?.let {
                        addExtraActionWithJsonInnerAction("apiRequest", "requestBody", JSONObject(it))
                    }
                }
            }
        } catch (e: JSONException) {
            initRegSessionActionBuilder.addExtraActionWithInnerAction("apiResponseBody", "response", responseBody)
        }
        // Reached after either branch or the catch, so each response yields one recorded action
        // unless another exception type escapes.
        GenerateRemReport.addSessionAction(context, initRegSessionActionBuilder.build(), primaryAppParams.flow)
    }


}
