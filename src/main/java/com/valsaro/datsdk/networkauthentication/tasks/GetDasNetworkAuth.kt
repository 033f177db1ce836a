/*
 * Sends the network authentication POST and turns the reply into a NetworkAuthToken or an error
 * result. runTask only casts the map and delegates to runDasNetworkAuthTask, which reads the DAT
 * and CarrierTokenInfo already placed in the input map, builds an ActivityInjector from device,
 * carrier and OAuth data, serializes it once, signs that string in buildHeaders and posts it
 * through NetworkCallable. initRemAction is called before the request, and updateRemAction exactly
 * once on each path that gets past the call, with status 0 when no response or body arrives.
 */
package com.valsaro.datsdk.networkauthentication.tasks

import com.google.gson.JsonObject
import com.valsaro.commonssdk.Result
import com.valsaro.commonssdk.ntp.NetworkUtils
import com.valsaro.commonssdk.utils.AppLocale
import com.valsaro.commonssdk.utils.DeviceUtils
import com.valsaro.commonssdk.utils.JsonUtils
import com.valsaro.commonssdk.utils.OauthParamsTransformation
import com.valsaro.datsdk.helperlib.sit.CarrierTokenInfo
import com.valsaro.datsdk.networkauthentication.model.NetworkAuthToken
import com.valsaro.environmentsdk.EnvironmentSdkImpl
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler
import com.valsaro.networkhandler.operations.NetworkCallable
import com.valsaro.popsigning.PopSigningImpl
import com.valsaro.popsigning.RsaKeyPairHelper
import com.valsaro.remreporting.RemTask
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import networkauth.ActivityInjector
import networkauth.DasAuthResponse
import networkauth.DasRequestData
import networkauth.ErrorResponse
import networkauth.MsisdnAuth
import networkauth.RunTimeData
import networkauth.UrlPrefixProvider
import okhttp3.Response
import org.json.JSONObject

internal class GetDasNetworkAuth(private val runTimeData: RunTimeData, private val json: Json) : RemTask() {
    override suspend fun runTask(inputMap: HashMap<String, Any?>, prevResult: Result<*>?): Result<Any> {
        // The cast is unchecked; a missing or mistyped entry only fails later at the as casts
        // below.
        @Suppress("UNCHECKED_CAST")
        return runDasNetworkAuthTask(inputMap as HashMap<String, Any>)
    }

