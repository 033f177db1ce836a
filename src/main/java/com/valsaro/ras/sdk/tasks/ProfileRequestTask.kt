package com.valsaro.ras.sdk.tasks

import app.auth.AuthRunTimeData
import com.google.gson.JsonObject
import com.valsaro.commonssdk.Result
import com.valsaro.commonssdk.utils.JsonUtils
import com.valsaro.ras.sdk.ProfileV1Result
import com.valsaro.ras.sdk.ProfileV3Result
import com.valsaro.ras.sdk.RasPrefsData
import com.valsaro.ras.sdk.RasResult
import com.valsaro.ras.sdk.models.AccessToken
import com.valsaro.ras.sdk.models.profile.ProfileV1Request
import com.valsaro.ras.sdk.models.profile.ProfileV1Response
import com.valsaro.ras.sdk.models.profile.ProfileV3Response
import com.valsaro.remreporting.RemTask
import okhttp3.Response

/**
 * Fetches the user profile with the id token of the access token ProfileCheckTask found: the V1
 * profile (API_GET_PROFILE_V1) or the V3 profile (API_GET_PROFILE). A first name in the answer is
 * kept in the RAS prefs.
 */
class ProfileRequestTask(
    private val datToken: String,
    accessTokenTaskData: AuthRunTimeData,
    private val v1Request: Boolean,
) : RasNetworkTask(accessTokenTaskData, emptyMap()) {

    override suspend fun runTask(data: HashMap<String, Any?>, result: Result<*>?): Any? {
        val token = data[TokenCheckTask.SAVED_ACCESS_TOKEN] as? AccessToken
        val idToken = token?.getFirstAccessTokenId().orEmpty()
        val request = JsonUtils.gson.toJsonTree(ProfileV1Request(trans_id = runTimeData.transId, id_token = idToken)) as JsonObject
        return runNetworkCall(data, request, if (v1Request) "API_GET_PROFILE_V1" else "API_GET_PROFILE", if (v1Request) "user_profile" else "first_name", datToken)
    }

    override fun handleSuccessResponse(jsonReqObj: JsonObject, response: Response?, map: HashMap<String, Any?>): Result<RasResult> {
        val json = response?.body?.string() ?: return parseFailedResponse(jsonReqObj, response!!, map)
        updateRemAction(map, response.code, json, jsonReqObj)
        val result: RasResult = if (v1Request) {
            ProfileV1Result(JsonUtils.gson.fromJson(json, ProfileV1Response::class.java))
        } else {
            val profile = JsonUtils.gson.fromJson(json, ProfileV3Response::class.java)
            profile.firstName?.let { RasPrefsData.getInstance().writeString(RasPrefsData.FIRST_NAME, it) }
            ProfileV3Result(profile)
        }
        result.httpResponseCode = response.code
        result.addSessionActions(RemTask.getSessionActions(map))
        return Result.Success(result)
    }
}
