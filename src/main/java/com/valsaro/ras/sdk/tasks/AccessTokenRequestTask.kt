package com.valsaro.ras.sdk.tasks

import app.auth.AuthRunTimeData
import com.google.gson.JsonObject
import com.valsaro.commonssdk.Result
import com.valsaro.commonssdk.utils.DeviceUtils
import com.valsaro.commonssdk.utils.JsonUtils
import com.valsaro.ras.sdk.AccessTokenResult
import com.valsaro.ras.sdk.ActionTokenResult
import com.valsaro.ras.sdk.RasResult
import com.valsaro.ras.sdk.models.accesstoken.AccessTokenRequest
import com.valsaro.ras.sdk.models.accesstoken.V3TokenRequestResponse
import com.valsaro.exceptionhandlersdk.exception.system.SystemException
import com.valsaro.remreporting.RemTask
import okhttp3.Response

/**
 * Asks the token service (API_ACCESS_TOKEN) for an access token with the user's credentials or the
 * stored SSO session. The answer is an access token, or an action token when the service wants a
 * further step (V3TokenRequestResponse tells them apart).
 */
class AccessTokenRequestTask(
    private val datToken: String,
    private val username: String?,
    private val password: String?,
    private val ssoSessionToken: String?,
    accessTokenTaskData: AuthRunTimeData,
    oauthParams: Map<String, String>,
) : RasNetworkTask(accessTokenTaskData, oauthParams) {

    override suspend fun runTask(data: HashMap<String, Any?>, result: Result<*>?): Any? {
        val request = JsonUtils.gson.toJsonTree(
            AccessTokenRequest(
                client_id = runTimeData.clientId,
                device = DeviceUtils.getAndroidDevice(runTimeData.sdkVersion),
                trans_id = runTimeData.transId,
                password = password,
                user_id = username,
                sso_session_id = if (runTimeData.isNotMeUser) runTimeData.notMeSessionId else ssoSessionToken,
                keep_me_logged_in = runTimeData.isKeepMeLogin,
                web_session = runTimeData.isWebSession,
            )
        ) as JsonObject
        addOauthParams(request)
        return runNetworkCall(data, request, "API_ACCESS_TOKEN", "access_token", datToken)
    }

    override fun handleSuccessResponse(jsonReqObj: JsonObject, response: Response?, map: HashMap<String, Any?>): Result<RasResult> {
        val json = response?.body?.string() ?: return parseFailedResponse(jsonReqObj, response!!, map)
        updateRemAction(map, response.code, json, jsonReqObj)
        val parsed = V3TokenRequestResponse(json)
        val token = parsed.accessTokenResponse()
        val action = parsed.actionTokenResponse()
        val result: RasResult = when {
            token != null -> AccessTokenResult(token)
            action != null -> ActionTokenResult(action)
            else -> return handleError(parsed.exception ?: SystemException.ParseException(), response.code, jsonReqObj, map)
        }
        result.httpResponseCode = response.code
        result.addSessionActions(RemTask.getSessionActions(map))
        return Result.Success(result)
    }
}
