package com.valsaro.ras.sdk.tasks

import app.auth.AuthRunTimeData
import com.google.gson.JsonObject
import com.valsaro.commonssdk.Result
import com.valsaro.ras.model.PendingNotificationRequest
import com.valsaro.ras.sdk.RasResult
import com.valsaro.ras.sdk.models.notification.PendingNotificationsResponse
import com.valsaro.remreporting.RemTask
import kotlinx.serialization.json.Json
import okhttp3.Response

/**
 * Asks the push service (API_GET_PENDING_NOTIFICATIONS) for the notifications waiting for this
 * device; the answer is a PendingNotificationsResponse.Success for PendingResultTask.
 */
class PendingNotificationsRequestTask(
    taskData: AuthRunTimeData,
    private val pendingNotificationsRequest: PendingNotificationRequest,
    private val datToken: String,
    private val jsonParser: Json,
) : RasNetworkTask(taskData, pendingNotificationsRequest.oAuthParams) {

    override suspend fun runTask(data: HashMap<String, Any?>, result: Result<*>?): Any? {
        val request = JsonObject()
        request.addProperty("trans_id", pendingNotificationsRequest.transID)
        request.addProperty("client_id", runTimeData.clientId)
        request.addProperty("uuid", pendingNotificationsRequest.uuid)
        request.addProperty("sso_session_id", pendingNotificationsRequest.session)
        request.addProperty("notification_type", pendingNotificationsRequest.notificationType)
        addOauthParams(request)
        return runNetworkCall(data, request, "API_GET_PENDING_NOTIFICATIONS", "get_pending_notifications", datToken)
    }

    override fun handleSuccessResponse(jsonReqObj: JsonObject, response: Response?, map: HashMap<String, Any?>): Result<RasResult> {
        val json = response?.body?.string() ?: return parseFailedResponse(jsonReqObj, response!!, map)
        updateRemAction(map, response.code, json, jsonReqObj)
        val parsed = com.valsaro.commonssdk.utils.JsonUtils.gson.fromJson(json, PendingNotificationsResponse.Success::class.java)
        val result = parsed.copy(status = response.code)
        result.httpResponseCode = response.code
        result.addSessionActions(RemTask.getSessionActions(map))
        return Result.Success(result)
    }
}
