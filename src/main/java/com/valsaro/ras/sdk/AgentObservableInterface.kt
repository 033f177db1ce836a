/*
 * Wraps calls to a remote account agent as AsdkOperation values for callers of the SDK. Each
 * public method builds an agent from the RunTimeVariables singleton and returns an operation whose
 * create block launches one coroutine. That coroutine makes a single agent call, matches the
 * result type with when, and passes the mapped value to the emitter. Most methods report failures
 * as error fields on a response object sent through onNext, and getAuthCode(context, config) is
 * the exception. The object keeps no state between calls.
 */
package com.valsaro.ras.sdk

import android.content.Context
import com.valsaro.commonssdk.models.ASDKRequestConfig
import com.valsaro.commonssdk.models.AccessToken
import com.valsaro.commonssdk.models.AccessTokenResponse
import com.valsaro.commonssdk.models.AuthCode
import com.valsaro.commonssdk.models.AuthCodeResponse
import com.valsaro.commonssdk.models.RunTimeVariables
import com.valsaro.commonssdk.utils.JsonUtils
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.ras.model.LogoutResponse
import com.valsaro.remreporting.FlowTypes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import operations.AsdkOperation

/**
 * Has no fields. Every method constructs its agent outside the create block, so it uses the
 * clientId, environment, transId and isWebSession values current when the method is called, not
 * when the operation later runs.
 */
object AgentObservableInterface {

    /**
     * Emits a LogoutResponse built from true and an empty list, whatever rasAgentImpl.logout
     * returns, and does not call onComplete.
     */
    fun logout(oauthParams: Map<String, String>): AsdkOperation<Any> {
        //get the instance of run time variables
        val runTimeVariables = RunTimeVariables.getInstance()
        val rasAgentImpl = RasAgentImpl2(
            runTimeVariables.clientId,
            runTimeVariables.environment,
            runTimeVariables.transId,
            runTimeVariables.isWebSession
        )
        // A new CoroutineScope on Dispatchers.Default is built for each call, and the create block
        // returns as soon as launch does, so the emission happens later on a background thread.
        val asdkOperation = AsdkOperation.create<Any> { emitter ->
            CoroutineScope(Dispatchers.Default).launch {
                rasAgentImpl.logout(oauthParams)
                // This runs only after logout returns, because both steps are sequential in one
                // coroutine; if logout throws, nothing is emitted.
                emitter.onNext(LogoutResponse(true, mutableListOf()))
            }
        }
        return asdkOperation
    }


    /**
     * Emits a String in both branches, either the profile serialized by toJsonString or a
     * diagnostic text, so a consumer can tell success from the fallback only by the content.
     */
    fun getV1Profile(): AsdkOperation<Any> {
        val asdkOperation: AsdkOperation<Any>
        //get the instance of run time variables
        val runTimeVariables = RunTimeVariables.getInstance()
        val rasAgentImpl = RasAgentImpl2(
            runTimeVariables.clientId,
            runTimeVariables.environment,
            runTimeVariables.transId,
            runTimeVariables.isWebSession
        )
        asdkOperation = AsdkOperation.create<Any> { emitter ->
            CoroutineScope(Dispatchers.Default).launch {
                val result = rasAgentImpl.profileV1Call()
                when (result) {
                    is ProfileV1Result -> {
                        val profileV1Response = result.profileV1Response
                        val profileJson = profileV1Response.toJsonString()
                        emitter.onNext(profileJson)
                    }
                    else -> {
                        // For an unmatched result class named X with code 500, this emits "Profile
                        // V1 HttpResponse Code: 500 This should not happen: X".
                        emitter.onNext("Profile V1 HttpResponse Code: ${result.httpResponseCode} This should not happen: ${result::class.simpleName}")
                    }
                }
            }
        }

        return asdkOperation
    }

