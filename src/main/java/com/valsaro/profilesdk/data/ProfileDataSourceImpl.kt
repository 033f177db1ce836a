/*
 * Sends a password update to the profile service and returns its decoded reply. updatePassword
 * resolves the endpoint, has createUpdatePasswordRequest build headers and body, posts them
 * through the network callable and checks the parsed UpdatePasswordResponse. Any exception on that
 * path is recorded with the route, provider and start time, then rethrown unchanged. The builder
 * fills in the caller's request object, serializes it once, and signs a slash-escaped copy of that
 * JSON for x-authorization while the unescaped JSON is sent as the body.
 */
package com.valsaro.profilesdk.data

import app.auth.ProfileDataSource
import app.auth.ResponseCheck
import app.auth.SecurityData
import app.auth.UpdatePasswordRequest
import app.auth.UpdatePasswordResponse
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.valsaro.commonssdk.models.GeneralRequest
import com.valsaro.commonssdk.models.RunTimeVariables
import com.valsaro.commonssdk.ntp.NetworkTime
import com.valsaro.commonssdk.sessionaction.SessionAction
import com.valsaro.commonssdk.utils.AppLocale
import com.valsaro.commonssdk.utils.OauthParamsTransformation
import com.valsaro.environmentsdk.EnvironmentSdkAgent
import com.valsaro.environmentsdk.EnvironmentSdkImpl
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider
import com.valsaro.networkhandler.operations.Backoff
import com.valsaro.networkhandler.operations.NetworkCallable
import com.valsaro.popsigning.PopAgent
import com.valsaro.popsigning.PopImpl
import com.valsaro.popsigning.RsaKeyPairHelper
import com.valsaro.remmodule.GenerateRemReport
import okhttp3.Response

internal class ProfileDataSourceImpl(
    private val environmentSdkAgent: EnvironmentSdkAgent,
    private val networkCallable: NetworkCallable<Any>,
    private val runTimeVariables: RunTimeVariables,
    private val popAgent: PopAgent,
    private val gson: Gson,
    private val networkTime: NetworkTime,
    private val oauthParamsCaseConversion: OauthParamsTransformation
) : ProfileDataSource {

    /**
     * Supplies default collaborators: a PoP signer using the runtime PoP token TTL, a Gson that
     * does not HTML-escape characters such as < > & in the JSON, the shared NetworkTime and the
     * case-transformation object.
     */
    constructor(
        environmentSdkAgent: EnvironmentSdkImpl,
        networkCallable: NetworkCallable<Any>,
        runTimeVariables: RunTimeVariables
    ) : this(
        environmentSdkAgent,
        networkCallable,
        runTimeVariables,
        PopImpl(runTimeVariables.popTokenTTL),
        GsonBuilder().disableHtmlEscaping().create(),
        NetworkTime.getInstance(),
        OauthParamsTransformation
    )

    override suspend fun updatePassword(
        updatePasswordRequest: UpdatePasswordRequest,
        datToken: String
    ): UpdatePasswordResponse {
        lateinit var updatePasswordResponse: UpdatePasswordResponse
        val startTime = networkTime.getSystemOrCachedTime()
        // Resolved outside the try so the catch can put the route in the report; a failure here
        // propagates without any report.
        val endPoint = environmentSdkAgent.getEnvironmentConfig(
            runTimeVariables.environment,
            "API_UPDATE_PASSWORD"
        )
        try {
            val generalRequest =
                createUpdatePasswordRequest(updatePasswordRequest, endPoint, datToken)
            generalRequest.let {
                // The call result is cast to an okhttp3 Response; any other type throws
                // ClassCastException, which the catch below reports.
                val response = networkCallable
                    .applyHeaders(it.headers)
                    .applyBackoff(Backoff(0, 0.0))
                    .applyUrl(it.url)
                    .applyRequestMethod("POST")
                    .applyPayload(it.body)
                    .call() as Response
                // With a null body updatePasswordResponse is never assigned, so reading it at the
                // check throws UninitializedPropertyAccessException, which also goes through the
                // catch.
                response.body?.string()?.let { responseString ->
                    updatePasswordResponse =
                        gson.fromJson(responseString, UpdatePasswordResponse::class.java)
                }
            }
            ResponseCheck.check(updatePasswordResponse)
            return updatePasswordResponse
        } catch (e: Exception) {
            // generate rem on exception
            SessionAction.Builder()
                .addExtraAction(
                    Pair("apiRoute", endPoint),
                    /* captures what api route is being called */
                    Pair("apiProvider", "pms")
                )
                .addTimestamp("apiStartTime", startTime)
                .apply skip@{
                    // Records the exception with the failure time under update_profile, then
                    // stores the built session action for the same key, before the original
                    // exception is rethrown.
                    GenerateRemReport.handleCheckedException(
                        this,
                        e,
                        networkTime.getSystemOrCachedTime(),
                        "update_profile"
                    )
                    GenerateRemReport.addSessionAction(
                        AsdkContextProvider.context,
                        build(),
                        "update_profile"
                    )
                }
            throw e
        }
    }

    /**
     * Mutates the passed request: its headers get camel-case keys and securityData is replaced, so
     * the caller's object keeps these values afterward.
     */
    suspend fun createUpdatePasswordRequest(
        updatePasswordRequest: UpdatePasswordRequest,
        apiPath: String,
        accessToken: String
    ): GeneralRequest {

        val headers = hashMapOf<String, String>()
        headers["content-type"] = "application/json; charset=utf-8"
        headers["accept-language"] = AppLocale.getValue(RunTimeVariables.getInstance().language)
        headers["authorization"] = accessToken
        updatePasswordRequest.headers =
            oauthParamsCaseConversion.snakeToCamelCaseKeyTransform(updatePasswordRequest.headers)
        // The !! throws NullPointerException if no RSA public key is set; inside updatePassword
        // that is reported and rethrown.
        updatePasswordRequest.securityData = SecurityData(
            RsaKeyPairHelper.encodedRSAPublicKey!!
        )
        val postStringData = gson.toJson(updatePasswordRequest)

        // Incase a JSON object has special character '/' needs to be escaped so for PoP signing.
        val args = postStringData.replace("/", "\\/")
        // Only the signature input is escaped: for a body {"p":"a/b"} the signer sees a\/b while
        // the body sent keeps a/b. The signer receives the three headers set above;
        // x-authorization is added only after it returns.
        headers["x-authorization"] = popAgent.signPostWithPopWithBase64(headers, args)

        return GeneralRequest(apiPath, headers, postStringData)
    }

    companion object {
        @Volatile
        private var instance: ProfileDataSource? = null
    }
}
