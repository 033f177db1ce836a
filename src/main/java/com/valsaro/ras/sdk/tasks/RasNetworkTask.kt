/*
 * Base for tasks that POST a JSON body and turn the HTTP reply into a Result<RasResult>.
 * runNetworkCall builds and signs the headers, resolves the URL from the environment config and
 * sends the request with one retry. handleResponse then routes by status code, and subclasses
 * handle 2xx replies through handleSuccessResponse. Every error path goes through handleError,
 * which builds a FailedResult with the HTTP code, updates the REM action and attaches the session
 * actions collected in the shared opData map.
 */
package com.valsaro.ras.sdk.tasks

import app.auth.AuthRunTimeData
import app.auth.BaseTask
import com.valsaro.commonssdk.Result
import com.valsaro.commonssdk.utils.AppLocale
import com.valsaro.commonssdk.utils.DeviceUtils
import com.valsaro.commonssdk.utils.JsonUtils
import com.valsaro.environmentsdk.EnvironmentSdkImpl
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.exception.ExceptionSingleton
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException
import com.valsaro.exceptionhandlersdk.exception.service.ServiceException
import com.valsaro.exceptionhandlersdk.exception.system.SystemException
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import com.valsaro.networkhandler.operations.NetworkCallable
import com.valsaro.popsigning.PopSigningImpl
import com.valsaro.ras.sdk.FailedResult
import com.valsaro.ras.sdk.NoResult
import com.valsaro.ras.sdk.RasResult
import com.valsaro.ras.sdk.SprintUserResult
import com.valsaro.ras.sdk.models.SprintUserResponse
import com.valsaro.remreporting.RemTask
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import okhttp3.Response
import java.net.HttpURLConnection

