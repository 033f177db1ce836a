package com.valsaro.ras.sdk.tasks

import app.auth.AuthRunTimeData
import com.google.gson.JsonObject
import com.valsaro.commonssdk.Result
import com.valsaro.commonssdk.utils.JsonUtils
import com.valsaro.ras.sdk.NoResult
import com.valsaro.ras.sdk.RasPrefsData
import com.valsaro.ras.sdk.RasResult
import com.valsaro.ras.sdk.models.logout.LogoutRequest
import com.valsaro.remreporting.RemTask
import okhttp3.Response

/**
 * Ends the stored SSO session at the logout service (API_LOGOUT); on success the session is
 * dropped from the RAS prefs (RasPrefsData.invalidateSession).
 */
class LogoutRequestTask(
    private val datToken: String,
    accessTokenTaskData: AuthRunTimeData,
    oauthParams: Map<String, String>,
) : RasNetworkTask(accessTokenTaskData, oauthParams) {

    override suspend fun runTask(data: HashMap<String, Any?>, result: Result<*>?): Any? {
        val sessionId = if (runTimeData.isNotMeUser) runTimeData.notMeSessionId
        else RasPrefsData.getInstance().readString(RasPrefsData.SESSION_ID, null)
        val request = JsonUtils.gson.toJsonTree(
            LogoutRequest(client_id = runTimeData.clientId, trans_id = runTimeData.transId, sso_session_id = sessionId)
        ) as JsonObject
        addOauthParams(request)
        return runNetworkCall(data, request, "API_LOGOUT", "logout", datToken)
    }

    override fun handleSuccessResponse(jsonReqObj: JsonObject, response: Response?, map: HashMap<String, Any?>): Result<RasResult> {
        val code = response?.code ?: 0
        updateRemAction(map, code, response?.body?.string() ?: "", jsonReqObj)
        if (!runTimeData.isNotMeUser) RasPrefsData.invalidateSession()
        val result = NoResult()
        result.httpResponseCode = code
        result.addSessionActions(RemTask.getSessionActions(map))
        return Result.Success(result)
    }
}
