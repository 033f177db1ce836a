/*
 * Sends REM reports to a remote endpoint by HTTP POST and keeps failed DAT-token-flow reports for
 * a later retry. sendRemReports is the entry point: it checks the per-flow config flag, then runs
 * in a background coroutine that waits briefly and posts the report through sendRemReport. A
 * success also resends any stored reports with the same token. A failure, or a missing token,
 * stores the report only for the DAT token flow. The stored reports share one "failed_dat_rem"
 * string in REMPrefs, and every read or write of it holds this object's monitor.
 */
package com.valsaro.remreporting

import androidx.annotation.Keep
import com.valsaro.commonssdk.DispatcherProvider
import com.valsaro.commonssdk.models.ConfigService
import com.valsaro.commonssdk.models.RunTimeVariables
import com.valsaro.commonssdk.utils.AppLocale
import com.valsaro.commonssdk.utils.JsonUtils
import com.valsaro.environmentsdk.EnvironmentSdkImpl
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import com.valsaro.networkhandler.operations.NetworkCallable
import com.valsaro.popsigning.PopSigningImpl
import com.valsaro.remmodule.REMPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Response
import response.RemErrorResponse
import response.RemResponse

@Keep
internal object RemService {

    internal const val TAG = "REMServiceImpl"
    /**
     * Joins stored reports into the single "failed_dat_rem" string; sendOldRemReports splits on
     * the same character when reading them back.
     */
    internal const val DELIMITER = "~"

    private const val API_REM_PAYLOAD = "API_REM_PAYLOAD"
    private const val HDR_AUTHORIZATION = "authorization"
    private const val HDR_X_AUTHORIZATION = "x-authorization"
    private const val CONTENT_TYPE = "content-type"
    private const val CONTENT_TYPE_VALUE = "application/json; charset=utf-8"
    /**
     * Milliseconds the background coroutine waits before its first send.
     */
    private const val LONG_DELAY = 500L
    private const val DAT_REM_RETRY_AFTER_DAYS = 4

    /**
     * Holds the same monitor as the read-and-clear in sendOldRemReports, so a save cannot be lost
     * between that read and its removal.
     */
    @Synchronized
    private fun saveDatRemReport(remReport: RemReport) {
        REMPrefs.getInstance().run {
            val rem = readString("failed_dat_rem", null)
            when (rem != null) {
                true -> {
                    remove("failed_dat_rem")
                    // The new report is put in front, so the string runs newest first: stored "B"
                    // plus new "A" becomes "A~B".
                    writeString("failed_dat_rem", remReport.toString() + DELIMITER + rem)
                }
                else -> {
                    writeString("failed_dat_rem", remReport.toString())
                }
            }
        }
    }

    private suspend fun sendOldRemReports(bearerToken: String?) {
        REMPrefs.getInstance().run {
            // Reads and clears the entry in one locked step, so a report saved after this point
            // starts a fresh entry instead of being sent twice; an empty stored string is left in
            // place and sends nothing.
            val oldRemData = synchronized(this@RemService) {
                readString("failed_dat_rem", null)?.also { if (it.isNotEmpty()) remove("failed_dat_rem") }
            }

            oldRemData?.let {
                if (it.isNotEmpty()) {
                    // Each piece is sent in stored order, newest first, with the caller's token,
                    // and the responses are not checked.
                    val remReports = it.split(DELIMITER)
                    remReports.forEach { remReport ->
                        sendRemReport(remReport, bearerToken)
                    }
                }
            }
        }
    }

    /**
     * Builds the headers, signs the request, posts it and parses the reply. A signing failure or
     * any exception while calling or parsing returns RemErrorResponse instead of throwing.
     */
    @Keep
    internal suspend fun sendRemReport(
        payload: String?,
        bearerToken: String?
    ): RemResponse {
        val requestHeaderMap = HashMap<String, String>()
        requestHeaderMap[CONTENT_TYPE] = CONTENT_TYPE_VALUE
        requestHeaderMap["accept-language"] =
            AppLocale.getValue((RunTimeVariables.getInstance() as RunTimeVariables).language)
        requestHeaderMap["x-device-id"] = "dXJuOmdzbWE6aW1laTo2MTUwMDEyODRmMDJkOWJh"
        // A null token is sent as an empty authorization header.
        requestHeaderMap[HDR_AUTHORIZATION] = bearerToken.orEmpty()

        try {
            val popSigning = PopSigningImpl()
            // The signer receives the headers set up to this point together with the payload, so
            // any header added after this call is not part of what it is given.
            val xAuthSigned = popSigning.signPostWithPop(requestHeaderMap, payload.orEmpty())
            requestHeaderMap[HDR_X_AUTHORIZATION] = xAuthSigned
        } catch (e: Exception) {
            AsdkLog.e(e)
            return RemErrorResponse()
        }

        // The URL is looked up under API_REM_PAYLOAD for whichever environment is active at the
        // time of the call.
        val endPoint = EnvironmentSdkImpl.getEnvironmentConfig(
            (RunTimeVariables.getInstance() as RunTimeVariables).environment,
            API_REM_PAYLOAD
        )
        val remFailureReportTask =
            NetworkCallable<Any>().also { task -> task.name = "Send Rem Report" }
        try {
            val remServiceResponse =
                remFailureReportTask.applyUrl(endPoint)
                    .applyRequestMethod("POST")
                    .applyHeaders(requestHeaderMap)
                    .applyPayload(payload.orEmpty())
                    .call() as Response
            val responseBody = remServiceResponse.body

            // A reply with no body counts as success with text "Ok". Otherwise the body is parsed
            // as RemResponse JSON, and a body that cannot be parsed lands in the catch below.
            return responseBody?.let {
                JsonUtils.gson.fromJson(
                    responseBody.string(),
                    RemResponse::class.java
                ) as RemResponse
            } ?: RemResponse(isSuccess = true, text = "Ok")
        } catch (e: Exception) {
            AsdkLog.d(e)
            return RemErrorResponse()
        }
    }