    /**
     * Unlike the V1 call, this emits only the firstName field of the V3 profile, not the
     * serialized response.
     */
    fun getV3Profile(): AsdkOperation<Any> {
        val asdkOperation: AsdkOperation<Any>
        //get the instance of run time variables
        val runTimeVariables = RunTimeVariables.getInstance()
        val rasAgentImpl = RasAgentImpl2(
            runTimeVariables.clientId,
            runTimeVariables.environment,
            runTimeVariables.transId,
            runTimeVariables.isWebSession
        )
        asdkOperation = AsdkOperation.create<Any> { emitter ->
            CoroutineScope(Dispatchers.Default).launch {
                val result = rasAgentImpl.profileV3Call()
                when (result) {
                    is ProfileV3Result -> {
                        val profileV3Response = result.profileV3Response
                        emitter.onNext(profileV3Response.firstName)
                    }
                    else -> {
                        // Uses the same diagnostic format as the V1 fallback, with a V3 prefix.
                        emitter.onNext("Profile V3 HttpResponse Code: ${result.httpResponseCode} This should not happen: ${result::class.simpleName}")
                    }
                }
            }
        }

        return asdkOperation
    }

    /**
     * Uses RasAgent rather than RasAgentImpl2 and maps every result type onto an
     * AccessTokenResponse. The caller gets one response type for success, action-required, failure
     * and unexpected results, and tells them apart by which fields are set.
     */
    fun getAccessToken(
        oauthParams: Map<String, String>,
        userName: String?,
        password: String?,
        flowTypes: FlowTypes
    ): AsdkOperation<Any> {

        val asdkOperation: AsdkOperation<Any>

        //get the instance of run time variables
        val runTimeVariables = RunTimeVariables.getInstance()

        val rasAgent = RasAgent(
            runTimeVariables.clientId,
            runTimeVariables.environment,
            runTimeVariables.transId,
            runTimeVariables.isWebSession
        )

        asdkOperation = AsdkOperation.create<Any> { emitter ->
            CoroutineScope(Dispatchers.Default).launch {
                // orEmpty turns a null userName or password into an empty string, so userName =
                // null reaches the agent as "".
                val agentResult = rasAgent.getAccessToken(oauthParams, userName.orEmpty(), password.orEmpty(), flowTypes)
                when (agentResult) {
                    is FailedResult -> {
                        val actionsJson =
                            JsonUtils.gson.toJson(agentResult.actions)//convert the actions list to a json string
                        // The access token and second argument are null and the list is empty. The
                        // actions go as JSON in the fourth argument, so the caller must parse that
                        // string to read them.
                        val response = AccessTokenResponse(null, null, arrayListOf(), actionsJson)
                        //set the error message
                        response.errorMessage = agentResult.error
                        // responseCode carries the HTTP status from the result, so a caller can
                        // read it even when errorMessage is set.
                        response.responseCode = agentResult.httpResponseCode
                        response.errorDescription = agentResult.error_description
                        emitter.onNext(response)
                    }
                    is AccessTokenResult -> {
                        val at = agentResult.accessToken
                        // When accessToken is null, this branch emits nothing and does not
                        // complete.
                        if (at != null) {
                            // Values are copied positionally into the commons AccessToken, so this
                            // order must match its constructor. The HTTP code is passed as a
                            // string, so 200 becomes "200".
                            val accessToken = AccessToken(
                                at.access_token,
                                at.access_token_type,
                                at.access_token_ttl,
                                at.code,
                                at.sso_session_id,
                                at.sso_session_ttl,
                                at.scope,
                                at.uuid,
                                at.tmobileid,
                                at.session_number,
                                at.id_tokens,
                                at.user_input,
                                at.userInput,
                                at.userInfoDetails,
                                agentResult.httpResponseCode.toString(),
                                at.redirect_uri,
                                at.refresh_token,
                                at.firstName,
                                at.refresh_token
                            )
                            val response = AccessTokenResponse(accessToken)
                            response.responseCode = agentResult.httpResponseCode
                            emitter.onNext(response)
                            // Only this branch and the AccessTokenResult branch of
                            // getAuthCode(context, config) call emitter.onComplete after emitter.onNext. The
                            // other branches call only emitter.onNext.
                            emitter.onComplete()
                        }
                    }
                    is RasExceptionResult -> {
                        // The exception message fills both errorMessage and errorDescription, so
                        // the two fields carry the same text in this case.
                        val response = AccessTokenResponse()
                        response.errorMessage = agentResult.ex.message
                        response.responseCode = agentResult.httpResponseCode
                        response.errorDescription = agentResult.ex.message
                        emitter.onNext(response)
                    }
                    is ActionTokenResult -> {
                        //convert the action token response to a json string
                        val responseJsonString = JsonUtils.gson.toJson(agentResult.actionTokenResponse)
                        //return an empty access token; the action token response json goes along in the response
                        val accessToken = AccessToken(
                            null,
                            null,
                            0.0f,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            ArrayList(),
                            null,
                            null,
                            null,
                            null, null, null, null, null
                        )
                        // FailedResult also fills this fourth position with JSON. A caller tells
                        // the action-token case apart by its non-null access token whose fields
                        // are empty.
                        val response = AccessTokenResponse(accessToken, null, arrayListOf(), responseJsonString)
                        response.responseCode = agentResult.httpResponseCode
                        emitter.onNext(response)
                    }
                    else -> {
                        // Catches any result type not matched above. The description names the
                        // class, so an unmatched class X gives "This should not happen.  Result:
                        // X".
                        val response = AccessTokenResponse()
                        response.errorMessage = "Unknown Error.  Should not happen"
                        response.responseCode = agentResult.httpResponseCode
                        response.errorDescription =
                            "This should not happen.  Result: ${agentResult::class.simpleName}"
                        emitter.onNext(response)
                    }
                }
            }
        }

        return asdkOperation
    }


