/*
 * Handles the result of a web login. It takes the JSON string the page returns, pulls the session
 * id, ac_id and user input out of it with plain string searches, and saves them to RasPrefs or the
 * runtime variables. It then requests an access token and reports the outcome through a
 * ResponseListener. The constructor's oauthParams are copied for each request, so every call
 * starts from the same map. datToken is passed to both the token request and the response parser,
 * and splitQuery separately decodes a URL query into an ordered map.
 */
package com.valsaro.ras.web

import android.content.Context
import android.text.TextUtils
import android.webkit.WebViewClient
import com.valsaro.commonssdk.models.AccessTokenResponse
import com.valsaro.commonssdk.models.RunTimeVariables
import com.valsaro.commonssdk.sessionaction.SessionAction
import com.valsaro.commonssdk.utils.JsonUtils
import com.valsaro.commonssdk.utils.Response
import com.valsaro.datsdk.internal.InternalRequestAgent
import com.valsaro.environmentsdk.Environment
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import com.valsaro.ras.RasAgentImpl
import com.valsaro.ras.utils.RasPrefs
import com.valsaro.ras.utils.Utility
import com.valsaro.remreporting.FlowTypes
import operations.AsdkOperation
import operations.BioRequestCallback
import app.scheduler.MainThreadScheduler
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.net.URL
import java.net.URLDecoder
import java.net.HttpURLConnection

