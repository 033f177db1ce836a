/*
 * Exchanges the authorization code and transaction id left in params by GetNetworkAuthCodeTask for
 * a network token, through a signed POST to the API_NETWORK_TOKEN endpoint. runNetworkTokenTask
 * merges those values into the OAuth parameters and signs the request through buildHeaders. It
 * reports the call through initRemAction and updateRemAction, and maps the reply to a
 * NetworkAuthToken or to a service exception.
 */
package com.valsaro.datsdk.networkauthentication.tasks

import com.valsaro.commonssdk.Result
import com.valsaro.commonssdk.utils.AppLocale
import com.valsaro.commonssdk.utils.JsonUtils
import com.valsaro.commonssdk.utils.safeAsString
import com.valsaro.datsdk.networkauthentication.model.ErrorResponse
import com.valsaro.datsdk.networkauthentication.model.NetworkAuthToken
import com.valsaro.datsdk.networkauthentication.model.NetworkToken
import com.valsaro.environmentsdk.EnvironmentSdkImpl
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler
import com.valsaro.networkhandler.operations.NetworkCallable
import com.valsaro.popsigning.PopSigningImpl
import com.valsaro.remreporting.RemTask
import okhttp3.Response
import com.google.gson.JsonObject
import zg.RunTimeData

/**
 * Runs as a RemTask step after the auth code task and reads that task's output from the shared
 * params map.
 */
class GetNetworkTokenTask(private val runTimeData: RunTimeData) : RemTask() {

    override suspend fun runTask(params: HashMap<String, String?>, previousTaskResult: Result<*>?): Any {
        return runNetworkTokenTask(params)
    }

    /**
     * params must hold non-null values for "aka_dat_string", "authorization_code" and "sys_txn_id
     * -> transaction_code"; if any is missing, its cast throws.
     */
    suspend fun runNetworkTokenTask(params: HashMap<String, String?>): Result<*> {
        val url = EnvironmentSdkImpl.getEnvironmentConfig(this.runTimeData.environment, "API_NETWORK_TOKEN")
        val xDat = params["aka_dat_string"] as String
        // A copy is taken so that the added keys do not change runTimeData.authData.oauthParams.
        val requestData = this.runTimeData.authData.oauthParams.toMutableMap()
        requestData["authorizationCode"] = params["authorization_code"] as String
        requestData["trans_id"] = params["sys_txn_id -> transaction_code"] as String
        // A caller-supplied acr_values value is kept; "loa1" is filled in only when the key is
        // absent.
        if (!requestData.containsKey("acr_values")) {
            requestData["acr_values"] = "loa1"
        }
        val requestPayload: JsonObject = JsonUtils.getGson().toJsonTree(requestData) as JsonObject
        val headers = buildHeaders(xDat, requestPayload.safeAsString())
        val networkCallable = NetworkCallable<Any>()
        initRemAction(url, "ras")
        val networkResult = networkCallable
            .applyHeaders(headers)
            .applyUrl(url)
            .applyRequestMethod("POST")
            .applyPayload(requestPayload.safeAsString()).call()
        if (networkResult != null) {
            val respBody: String? = (networkResult as Response).body?.string()

            if (respBody.isNullOrEmpty()) {
                var result = Result.ExceptionError(
                    CustomException.TMOErrorServerError(
                        ExceptionCode.TMO_ERROR_SERVER_ERROR.errorCode,
                        " response body is null or empty for $url"
                    )
                )
                updateRemAction(params, 0, result.exception.message!!, requestPayload)
                return result
            }
            // The status and raw body are reported before parsing, as in GetNetworkAuthCodeTask.
            updateRemAction(params, networkResult.code, respBody!!, requestPayload)

            return if (networkResult.isSuccessful) {
                val networkToken = JsonUtils.getGson().fromJson(respBody, NetworkToken::class.java)
                // Only these six fields are carried from the parsed reply into the returned token.
                val networkAuthToken = NetworkAuthToken(networkToken.access_token, networkToken.access_token_type,
                networkToken.access_token_ttl, networkToken.user_id, networkToken.tmobileid, networkToken.id_tokens)

                Result.Success(networkAuthToken)
            } else {
                val errorResponse = JsonUtils.getGson().fromJson(respBody, ErrorResponse::class.java)
                // Unmapped statuses fall back to TMO_ERROR_SERVER_ERROR.
                val errorCode = ExceptionCode.get(networkResult.code.toString()) ?: ExceptionCode.TMO_ERROR_SERVER_ERROR
                // Only error_description is used for the message; there is no fallback to another
                // field.
                Result.ExceptionError(ExceptionHandler
                                .getInstance()
                                .getServiceException(
                                    errorCode,
                                    errorResponse.error_description))
            }

        } else {

            var result = Result.ExceptionError(
                CustomException.TMOErrorServerError(
                    ExceptionCode.TMO_ERROR_SERVER_ERROR.errorCode, " response is null for $url"
                )
            )
            updateRemAction(params, 0, result.exception.message!!, requestPayload)
            return result
        }

    }

    /**
     * The "aka_dat_string" value arrives here and is sent as the authorization header rather than
     * as X-DAT.
     */
    suspend fun buildHeaders(authorization: String, requestPayload: String): HashMap<String, String?> {
        val headers = HashMap<String, String?>()
        headers["content-type"] = "application/json; charset=utf-8"
        headers["Accept"] = "application/json; charset=utf-8"
        headers["accept-language"] = AppLocale.getValue(this.runTimeData.locale)
        headers["authorization"] = authorization
        // The signature covers a form of the payload with every "/" written as "\/", so "a/b" is
        // signed as "a\/b"; the body that is sent is left unchanged.
        val requestBody = requestPayload.replace("/", "\\/", false)
        headers["x-authorization"] = PopSigningImpl().signPostWithPopWithBase64(headers, requestBody)
        return headers
    }
}
