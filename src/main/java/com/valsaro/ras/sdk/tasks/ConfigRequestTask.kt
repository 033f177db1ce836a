package com.valsaro.ras.sdk.tasks

import app.auth.AuthRunTimeData
import com.google.gson.JsonObject
import com.valsaro.commonssdk.Result
import com.valsaro.commonssdk.utils.JsonUtils
import com.valsaro.ras.sdk.NoResult
import com.valsaro.ras.sdk.RasResult
import com.valsaro.ras.sdk.models.config.ConfigRequest
import com.valsaro.ras.sdk.models.config.ConfigResponse
import com.valsaro.remreporting.RemTask
import okhttp3.Response

/**
 * Asks the configuration service (API_CONFIGURATION_SERVICE) for this client's feature config and
 * keeps the answer under [CONFIG_RESPONSE] for the config task that follows.
 */
class ConfigRequestTask(runTimeData: AuthRunTimeData, private val datToken: String) :
    RasNetworkTask(runTimeData, emptyMap()) {

    override suspend fun runTask(data: HashMap<String, Any?>, result: Result<*>?): Any? {
        val request = JsonUtils.gson.toJsonTree(
            ConfigRequest(client_id = runTimeData.clientId, trans_id = runTimeData.transId, sdk_version = runTimeData.sdkVersion)
        ) as JsonObject
        return runNetworkCall(data, request, "API_CONFIGURATION_SERVICE", "config_service", datToken)
    }

    override fun handleSuccessResponse(jsonReqObj: JsonObject, response: Response?, map: HashMap<String, Any?>): Result<RasResult> {
        val json = response?.body?.string() ?: return parseFailedResponse(jsonReqObj, response!!, map)
        updateRemAction(map, response.code, json, jsonReqObj)
        map[CONFIG_RESPONSE] = JsonUtils.gson.fromJson(json, ConfigResponse::class.java)
        val result = NoResult()
        result.httpResponseCode = response.code
        result.addSessionActions(RemTask.getSessionActions(map))
        return Result.Success(result)
    }

    companion object {
        const val CONFIG_RESPONSE = "CONFIG_RESPONSE"
    }
}