    /**
     * Runs on Dispatchers.IO rather than Default and calls RasAgent.getAuthCode with the request
     * config. Success yields an AccessTokenResponse followed by onComplete.
     */
    fun getAuthCode(context: Context, aSDKRequestConfig: ASDKRequestConfig): AsdkOperation<Any> {
        val asdkOperation: AsdkOperation<Any>

        //get the instance of run time variables
        val runTimeVariables = RunTimeVariables.getInstance()

        val rasAgent = RasAgent(
            runTimeVariables.clientId,
            runTimeVariables.environment,
            runTimeVariables.transId,
            runTimeVariables.isWebSession
        )
        asdkOperation = AsdkOperation.create<Any> { emitter ->
            CoroutineScope(Dispatchers.IO).launch {

                val agentResult = rasAgent.getAuthCode(aSDKRequestConfig)
                when (agentResult) {
                    is AccessTokenResult -> {
                        // Conversion goes through convertToLegacyAccessToken, so this token
                        // matches the shape getAccessToken produces, except that refresh handling
                        // follows that helper's argument list.
                        val accessToken = convertToLegacyAccessToken(agentResult, agentResult.accessToken)
                        val response = AccessTokenResponse(accessToken)

                        emitter.onNext(response)
                        emitter.onComplete()
                    }

                    is RasExceptionResult -> {
                        // This overload reports failures through emitter.onError. The other
                        // operations wrap failures in a response object passed to emitter.onNext.
                        emitter.onError(agentResult.ex)

                    }

                    else -> {
                        // Any other result type, such as a FailedResult, becomes an ASDKException
                        // carrying the unknown-error description from ExceptionCode, so callers
                        // see only that generic text.
                        val asdkException =
                            ASDKException(ExceptionCode.TMO_UNKNOWN_ERROR.errorDescription)
                        emitter.onError(asdkException)
                    }

                }
            }
        }

        return asdkOperation
    }

    //builds the commons sdk access token from the ras access token, taking the access token value from the result
    private fun convertToLegacyAccessToken(
        result: AccessTokenResult,
        at: com.valsaro.ras.sdk.models.AccessToken
    ): AccessToken {
        // The first argument reads result.accessToken while the rest read at. The only caller
        // passes result.accessToken as at, so every value comes from the same token. The HTTP code
        // is turned into a string, for example 401 becomes "401".
        return AccessToken(
            result.accessToken.access_token,
            at.access_token_type,
            at.access_token_ttl,
            at.code,
            at.sso_session_id,
            at.sso_session_ttl,
            at.scope,
            at.uuid,
            at.tmobileid,
            at.session_number,
            at.id_tokens,
            at.user_input,
            at.userInput,
            at.userInfoDetails,
            result.httpResponseCode.toString(),
            at.redirect_uri,
            at.refresh_token,
            at.firstName,
            at.refresh_token
        )
    }