abstract class RasNetworkTask(
    runTimeData: AuthRunTimeData,
    private val oauthParamsMap: Map<String, String>
) : BaseTask<RasResult>(NoResult(), runTimeData) {

    /**
     * Returns a mutable map so that runNetworkCall can add the signed x-authorization header
     * afterwards; the token goes into authorization exactly as given.
     */
    fun buildHeaders(datToken: String): HashMap<String, String> {
        val headers = HashMap<String, String>()
        headers["content-type"] = "application/json; charset=utf-8"
        headers["accept-language"] = AppLocale.getValue(runTimeData.language)
        headers["x-device-id"] = DeviceUtils.getDeviceIdEncrypted()
        headers["authorization"] = datToken

        return headers
    }

    protected suspend fun runNetworkCall(
        map: HashMap<String, Any?>,
        jsonReqObj: JsonObject,
        configKey: String,
        event: String,
        datToken: String
    ): Any? {
        try {
            val headers = buildHeaders(datToken)
            // The signature covers the headers and body as they stand here, so it has to be
            // computed before x-authorization is added. The payload below uses the same toString()
            // output, so the signed body and the sent body match.
            val popToken = PopSigningImpl().signPostWithPop(headers, jsonReqObj.toString())
            headers["x-authorization"] = popToken

            val url = EnvironmentSdkImpl.getEnvironmentConfig(runTimeData.environment, configKey)
            val networkCallable = NetworkCallable<Any>().apply {
                applyUrl(url)
                applyHeaders(headers)
                applyRequestMethod("POST")
                applyPayload(jsonReqObj.toString())
                applyNumberOfRetries(1)
            }
            // Called before the request goes out; the response and error handlers later update the
            // action through the same map.
            initRemAction(url, event)
            // A null result from call() is passed on as a null Response, which handleResponse
            // treats as a network timeout.
            return handleResponse(jsonReqObj, networkCallable.call() as Response?, map)

        } catch (e: Exception) {
            e.printStackTrace()
            AsdkLog.d(e)
            // Any exception from building, sending or handling the request ends here, reported
            // with HTTP code 0.
            return handleError(e, 0, jsonReqObj, map)
        }
    }

    /**
     * Each entry is added as a string property, and a key already present in the body is
     * overwritten.
     */
    fun addOauthParams(jsonObject: JsonObject) {
        for (key in oauthParamsMap.keys) {
            jsonObject.addProperty(key, oauthParamsMap.getValue(key))
        }
    }

    fun handleError(
        e: Exception?,
        httpResponseCode: Int,
        reqBody: JsonObject,
        opData: HashMap<String, Any?>
    ): Result.Error<RasResult> {
        // When no exception is passed, the error is derived from the status code, for example the
        // 0 of a timeout.
        val exception = e
            ?: ExceptionSingleton.getHttpError(httpResponseCode)

        val message: String = exception.message ?: "Unknown error"

        return if (exception is ASDKException) {
            // The exception's code string is parsed as an Int, and a null code becomes -1;
            // otherwise both branches build the same result.
            val failedResult = FailedResult((exception.code?.toInt() ?: -1), message)
            failedResult.httpResponseCode = httpResponseCode
            updateRemAction(opData, httpResponseCode, message, reqBody)
            failedResult.addSessionActions(RemTask.getSessionActions(opData))
            Result.Error(failedResult)
        } else {
            val failedResult = FailedResult(-1, message)
            failedResult.httpResponseCode = httpResponseCode
            updateRemAction(opData, httpResponseCode, message, reqBody)
            failedResult.addSessionActions(RemTask.getSessionActions(opData))
            Result.Error(failedResult)
        }
    }

    fun handleResponse(
        reqJsonObj: JsonObject,
        response: Response?,
        opData: HashMap<String, Any?>
    ): Result<RasResult> {
        return if (response != null) {
            try {
                // The first matching branch wins. For example, 201 goes to the subclass, 303 is
                // parsed as a user response, 400 is parsed as a server error body, 401 becomes a
                // DAT token mismatch, 404 or 500 becomes a fallback-login error, and 402, 502 or
                // any other code is parsed like a 400.
                when (response.code) {
                    in 200..299 -> {
                        handleSuccessResponse(reqJsonObj, response, opData)
                    }
                    HttpURLConnection.HTTP_SEE_OTHER -> {
                        parseSuccessResponse(reqJsonObj, response, opData)
                    }
                    HttpURLConnection.HTTP_BAD_REQUEST -> {
                        parseFailedResponse(reqJsonObj, response, opData)
                    }
                    HttpURLConnection.HTTP_UNAUTHORIZED -> {
                        // The body is not read on this path, so it is closed here.
                        response.close()
                        val errorCode = ExceptionCode.DAT_TOKEN_MISMATCH
                        handleError(
                            ExceptionHandler.getInstance()
                                .getCustomException(errorCode, errorCode.errorDescription), response.code, reqJsonObj, opData
                        )
                    }
                    in 403..500 -> {
                        // Clears the inherited failedTask before reporting the fallback-login
                        // error.
                        failedTask = null
                        response.close()
                        handleError(ServiceException.FallBackLoginException(), response.code, reqJsonObj, opData)
                    }
                    else -> {
                        failedTask = null
                        parseFailedResponse(reqJsonObj, response, opData)
                    }
                }
            } catch (je: JsonSyntaxException) {
                // Only JsonSyntaxException is caught here, so other exceptions thrown while handling the response
                // reach the catch in runNetworkCall.
                handleError(SystemException.ParseException(), response.code, reqJsonObj, opData)
            }

        } else {
            // A missing response is reported as a network timeout with code 0.
            handleError(CustomException.TMOErrorNetworkTimeOut(), 0, reqJsonObj, opData)
        }

    }

    /**
     * Receives only 2xx replies and is responsible for reading the body.
     */
    abstract fun handleSuccessResponse(
        jsonReqObj: JsonObject,
        response: Response?,
        map: HashMap<String, Any?>
    ) : Result<RasResult>

    /**
     * Used for 303 replies. If Gson returns null for the body, the !! throws a
     * NullPointerException, which is not a JsonSyntaxException and so reaches the catch in
     * runNetworkCall.
     */
    private fun parseSuccessResponse(jsonReqObj: JsonObject, response: Response, map: HashMap<String, Any?>): Result<RasResult> {
        return response.body?.string()?.let { json ->
            updateRemAction(map, response.code, json, jsonReqObj)
            val sprintUserResponse = JsonUtils.gson.fromJson(json, SprintUserResponse::class.java)!!
            val sprintUserResult = SprintUserResult(sprintUserResponse)
            sprintUserResult.httpResponseCode = response.code
            sprintUserResult.addSessionActions(RemTask.getSessionActions(map))
            Result.Success(sprintUserResult)

        } ?: run {
            // A reply with no body falls back to the generic HTTP error for its status code.
            handleError(ExceptionSingleton.getHttpError(response.code), response.code, jsonReqObj, map)
        }
    }

    fun parseFailedResponse(jsonReqObj: JsonObject, response: Response, opData: HashMap<String, Any?>):
            Result.Error<RasResult> {
        // A blank body, which parses to null, takes the missing-body path below.
        return response.body?.string()?.takeIf { it.isNotBlank() }?.let { json ->
            updateRemAction(opData, response.code, json, jsonReqObj)
            // The server's error JSON maps directly onto FailedResult, including its code and
            // message fields.
            val failedResult = JsonUtils.gson.fromJson(json, FailedResult::class.java)
            failedResult.httpResponseCode = response.code
            failedResult.addSessionActions(RemTask.getSessionActions(opData))
            updateRemAction(opData, response.code, json, jsonReqObj)
            // Keeps the parsed failure in the shared map under "RetryFailedResult" so that later
            // steps can read it.
            opData["RetryFailedResult"] = failedResult
            failedTask = null

            Result.Error(failedResult)

        } ?: handleError(ExceptionSingleton.getHttpError(response.code), response.code, jsonReqObj, opData)
    }
}
