package com.valsaro.ras.sdk.tasks

import app.auth.AuthRunTimeData
import com.google.gson.JsonObject
import com.valsaro.commonssdk.Result
import com.valsaro.commonssdk.utils.DeviceUtils
import com.valsaro.commonssdk.utils.JsonUtils
import com.valsaro.commonssdk.models.ASDKRequestConfig
import com.valsaro.ras.sdk.ActionCodeSSOResult
import com.valsaro.ras.sdk.AuthCodeResult
import com.valsaro.ras.sdk.RasPrefsData
import com.valsaro.ras.sdk.RasResult
import com.valsaro.ras.sdk.models.App
import com.valsaro.ras.sdk.models.AuthCodeSSOMFAResponse
import com.valsaro.ras.sdk.models.AuthCodeSSORequest
import com.valsaro.ras.sdk.models.Device
import com.valsaro.ras.sdk.models.User
import com.valsaro.ras.sdk.models.authtoken.AuthCodeResponse
import com.valsaro.remreporting.RemTask
import kotlinx.serialization.json.Json
import okhttp3.Response

/**
 * SSO auth code for another client (the requester of [config]) from the stored IAM session
 * (API_AUTH_CODE_SSO), signed with the DAT that DatTokenTask got. The service answers with an
 * auth code or, when it wants another factor, an MFA step (ActionCodeSSOResult).
 */
class AuthConfigTask(
    accessTokenTaskData: AuthRunTimeData,
    private val config: ASDKRequestConfig,
    private val jsonParser: Json,
) : RasNetworkTask(accessTokenTaskData, config.oauthParams) {

    override suspend fun runTask(data: HashMap<String, Any?>, result: Result<*>?): Any? {
        val datToken = data[DatTokenTask.DAT_TOKEN] as? String ?: (result as? Result.Success<*>)?.data as? String ?: ""
        val sessionId = RasPrefsData.getInstance().readString(RasPrefsData.SESSION_ID, null).orEmpty()
        val request = JsonUtils.gson.toJsonTree(
            AuthCodeSSORequest(
                device = Device(deviceId = DeviceUtils.getDeviceIdEncrypted()),
                app = App(),
                oauthParams = config.oauthParams,
                user = User(sessionId)
            )
        ) as JsonObject
        return runNetworkCall(data, request, "API_AUTH_CODE_SSO", "auth_code_sso", datToken)
    }

    override fun handleSuccessResponse(jsonReqObj: JsonObject, response: Response?, map: HashMap<String, Any?>): Result<RasResult> {
        val json = response?.body?.string() ?: return parseFailedResponse(jsonReqObj, response!!, map)
        updateRemAction(map, response.code, json, jsonReqObj)
        val result: RasResult = if (JsonUtils.gson.fromJson(json, JsonObject::class.java).has("iamSessionId")) {
            ActionCodeSSOResult(jsonParser.decodeFromString(AuthCodeSSOMFAResponse.serializer(), json))
        } else {
            AuthCodeResult(JsonUtils.gson.fromJson(json, AuthCodeResponse::class.java))
        }
        result.httpResponseCode = response.code
        result.addSessionActions(RemTask.getSessionActions(map))
        return Result.Success(result)
    }
}