    /**
     * Emits only feature_config from the config response. Any other result yields a diagnostic
     * string with the HTTP code and class name, without the V1 or V3 prefix.
     */
    fun getConfig(): AsdkOperation<Any> {
        val asdkOperation: AsdkOperation<Any>
        //get the instance of run time variables
        val runTimeVariables = RunTimeVariables.getInstance()

        val rasAgentImpl =
            RasAgentImpl2(runTimeVariables.clientId, runTimeVariables.environment,runTimeVariables.transId,runTimeVariables.isWebSession
            )

        asdkOperation = AsdkOperation.create<Any> { emitter ->
            CoroutineScope(Dispatchers.Default).launch {
                val result = rasAgentImpl.configCall()
                when (result) {
                    is RasAgentInternal.ConfigResult -> {
                        val configResponse = result.config
                        emitter.onNext(configResponse.feature_config)
                    }
                    else -> {
                        emitter.onNext("HttpResponse Code: ${result.httpResponseCode} This should not happen: ${result::class.simpleName}")
                    }
                }
            }
        }
        return asdkOperation
    }
    /**
     * Unlike getAccessToken, userName and password reach RasAgentImpl2.getAuthCode as nullable
     * values. Every outcome is reported through an AuthCodeResponse via onNext, and onComplete is
     * never called.
     */
    fun getAuthCode(
        oauthParams: Map<String, String>,
        userName: String?,
        password: String?
    ): AsdkOperation<Any> {

        val asdkOperation: AsdkOperation<Any>

        //get the instance of run time variables
        val runTimeVariables = RunTimeVariables.getInstance()

        val rasAgentImpl =
            RasAgentImpl2(runTimeVariables.clientId, runTimeVariables.environment,runTimeVariables.transId,runTimeVariables.isWebSession
            )
        asdkOperation = AsdkOperation.create<Any> { emitter ->
            CoroutineScope(Dispatchers.Default).launch {
                val result = rasAgentImpl.getAuthCode(oauthParams, userName, password)

                when (result) {
                    is FailedResult -> {
                        val authCodeResponse = AuthCodeResponse()
                        authCodeResponse.errorMessage = result.error
                        authCodeResponse.responseCode = result.httpResponseCode
                        authCodeResponse.errorDescription = result.error_description
                        emitter.onNext(authCodeResponse)
                    }
                    is AuthCodeResult -> {
                        val at = result.authCode
                        // When authCode is null, this branch emits nothing for the call.
                        if (at != null) {
                            // getCode() fills both the first and sixth positions. The eighth
                            // argument is null, and userInput is passed by name, so the positional
                            // arguments before it must stay in constructor order.
                            val authCode = AuthCode(
                                at.getCode(),
                                at.sso_session_id,
                                at.sso_session_ttl,
                                at.UUID,
                                at.session_number,
                                at.getCode(),
                                at.getRedirect_uri(),
                                null,
                                userInput = at.getUserInput()
                            )

                            //check for actions
                            if(at.actions!=null && at.actions.isNotEmpty()) {
                                //there are actions, so the whole auth code response goes along as json
                                val responseJsonString = JsonUtils.gson.toJson(at)
                                // With actions holding one entry, the whole auth code object,
                                // including that entry, is serialized into the third argument next
                                // to the built AuthCode. With actions null or empty, the else
                                // branch sends the AuthCode alone.
                                val authCodeResponse = AuthCodeResponse(authCode, arrayListOf(), responseJsonString)
                                authCodeResponse.responseCode = result.httpResponseCode
                                emitter.onNext(authCodeResponse)
                            }

                            //if there were no actions, just return the auth code
                            else {
                                val authCodeResponse = AuthCodeResponse(authCode)
                                authCodeResponse.responseCode = result.httpResponseCode
                                emitter.onNext(authCodeResponse)
                            }
                        }
                    }

                    is RasExceptionResult -> {
                        // As in getAccessToken, the exception message fills both errorMessage and
                        // errorDescription.
                        val authCodeResponse = AuthCodeResponse()
                        authCodeResponse.errorMessage = result.ex.message
                        authCodeResponse.responseCode = result.httpResponseCode
                        authCodeResponse.errorDescription =result.ex.message
                        emitter.onNext(authCodeResponse)
                    }
                    else -> {
                            val authCodeResponse = AuthCodeResponse()
                            authCodeResponse.errorMessage = "Unknown Error."
                            authCodeResponse.responseCode = result.httpResponseCode
                            // This reuses the errorMessage set two lines above, so the text reads
                            // "Unknown Error. This should not happen: " followed by the class
                            // name. The order of these assignments matters: setting
                            // errorDescription first would read the earlier errorMessage value.
                            authCodeResponse.errorDescription = "${authCodeResponse.errorMessage} This should not happen: ${result::class.simpleName}"

                            emitter.onNext(authCodeResponse)
                    }
                }
            }
        }

        return asdkOperation
    }


}
