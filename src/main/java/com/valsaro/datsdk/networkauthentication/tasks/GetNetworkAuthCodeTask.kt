/*
 * Requests a network authorization code by POSTing signed device, carrier, app and OAuth data to
 * an endpoint chosen by environment and client, and wraps the reply in a Result.
 * runNetworkAuthCodeTask builds the request and asks buildHeaders for a signed header set. It
 * records the call with initRemAction before sending and updateRemAction after every outcome. On
 * success it writes "authorization_code" and "sys_txn_id -> transaction_code" into the shared
 * params map, where GetNetworkTokenTask reads them back.
 */
package com.valsaro.datsdk.networkauthentication.tasks

import com.valsaro.commonssdk.Result
import com.valsaro.commonssdk.models.RunTimeVariables
import com.valsaro.commonssdk.ntp.NetworkUtils
import com.valsaro.commonssdk.utils.AppLocale
import com.valsaro.commonssdk.utils.DeviceUtils
import com.valsaro.commonssdk.utils.JsonUtils
import com.valsaro.commonssdk.utils.safeAsString
import com.valsaro.datsdk.networkauthentication.model.App
import com.valsaro.datsdk.networkauthentication.model.Device
import com.valsaro.datsdk.networkauthentication.model.NDASAuthenticateErrorResponseV1
import com.valsaro.datsdk.networkauthentication.model.NDASAuthenticateRequestV1
import com.valsaro.datsdk.networkauthentication.model.NDASAuthenticateSuccessResponseV1
import com.valsaro.environmentsdk.EnvironmentSdkImpl
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler
import com.valsaro.networkhandler.operations.NetworkCallable
import com.valsaro.popsigning.PopSigningImpl
import com.valsaro.popsigning.RsaKeyPairHelper
import com.valsaro.remreporting.RemTask
import okhttp3.Response
import com.google.gson.JsonObject
import zg.AllowedCarriersHelper
import zg.RunTimeData

/**
 * Runs as a RemTask step and takes its inputs from runTimeData and the params map, which it also
 * mutates.
 */
class GetNetworkAuthCodeTask(private val runTimeData: RunTimeData) : RemTask() {

    /**
     * The previous task's result is ignored; all chaining between tasks goes through the params
     * map.
     */
    override suspend fun runTask(params: HashMap<String, String?>, previousTaskResult: Result<*>?): Any {
        return runNetworkAuthCodeTask(params)
    }