    // Posts the network authentication request to DAS and maps the reply to a NetworkAuthToken
    suspend fun runDasNetworkAuthTask(inputMap: HashMap<String, Any>): Result<Any> {
        val url = EnvironmentSdkImpl.getEnvironmentConfig(runTimeData.environmentName(), "DAS_NETWORK_AUTH")

        // dat_string is written by GetDatTask; both casts throw if the key is absent or holds
        // another type.
        val datString = inputMap["dat_string"] as String
        val carrierTokenInfo = inputMap["CARRIER_TOKEN_INFO"] as CarrierTokenInfo

        val dasRequestData = DasRequestData(
                deviceId = DeviceUtils.getDeviceIdEncrypted(),
                imei = carrierTokenInfo.imei,
                imsi = carrierTokenInfo.imsi,
                publicKey = RsaKeyPairHelper.encodedRSAPublicKey,
                networkType = NetworkUtils.getNetworkType(),
                fcmId = runTimeData.config.fcmId
        )

        val msisdnAuth = MsisdnAuth(carrierTokenInfo.msisdn, carrierTokenInfo.carrierToken)
        val urlPrefixProvider = UrlPrefixProvider()
        val transId = runTimeData.transId

        // toMutableMap gives a copy, so the config's oauthParams is untouched; after key
        // conversion deviceType is forced to mobile and any transId key is removed, since transId
        // is passed to ActivityInjector as its own field.
        val oathParams = OauthParamsTransformation.snakeToCamelCaseKeyTransform(runTimeData.config.oauthParams).toMutableMap()
        oathParams["deviceType"] = "mobile"
        oathParams.remove("transId")

        val activityInjector = ActivityInjector(
            deviceInfo = dasRequestData,
            urlPrefixProvider = urlPrefixProvider,
            msisdnAuth = msisdnAuth,
            transId = transId,
            oauthParams = oathParams)

        val jsonDasRequest = json.encodeToString(activityInjector)
        // The signed payload and the posted payload are both this one string, which keeps the
        // signature and the body identical; the Gson copy below is used only for REM reporting.
        val jsonDasRequestString = JSONObject(jsonDasRequest).toString()
        val headers = buildHeaders(datString, jsonDasRequestString)

        val jsonRequestObject = JsonUtils.gson.fromJson(jsonDasRequestString, JsonObject::class.java)
        initRemAction(url, "nas")

        val response = NetworkCallable<Response>()
                .applyHeaders(headers)
                .applyUrl(url)
                .applyRequestMethod("POST")
                .applyPayload(jsonDasRequestString)
                .call()

        if (response == null) {
            val e = CustomException.TMOErrorServerError(ExceptionCode.TMO_ERROR_SERVER_ERROR.errorCode, " response is null for $url")
            val result = Result.ExceptionError(e)

            updateRemAction(inputMap = inputMap, statusCode = 0, data = result.exception.message!!, jsonRequestObject = jsonRequestObject!!)

            return result
        }

        // OkHttp's body string() consumes the stream, so the body is read once here and reused for
        // reporting and decoding.
        val responseBody = response.body?.string()

        if (responseBody.isNullOrEmpty()) {
            val e = CustomException.TMOErrorServerError(ExceptionCode.TMO_ERROR_SERVER_ERROR.errorCode, " response body is null or empty for $url")
            val result = Result.ExceptionError(e)

            updateRemAction(inputMap = inputMap, statusCode = 0, data = result.exception.message!!, jsonRequestObject = jsonRequestObject!!)

            return result
        }

        // Reported before branching, so both successful and error replies are logged with their
        // real HTTP status code.
        updateRemAction(inputMap, response.code, responseBody, jsonRequestObject!!)

        return if (response.code == 200) {
            // Decoding throws if a 200 body does not match DasAuthResponse.
            val nasResponse = json.decodeFromString<DasAuthResponse>(responseBody)

            val modelResponse = NetworkAuthToken(
                    nasResponse.info.tokenValue,
                    nasResponse.info.tokenType.name,
                    nasResponse.info.expiry.toString(),
                    nasResponse.tid,
                    nasResponse.scope,
                    nasResponse.actions
            )

            Result.Success(modelResponse)
        } else {
            // The error body is decoded before the code lookup, so a non-JSON error body throws
            // instead of returning an ExceptionError.
            val errorResponse = json.decodeFromString<ErrorResponse>(responseBody)

            // The HTTP status is looked up as a string code, e.g. 404 becomes get("404"); a status
            // with no matching ExceptionCode falls back to TMO_ERROR_SERVER_ERROR.
            var someCode = ExceptionCode.get(response.code.toString())
            if (someCode == null) {
                someCode = ExceptionCode.TMO_ERROR_SERVER_ERROR
            }

            val serviceException = ExceptionHandler.getInstance().getServiceException(
                someCode,
                errorResponse.errorDetails
            )

            Result.ExceptionError(serviceException)
        }
    }

    // JSON request headers; the payload is PoP-signed into x-authorization
    suspend fun buildHeaders(contentAuth: String, payload: String) = hashMapOf<String, String>().also {
        it["content-type"] = "application/json; charset=utf-8"
        it["Accept"] = "application/json; charset=utf-8"
        it["accept-language"] = AppLocale.getValue(runTimeData.locale)
        it["authorization"] = contentAuth
        // The signer receives the map after the four headers above are set, so a header added
        // after this line would not be in the map it saw.
        it["x-authorization"] = PopSigningImpl().signPostWithPopWithBase64(it, payload)
    }
}
