/*
 * Requests an auth code over the network and turns the reply into an AuthCodeResult. runTask
 * builds the request from the user id, the msisdn sent as password, the client id, a session id
 * and the transaction id. It then adds device details and OAuth parameters and passes the body to
 * runNetworkCall. On success, handleSuccessResponse parses the body and puts the result in opData
 * under AUTH_CODE_RESPONSE, where the save task reads it. A not-me user takes the session id from
 * run-time data, and may take the user id from there too; other users read the session id from
 * preferences.
 */
package app.auth

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.valsaro.commonssdk.Result
import com.valsaro.commonssdk.utils.JsonUtils
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import com.valsaro.ras.sdk.AuthCodeResult
import com.valsaro.ras.sdk.RasPrefsData
import com.valsaro.ras.sdk.models.authtoken.AuthCodeRequest
import com.valsaro.ras.sdk.models.authtoken.AuthCodeResponse
import com.valsaro.ras.sdk.RasResult
import com.valsaro.ras.sdk.tasks.RasNetworkTask
import com.valsaro.ras.utils.Utility
import com.valsaro.remreporting.RemTask
import okhttp3.Response

open class AuthCodeTask(
    private val datToken: String, private var userId: String?,
    private val msisdn: String?, runTimeData: AuthRunTimeData, oauthParams: Map<*,*>
) : RasNetworkTask(
    runTimeData, oauthParams as Map<String, String>
) {

    override fun handleSuccessResponse(
        req: JsonObject,
        response: Response?,
        opData: HashMap<String, Any?>
    ): Result<RasResult> {
        // Asserts that a response exists; a null response throws here.
        response!!
        val json = response.body?.string()
        // A missing body counts as a failure. For a regular user, the stored user id is removed
        // before the failure is parsed.
        if (json == null) {
            if (!runTimeData.isNotMeUser) {
                RasPrefsData.getInstance().remove("com.valsaro.userId")
            }
            return parseFailedResponse(
                req, response, opData
            )
        }

        updateRemAction(opData, response.code, json, req)

        return try {
            val authCodeRes =
                JsonUtils.gson.fromJson(json, AuthCodeResponse::class.java)
            // The HTTP status is copied onto both the parsed response and the result wrapper.
            authCodeRes.responseCode = response.code
            val authCodeResult =
                AuthCodeResult(authCodeRes)
            authCodeResult.httpResponseCode = response.code
            authCodeResult.addSessionActions(RemTask.getSessionActions(opData))
            opData["AUTH_CODE_RESPONSE"] = authCodeResult
            Result.Success(authCodeResult)
        } catch (e: java.lang.Exception) {
            AsdkLog.e(e)
            handleError(e, response.code, req, opData)
        }
    }

    override suspend fun runTask(opData: HashMap<String, Any?>, resultObj: Result<*>?): Any? {
        // The run-time user id replaces the constructor value only for a not-me user, and only
        // when the user id or msisdn is missing.
        if (userId.isNullOrEmpty() || msisdn.isNullOrEmpty()) {
            if (runTimeData.isNotMeUser) {
                userId = runTimeData.notMeUserId
            }
        }
        val sessionId: String? = if (runTimeData.isNotMeUser) {
            runTimeData.notMeSessionId
        } else {
            val prefsData = RasPrefsData.getInstance()
            prefsData.readString(
                "com.valsaro.rassdk_session_id",
                null
            )
        }

        val requestBody = JsonUtils.gson.toJsonTree(
            AuthCodeRequest(
                user_id = userId, password = msisdn,
                client_id = runTimeData.clientId, sso_session_id = sessionId,
                trans_id = runTimeData.transId
            )
        ) as JsonObject

        // Device details are turned into a string and parsed back, so they can be attached as a
        // JSON tree under the device key.
        val j = Utility.buildDeviceMoreDetailsJson(AsdkContextProvider.context).toString()
        requestBody.add(
            "device",
            JsonParser.parseString(j)
        )

        addOauthParams(requestBody)
        return runNetworkCall(
            opData,
            requestBody,
            "API_AUTH_CODE",
            "auth_code",
            datToken
        )
    }

}