    suspend fun runNetworkAuthCodeTask(params: HashMap<String, String?>): Result<*> {
        val SDK_DEMO = "TWorldNetAuth"
        // The "_T_LIFE" suffix is used only when both checks hold, for example environment "PROD"
        // with client id "TWorldNetAuth" looks up "API_NETWORK_DEVICE_AUTH_T_LIFE"; any other
        // environment or client uses the plain key.
        val url = if(runTimeData.environment == "PROD"
            && runTimeData.getClientInfo().getClientId() == SDK_DEMO) {
            // separate endpoint for this client in production
            EnvironmentSdkImpl.getEnvironmentConfig(this.runTimeData.environment, "API_NETWORK_DEVICE_AUTH" + "_T_LIFE")
        } else {
            EnvironmentSdkImpl.getEnvironmentConfig(this.runTimeData.environment, "API_NETWORK_DEVICE_AUTH")
        }
        val carrierInfo = AllowedCarriersHelper(RunTimeVariables.getInstance().allowedCarriers).getCarrierTokenInfo()
        // Missing carrier info turns into empty strings, so the Device is always built with
        // non-null imsi and imei.
        val imsi = carrierInfo?.imsi ?: ""
        val imei = carrierInfo?.imei ?: ""
        val deviceId = DeviceUtils.getDeviceIdEncrypted()
        val networkType = NetworkUtils.getNetworkType().networkType
        val networkAuthRequest = NDASAuthenticateRequestV1(
            Device(deviceId, network = networkType, imsi = imsi, imei = imei),
            App(fcm_id = runTimeData.authData.fcmId, rsa_pubkey = RsaKeyPairHelper.getEncodedRSAPublicKey() ,
                locale = AppLocale.getValue(this.runTimeData.locale)),
            runTimeData.authData.oauthParams)
        // Both the signature and the request body are produced from this one tree with
        // safeAsString, so the payload that is signed matches the payload that is sent.
        val requestPayload: JsonObject = JsonUtils.getGson().toJsonTree(networkAuthRequest) as JsonObject
        // params must hold a non-null "aka_dat_string", or the cast throws before any request is
        // made.
        val headers = buildHeaders(params["aka_dat_string"] as String, requestPayload.safeAsString())
        val networkCallable = NetworkCallable<Any>()
        initRemAction(url, "das")
        val networkResult = networkCallable
            .applyHeaders(headers)
            .applyUrl(url)
            .applyRequestMethod("POST")
            .applyPayload(requestPayload.safeAsString()).call()
        if (networkResult != null) {
            // The body can be read only once, so this string is reused for reporting and for
            // parsing.
            val respBody: String? = (networkResult as Response).body?.string()
            if (respBody.isNullOrEmpty()) {
                var result = Result.ExceptionError(
                    CustomException.TMOErrorServerError(
                        ExceptionCode.TMO_ERROR_SERVER_ERROR.errorCode,
                        " response body is null or empty for $url"
                    )
                )
                // Status 0 is reported when no HTTP body could be used.
                updateRemAction(params, 0, result.exception.message!!, requestPayload)
                return result
            }
            // The raw body is reported before any parsing, so error replies are recorded as well
            // as success replies.
            updateRemAction(params, networkResult.code, respBody!!, requestPayload)
            return if (networkResult.isSuccessful) {
                val successResponse = JsonUtils.getGson().fromJson(respBody,
                    NDASAuthenticateSuccessResponseV1::class.java)
                // These entries are the inputs that GetNetworkTokenTask expects under exactly
                // these keys.
                params["authorization_code"] = successResponse.authorization_code
                params["sys_txn_id -> transaction_code"] = successResponse.sys_txn_id
                Result.Success(successResponse)
            } else {
                val errorResponse = JsonUtils.getGson().fromJson(respBody,
                    NDASAuthenticateErrorResponseV1::class.java)

                // no profile was found for the values sent to das

                var errorCode: ExceptionCode
                // Only a 404 whose sys_error_code matches this value, ignoring case, counts as "no
                // profile"; a 404 carrying any other code goes through the generic mapping.
                if(networkResult.code == 404 && errorResponse.sys_error_code.equals("msisdn_userinfo_tmoid_not_found", ignoreCase = true)) {
                    errorCode = ExceptionCode.NETWORK_AUTH_NO_PROFILE_FOUND
                } else {
                    // The status is looked up as text, for example 503 as "503"; a status with no
                    // mapping falls back to TMO_ERROR_SERVER_ERROR.
                    errorCode = ExceptionCode.get(networkResult.code.toString()) ?: ExceptionCode.TMO_ERROR_SERVER_ERROR
                }

                // The message uses error_description when it is non-empty and sys_error_detail
                // otherwise.
                Result.ExceptionError(ExceptionHandler
                                .getInstance()
                                .getServiceException(
                                    errorCode,
                                    if(!errorResponse.error_description.isNullOrEmpty()) errorResponse.error_description else errorResponse.sys_error_detail))
            }
        } else {
            // This branch is taken when the call returns no response at all.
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
     * x-authorization is set last, so the signer receives the map with every other header already
     * in place, together with the payload text.
     */
    suspend fun buildHeaders(xDat: String, requestPayload: String): HashMap<String, String?> {
        val headers = HashMap<String, String?>()
        headers["content-type"] = "application/json; charset=utf-8"
        headers["Accept"] = "application/json; charset=utf-8"
        headers["accept-language"] = AppLocale.getValue(this.runTimeData.locale)
        headers["X-DAT"] = xDat
        headers["x-authorization"] = PopSigningImpl().signPostWithPopWithBase64(headers, requestPayload)
        return headers
    }
}