internal open class ASDKWebViewClient constructor(
    val context: Context,
    val oauthParams: Map<String, String>,
    val datToken: String
) : WebViewClient() {

    internal interface ActivityInterface {
        val applicationContext: Context?
        fun returnAuthorizationCode(authcode: String?)
        fun afterPageLoad(url: String?)
        fun beforePageLoad(url: String?)
        fun loading(progress: Int)
        fun onReceivedError(errorCode: Int, description: String, failingUrl: String?)

        @Throws(ASDKException::class)
        fun contactUsBrowser(url: String?)
    }

    /**
     * Shared singleton store, so writes made here are seen by every other RasPrefs user.
     */
    private val prefs: RasPrefs = RasPrefs.instance

    fun handleSprintUsers(
        response: String, flow: String?,
        sessionActions: List<SessionAction>, responseListener: ResponseListener
    ) {
        // Parsing and storage are delegated to Utility with this client's prefs and datToken. Any
        // exception is logged and sent to onError instead of being thrown to the caller.
        try {
            val response1 =
                Utility.parseRasAccessTokenResponse(flow, response, sessionActions, prefs, datToken)
            responseListener.onSuccess(Response(response1))
        } catch (e: Exception) {
            AsdkLog.e(e)
            responseListener.onError(e)
        }
    }

    fun parseKeyFromJsonString(key: String, json: String): String? {
        var jsonString: String? = json
        // Takes the text after the first match of key up to the next double quote. With key
        // "\"ac_id\":\"" and {"ac_id":"abc","n":1} the result is abc. If either the key or the
        // closing quote is absent, the result is null.
        val indexStart = jsonString!!.indexOf(key)
        if (indexStart == -1) {
            return null
        }
        jsonString = jsonString.substring(key.length + indexStart)
        val indexEnd = jsonString!!.indexOf('\"')
        if (indexEnd == -1) {
            return null
        }
        jsonString = jsonString.substring(0, indexEnd)
        return jsonString
    }

    fun parseUserInputFromJsonString(json: String): String? {
        val indexStart = json.indexOf("\"user_input\":")
        if (indexStart == -1) {
            return null
        }
        val indexEnd = json.indexOf("}", indexStart + 13)
        if (indexEnd == -1) {
            return null
        }
        return json.substring(indexStart + 13, indexEnd + 1)
    }

    @Throws(UnsupportedEncodingException::class)
    open fun splitQuery(url: URL): Map<String, String?> {
        val queryPairs: MutableMap<String, String?> = LinkedHashMap()
        // A URL with no query returns an empty map.
        val query: String = url.query ?: return queryPairs
        val pairs = query.split("&")
        for (rawPair in pairs) {
            // A pair without "=" gets one appended, so "flag" becomes key flag with an empty
            // value.
            val pair = if (rawPair.contains("=")) rawPair else "$rawPair="
            val idx = pair.indexOf("=")
            var key: String
            key = try {
                URLDecoder.decode(pair.substring(0, idx), UTF_8)
            } catch (e: java.lang.IllegalArgumentException) {
                URLDecoder.decode(
                    pair.substring(0, idx).substring(0, pair.substring(0, idx).lastIndexOf("%")),
                    UTF_8
                )
            }
            var value: String
            value = try {
                URLDecoder.decode(pair.substring(idx + 1), UTF_8)
            } catch (e: java.lang.IllegalArgumentException) {
                URLDecoder.decode(
                    pair.substring(idx + 1)
                        .substring(0, pair.substring(idx + 1).lastIndexOf("%")),
                    UTF_8
                )
            }
            // A repeated key overwrites the earlier value but keeps its first position in the
            // LinkedHashMap.
            queryPairs[key] = JsonUtils.encodeEmailField(value)
        }
        return queryPairs
    }

    private fun storeUserInput(returnState: String) {
        // If user_input is missing, nothing is stored. If it holds neither email nor msisdn, an
        // empty object {} is passed on.
        val userInput = parseUserInputFromJsonString(returnState)
        userInput?.let {
            val email = parseKeyFromJsonString("\"email\":\"", it)
            val msisdn = parseKeyFromJsonString("\"msisdn\":\"", it)
            val userInputJson = JSONObject().apply {
                email?.let {
                    put("email", it)
                }
                msisdn?.let {
                    put("msisdn", it)
                }
            }
            Utility.storeUserIdFromJson(userInputJson.toString(), prefs)
            AsdkLog.d("userInput = %s saved", userInputJson.toString())
        }
    }

    private fun storeSessionId(responseString: String): String? {
        val sessionId = parseKeyFromJsonString("\"sso_session_id\":\"", responseString)
        // A missing or empty session id stops the flow with a PARSE exception.
        // saveSessionAndRequestAccessToken turns this into onError without making a token request.
        if (TextUtils.isEmpty(sessionId)) {
            AsdkLog.e("sso_session_id not found in response")
            throw ExceptionHandler.getInstance().getSystemException(
                ExceptionCode.PARSE,
                "sso_session_id not found in response $responseString"
            )
        }

        val runtimeVariables = RunTimeVariables.getInstance()
        // For a NOT ME user, the id is kept only in the runtime variables and RasPrefs is left
        // unchanged.
        if (runtimeVariables.isNotMeUser)
        //User is a NOT ME user set the NOT ME session id
            runtimeVariables.notMeSessionId = sessionId
        else
            sessionId?.let {
                prefs.writeString(RasPrefs.SESSION_ID, it)
            }

        AsdkLog.d("sessionId saved")

        return sessionId
    }

    /**
     * Stores the session from the web result and requests an access token.
     */
    @JvmOverloads
    fun saveSessionAndRequestAccessToken(
        jsonString: String, responseListener: ResponseListener,
        flow: String? = null
    ) = AsdkOperation.create<Response> { emitter: BioRequestCallback ->
        val oauthParams = this.oauthParams.toMutableMap()
        // The flow type is decided from the constructor's params, before linelinkoption is set to
        // "skip" on the copy.
        val flowType: FlowTypes = if (this.oauthParams.containsKey("linelinkoption")) {
            FlowTypes.LINK_LINE_FLOW
        } else {
            FlowTypes.ACCESS_TOKEN_FLOW
        }
        val sessionId: String?
        try {
            // Unescape nested JSON objects and arrays
            val transformedJson = jsonString
                .replace("\\", "")
                .replace("\"{", "{")
                .replace("}\"", "}")
                .replace("\"[", "[")
                .replace("]\"", "]")

            // The web-session flag is set before any parsing, so it remains set even if parsing
            // then fails.
            RunTimeVariables.getInstance().isWebSession = true

            // Store session Id
            sessionId = storeSessionId(transformedJson)

            // Store ac_id
            val acId = parseKeyFromJsonString("\"ac_id\":\"", transformedJson)
            acId?.let {
                oauthParams["ac_id"] = it
            }
            // Assigned even when null, which clears any ac_id left from an earlier run.
            RunTimeVariables.getInstance().acId = acId


            // Store user input
            storeUserInput(transformedJson)
            oauthParams["linelinkoption"] = "skip"
        } catch (e: Exception) {
            AsdkLog.e(e)
            responseListener.onError(e)
            emitter.onComplete()
            return@create
        }
        val operation = RasAgentImpl.getInstance().getAccessToken(
            context, oauthParams.toMap(), sessionId,
            datToken, flowType
        )
            .observeOn(MainThreadScheduler.mainThread())

        operation.subscribe({ result ->
            val accessTokenResponse = result as AccessTokenResponse
            // A response code of 200 or 0 counts as success. Any other code is reported as the
            // server-down error.
            if (accessTokenResponse.responseCode == HttpURLConnection.HTTP_OK || accessTokenResponse.responseCode == 0) {
                // Push values are checked only when a flow was given and the response contains an
                // "id_token.direct" entry.
                flow?.let {
                    val runtimeVariables = RunTimeVariables.getInstance()
                    val environment = Environment.valueOf(runtimeVariables.environment)
                    accessTokenResponse.accessToken?.idTokens
                        ?.get("id_token.direct")
                        ?.let { idToken ->
                            InternalRequestAgent(runtimeVariables.clientId, environment)
                                .checkPushValues(idToken, it)
                        }
                }
                responseListener.onSuccess(Response(accessTokenResponse))
            } else {
                responseListener.onError(
                    ExceptionHandler.getInstance().getCustomException(
                        ExceptionCode.TMO_ERROR_SERVER_DOWN,
                        ExceptionCode.TMO_ERROR_SERVER_DOWN.errorDescription
                    )
                )
            }
            emitter.onComplete()
        }) { throwable ->
            if (throwable is Exception) {
                responseListener.onError(throwable)
                emitter.onComplete()
            }
            AsdkLog.e(throwable as Throwable)
        }
    }

    companion object {
        const val UTF_8 = "UTF-8"
    }
}