    /**
     * Maps a flow name to its config-service switch; a flow name not listed here is always shared.
     */
    private fun shouldShareRemReport(flowType: String): Boolean {
        return when (flowType) {
            "access_token" ->
                (RunTimeVariables.getInstance() as RunTimeVariables).configServiceEnabled(
                    ConfigService.ENABLE_REM_ACCESSTOKEN
                )

            "update_profile" ->
                (RunTimeVariables.getInstance() as RunTimeVariables).configServiceEnabled(
                    ConfigService.ENABLE_REM_UPDATE_PROFILE
                )

            "logout" ->
                (RunTimeVariables.getInstance() as RunTimeVariables).configServiceEnabled(
                    ConfigService.ENABLE_REM_LOGOUT
                )

            "nse_email" ->
                (RunTimeVariables.getInstance() as RunTimeVariables).configServiceEnabled(
                    ConfigService.ENABLE_REM_NSEEMAIL
                )

            "dat_token" ->
                (RunTimeVariables.getInstance() as RunTimeVariables).configServiceEnabled(
                    ConfigService.ENABLE_REM_DATTAKEN
                )

            "first_name" ->
                (RunTimeVariables.getInstance() as RunTimeVariables).configServiceEnabled(
                    ConfigService.ENABLE_REM_FIRSTNAME
                )

            "set_bio_enabled" ->
                (RunTimeVariables.getInstance() as RunTimeVariables).configServiceEnabled(
                    ConfigService.ENABLE_REM_SETBIOENABLED
                )

            "dat_certificate" ->
                (RunTimeVariables.getInstance() as RunTimeVariables).configServiceEnabled(
                    ConfigService.ENABLE_REM_DATCERTIFICATE
                )

            "bio_push" ->
                (RunTimeVariables.getInstance() as RunTimeVariables).configServiceEnabled(
                    ConfigService.ENABLE_REM_BIOPUSH
                )

            "config_service" ->
                (RunTimeVariables.getInstance() as RunTimeVariables).configServiceEnabled(
                    ConfigService.ENABLE_REM_CONFIGSERVICE
                )

            "user_profile" ->
                (RunTimeVariables.getInstance() as RunTimeVariables).configServiceEnabled(
                    ConfigService.ENABLE_REM_USERPROFILE
                )

            "auth_code" ->
                (RunTimeVariables.getInstance() as RunTimeVariables).configServiceEnabled(
                    ConfigService.ENABLE_REM_AUTHCODE
                )

            else -> {
                true
            }
        }
    }

    /**
     * Returns at once. Each call makes its own IO scope, and nothing happens if the flow's switch
     * is off.
     */
    @Keep
    fun sendRemReports(remReport: RemReport, bearerToken: String?) {
        if (shouldShareRemReport(remReport.flow)) {
            CoroutineScope(DispatcherProvider.io()).launch {
                delay(LONG_DELAY)
                // With no token nothing is posted, and only a DAT token flow report is kept for
                // later.
                bearerToken?.let {
                    try {
                        val remResponse = sendRemReport(remReport.toString(), it)
                        // A success also flushes stored reports with this token. A failed DAT
                        // token flow report is stored, and a failure on any other flow is dropped.
                        if (remResponse.isSuccess)
                            sendOldRemReports(bearerToken)
                        else if (remReport.flow == FlowTypes.DAT_TOKEN_FLOW.flowType)
                            saveDatRemReport(remReport)
                    } catch (e: Exception) {
                        // Exceptions from the send or the flush are only logged, so they never
                        // reach the caller.
                        AsdkLog.v("sendRemReport Exception: %s", e)
                    }
                } ?: run {
                    if (remReport.flow == FlowTypes.DAT_TOKEN_FLOW.flowType) {
                        saveDatRemReport(remReport)
                    }
                }
            }
        }
    }
}
