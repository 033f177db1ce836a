/*
 * Builds a chain of tasks for each RAS request (auth code, access token, logout, profile, config,
 * pending notifications), submits it to the shared RasProcessor and suspends until the first
 * result event comes back. Most entry points fetch a DAT token first and return a DAT_FAILURE
 * result without a network chain when it is missing. Inside a channelFlow, tasks are linked
 * through successTask and failedTask, the first one is set as the operation's currentTask, and the
 * operation is queued through addOperation. collectFlow takes the first event, runs follow-up work
 * through processResult and sends a RemReport. Every task shares the same runTimeData.
 */
package com.valsaro.ras.sdk

import app.auth.AccessTokenResultTask
import app.auth.AuthCodeSaveTask
import app.auth.AuthCodeTask
import app.auth.AuthRunTimeData
import app.auth.ConfigAllTask
import app.auth.ConfigResultTask
import app.auth.ConfigTask
import app.auth.ConfigurationDataTaskBase
import app.auth.DebugConfigTask
import app.auth.PendingResultTask
import app.auth.RasOperation
import app.auth.RasProcessor
import app.auth.ResultTask
import com.valsaro.commonssdk.Event
import com.valsaro.commonssdk.models.ASDKRequestConfig
import com.valsaro.commonssdk.tasks.CheckNetworkTask
import com.valsaro.commonssdk.tasks.CurrentTimeTask
import com.valsaro.commonssdk.tasks.NetworkRetryTask
import com.valsaro.datsdk.dat.Dat
import com.valsaro.datsdk.dat.DatAgent
import com.valsaro.datsdk.networkauthentication.init
import com.valsaro.environmentsdk.Environment
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.exception.dumpStackTraceToString
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import com.valsaro.ras.model.PendingNotificationRequest
import com.valsaro.ras.sdk.tasks.AccessTokenRequestTask
import com.valsaro.ras.sdk.tasks.AuthConfigTask
import com.valsaro.ras.sdk.tasks.ConfigRequestTask
import com.valsaro.ras.sdk.tasks.DatTokenTask
import com.valsaro.ras.sdk.tasks.LogoutRequestTask
import com.valsaro.ras.sdk.tasks.PendingNotificationsRequestTask
import com.valsaro.ras.sdk.tasks.ProcessPendingNotificationsTask
import com.valsaro.ras.sdk.tasks.ProfileCheckTask
import com.valsaro.ras.sdk.tasks.ProfileRequestTask
import com.valsaro.ras.sdk.tasks.TokenCheckTask
import com.valsaro.ras.utils.RasPrefs
import com.valsaro.remreporting.FlowTypes
import com.valsaro.remreporting.RemReport
import com.valsaro.remreporting.RemService
import com.valsaro.remreporting.SessionActionData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json

/**
 * Holds the AuthRunTimeData that every method passes to its tasks and whose clientId and
 * environment select the DatAgent for each DAT fetch.
 */
internal class RasRepository(
    val runTimeData: AuthRunTimeData
) {

    /**
     * Unlike the other entry points, this one obtains the DAT inside the chain through
     * DatTokenTask, does not go through collectFlow, and so never calls processResult for its
     * result.
     */
    suspend fun getAuthCode(config: ASDKRequestConfig): RasResult {
        val operationName = OperationTypes.AUTH_TOKEN.name

        // The report is built before the request runs, from the remaining SSO TTL, the stored user
        // id and a mutable copy of the caller's oauth params.
        val remReport = RemReport(
            flow = FlowTypes.SSO_AUTH_CODE_FLOW.getFlowType(),
            flowComponent = "login",
            ssoTtlRemaining = RasPrefs.instance.getSsoSessionTTL(),
            loginId = RasPrefs.instance.readString("com.valsaro.userId", null),
            authParams = config.oauthParams.toMutableMap(),
        )

        // RasOperation gets this flow's channel so that events the processor emits for the
        // operation reach the collector; awaitClose keeps the block suspended while the tasks run
        // elsewhere.
        val flow = channelFlow {
            val operation = RasOperation(operationName, channel)

            val datTokenTask = DatTokenTask(runTimeData)
            val authConfigTask = AuthConfigTask(accessTokenTaskData = runTimeData, config = config, jsonParser = Json.init())
            val result = ResultTask(runTimeData)

            // Order is DAT token, then auth config, then result; only success links are set in
            // this chain.
            operation.currentTask = datTokenTask
            datTokenTask.successTask = authConfigTask
            authConfigTask.successTask = result
            addOperation(operation, channel)
            awaitClose()
        }
        // Only the first event emitted on the channel is taken; first() then cancels the flow,
        // which ends awaitClose. A full queue gives the RasExceptionResult sent by addOperation.
        val result = flow.first() as RasResult
        // The report is sent from a new IO scope that is not awaited, so the caller gets the
        // result without waiting for the extra DAT fetch; a null datToken is passed through as is.
        CoroutineScope(Dispatchers.IO).launch {
            val dat = DatAgent(runTimeData.clientId, Environment.valueOf(runTimeData.environment)).getDat()
            prepareAndSendRemReport(remReport, result.sessionActions() ?: emptyList(), dat.datToken)
        }
        return result
    }

    /**
     * Fetches the DAT without a forced refresh before building anything, and gives username and
     * password to AuthCodeTask as userId and msisdn.
     */
    suspend fun getAuthCode(
        oauthParams: Map<String, String>,
        username: String?,
        password: String?
    ): RasResult {
        val operationName = OperationTypes.AUTH_TOKEN.name
        val dat = DatAgent(
            runTimeData.clientId,
            Environment.valueOf(runTimeData.environment)).getDat(forceRefresh = false)
        val datToken = dat.datToken

        // Returns before the report is built, so no RemReport is sent for a DAT failure here.
        if (!dat.isSuccess || datToken == null) {
            return FailedResult(
                errorCode = ExceptionCode.DAT_FAILURE.errorCode.toInt(),
                error = ExceptionCode.DAT_FAILURE.errorDescription
            )
        }

        val remReport = buildRemReport(dat.sessionActions, "auth_code", runTimeData.clientId)

        val flow = channelFlow {
            val operation = RasOperation(operationName, channel)

            val currentTimeTask = CurrentTimeTask()
            val checkNetworkTask = CheckNetworkTask()
            val authCodeTask = AuthCodeTask(
                datToken,
                userId = username,
                msisdn = password,
                runTimeData = runTimeData,
                oauthParams = oauthParams
            )
            val authCodeSaveTask = AuthCodeSaveTask(runTimeData = runTimeData)
            // The retry task shares operation.operationData with the operation it belongs to.
            val retryTask = NetworkRetryTask(operation.operationData)

            // Chain: current time, network check, auth code request, then saving the code; a
            // failed request goes to the retry task, whose success runs the request again.
            operation.currentTask = currentTimeTask
            currentTimeTask.successTask = checkNetworkTask
            checkNetworkTask.successTask = authCodeTask
            authCodeTask.successTask = authCodeSaveTask
            authCodeTask.failedTask = retryTask
            retryTask.successTask = authCodeTask
            addOperation(operation, channel)
            awaitClose()
        }
        return collectFlow(flow = flow, remReport = remReport, dat = datToken)
    }

    /**
     * The caller's oauthParams map is changed in place, and display=sdk is added even when the DAT
     * check then fails.
     */
    suspend fun getAccessToken(
        oauthParams: MutableMap<String, String>,
        username: String?,
        password: String?,
        flowType: FlowTypes,
        forceLogin: Boolean,
    ): RasResult {
        val operationName = OperationTypes.ACCESS_TOKEN.name
        val dat = DatAgent(
            runTimeData.clientId,
            Environment.valueOf(runTimeData.environment)).getDat(forceRefresh = false)
        val datToken = dat.datToken
        // The stored SSO session id may be null; it is passed to the request task either way.
        val ssoSessionToken = RasPrefsData.getInstance().readString("com.valsaro.rassdk_session_id", null)
        oauthParams["display"] = "sdk" //this is to always have this param
        if (!dat.isSuccess || datToken == null) {
            return datFailedResult()
        }
        val remReport = buildRemReport(dat.sessionActions, "access_token", runTimeData.clientId)
        val flow = channelFlow {

            val operation = RasOperation(operationName, channel)

            val currentTimeTask = CurrentTimeTask()
            val tokenCheckTask = TokenCheckTask(accessTokenTaskData = runTimeData)
            val checkNetworkTask = CheckNetworkTask()
            val accessTokenRequestTask = AccessTokenRequestTask(
                datToken = datToken,
                username = username,
                password = password,
                ssoSessionToken = ssoSessionToken,
                accessTokenTaskData = runTimeData,
                oauthParams = oauthParams,
            )
            val retryTask = NetworkRetryTask(operation.operationData)
            val accessTokenResultTask = AccessTokenResultTask(accessTokenTaskData = runTimeData)

            operation.currentTask = currentTimeTask
            // With forceLogin the profile check is skipped. Otherwise ProfileCheckTask runs first,
            // and only its failedTask is linked here, to the token check.
            currentTimeTask.successTask = if (forceLogin) {
                //force skip profileCheckTask and go to tokenCheckTask.
                tokenCheckTask
            } else {
                ProfileCheckTask(accessTokenTaskData = runTimeData).apply {
                    failedTask = tokenCheckTask
                }
            }

            // Both outcomes of the token check lead to the network check, so the access token
            // request runs whatever the check finds.
            tokenCheckTask.successTask = checkNetworkTask
            tokenCheckTask.failedTask = checkNetworkTask
            checkNetworkTask.successTask = accessTokenRequestTask
            accessTokenRequestTask.successTask = accessTokenResultTask
            accessTokenRequestTask.failedTask = retryTask
            retryTask.successTask = accessTokenRequestTask
            addOperation(operation, channel)
            awaitClose()
        }
        return collectFlow(flow = flow, remReport = remReport, dat = datToken)
    }

    /**
     * Chain: current time, network check, token check, then the logout request. It has no retry
     * task, and the token check has only a success link.
     */
    suspend fun logout(oauthParams: Map<String, String>): RasResult {
        val operationName = OperationTypes.LOGOUT.name
        val dat = DatAgent(
            runTimeData.clientId,
            Environment.valueOf(runTimeData.environment)).getDat(forceRefresh = false)
        val datToken = dat.datToken

        if (!dat.isSuccess || datToken == null) {
            return datFailedResult()
        }

        val remReport = buildRemReport(dat.sessionActions, "logout", runTimeData.clientId)

        val flow = channelFlow {
            val operation = RasOperation(operationName, channel)

            operation.currentTask = CurrentTimeTask().apply {
                successTask = CheckNetworkTask().also {
                    // Inside also, failedTask still belongs to the CurrentTimeTask receiver of
                    // apply, so both outcomes of the time task lead to the network check.
                    failedTask = it
                    it.successTask = TokenCheckTask(accessTokenTaskData = runTimeData).also { logoutTokenTask ->
                        logoutTokenTask.successTask =
                            LogoutRequestTask(
                                datToken = datToken,
                                accessTokenTaskData = runTimeData,
                                oauthParams = oauthParams,
                            )
                    }
                }
            }
            addOperation(operation, channel)
            awaitClose()
        }

        return collectFlow(flow = flow, remReport = remReport, dat = datToken)
    }

    /**
     * v1Request selects the operation name, the report flow name ("user_profile" or "first_name")
     * and the request version sent by ProfileRequestTask.
     */
    suspend fun profileCall(v1Request: Boolean): RasResult {
        val operationName = if (v1Request) OperationTypes.PROFILE_V1.name else OperationTypes.PROFILE_V3.name
        val dat = DatAgent(
            runTimeData.clientId,
            Environment.valueOf(runTimeData.environment)).getDat(forceRefresh = false)
        val datToken = dat.datToken

        if (!dat.isSuccess || datToken == null) {
            return datFailedResult()
        }

        val remReport = buildRemReport(
            dat.sessionActions,
            if (v1Request) "user_profile" else "first_name",
            runTimeData.clientId
        )

        val flow = channelFlow {
            val operation = RasOperation(operationName, channel)

            operation.currentTask = CurrentTimeTask().apply {
                successTask = CheckNetworkTask().also { checkNetworkTask ->
                    failedTask = checkNetworkTask
                    checkNetworkTask.successTask = ProfileCheckTask(runTimeData).also { profileCheckTask ->
                        profileCheckTask.successTask = ProfileRequestTask(
                            datToken = datToken,
                            accessTokenTaskData = runTimeData,
                            v1Request = v1Request
                        ).also { profileRequestTask ->
                            profileRequestTask.failedTask = NetworkRetryTask(operation.operationData).also { networkRetryTask ->
                                networkRetryTask.successTask = profileRequestTask
                            }
                        }
                    }
                }
            }
            addOperation(operation, channel)
            awaitClose()
        }

        return collectFlow(flow = flow, remReport = remReport, dat = datToken)
    }

    /**
     * Differs from configCall and debugConfigCall only in the ConfigurationDataTaskBase given to
     * makeConfigCall.
     */
    suspend fun configAllCall(): RasResult {
        val dat = getDAT()
        val datToken = dat.datToken
        if (!dat.isSuccess || datToken == null) {
            return datFailedResult()
        }
        return makeConfigCall(datToken, dat, ConfigAllTask(runTimeData, datToken))
    }

    /**
     * Same DAT check as configAllCall, using ConfigTask. processResult also calls this in the
     * background after a successful authentication.
     */
    suspend fun configCall(): RasResult {
        val dat = getDAT()
        val datToken = dat.datToken
        if (!dat.isSuccess || datToken == null) {
            return datFailedResult()
        }
        return makeConfigCall(datToken, dat, ConfigTask(runTimeData, datToken))
    }

    /**
     * Same DAT check as the other config calls, using DebugConfigTask.
     */
    internal suspend fun debugConfigCall(): RasResult {
        val dat = getDAT()
        val datToken = dat.datToken
        if (!dat.isSuccess || datToken == null) {
            return datFailedResult()
        }
        return makeConfigCall(datToken, dat, DebugConfigTask(runTimeData, datToken))
    }

    /**
     * Non-forced DAT fetch for the three config entry points.
     */
    private suspend fun getDAT(): Dat {
        return DatAgent(
            runTimeData.clientId,
            Environment.valueOf(runTimeData.environment)).getDat(forceRefresh = false)
    }

    /**
     * Shared chain for all config variants; only the task placed after the request changes.
     */
    private suspend fun makeConfigCall(
        datToken: String,
        dat: Dat,
        configTask: ConfigurationDataTaskBase
    ): RasResult {
        val operationName = OperationTypes.CONFIG.name

        val remReport = buildRemReport(dat.sessionActions, "config_service", runTimeData.clientId)

        val flow = channelFlow {
            val operation = RasOperation(operationName, channel)
            val currentTimeTask = CurrentTimeTask()
            val checkNetworkTask = CheckNetworkTask()
            val configRequestTask = ConfigRequestTask(runTimeData, datToken)
            val configResultTask = ConfigResultTask(runTimeData)
            val networkRetryTask = NetworkRetryTask(operation.operationData)
            // The time task leads to the network check on both success and failure.
            currentTimeTask.successTask = checkNetworkTask
            currentTimeTask.failedTask = checkNetworkTask
            checkNetworkTask.successTask = configRequestTask
            // The caller's config task runs after the request succeeds. Both of its failures go to
            // the same retry task, and that retry always re-sends ConfigRequestTask.
            configRequestTask.successTask = configTask
            configRequestTask.failedTask = networkRetryTask
            configTask.failedTask = networkRetryTask
            configTask.successTask = configResultTask
            networkRetryTask.successTask = configRequestTask
            operation.currentTask = currentTimeTask
            addOperation(operation, channel)
            awaitClose()
        }

        return collectFlow(flow = flow, remReport = remReport, dat = datToken)
    }

    /**
     * The report is built before the DAT check, but on failure it is dropped and never sent.
     */
    internal suspend fun getPendingNotifications(request: PendingNotificationRequest): RasResult {
        val operationName = OperationTypes.PENDING_NOTIFICATIONS.name
        val dat = DatAgent(
            runTimeData.clientId,
            Environment.valueOf(runTimeData.environment)
        ).getDat()
        val remReport = buildRemReport(dat.sessionActions, "get_pending_notifications", runTimeData.clientId)
        val datToken = dat.datToken

        if (!dat.isSuccess || datToken == null) {
            return datFailedResult()
        }

        val flow = channelFlow {
            val operation = RasOperation(operationName, channel)

            val currentTimeTask = CurrentTimeTask()
            val checkNetworkTask = CheckNetworkTask()
            // DatTokenTask runs inside the chain even though a DAT token was already fetched and
            // is given to the request and processing tasks.
            val getDatTask = DatTokenTask(runTimeData)
            val getPendingNotificationsTask =
                PendingNotificationsRequestTask(
                    taskData = runTimeData,
                    pendingNotificationsRequest = request,
                    datToken = datToken,
                    jsonParser = Json.init()
                )
            val pendingNotificationResultTask = PendingResultTask(runTimeData)
            val processPendingNotificationsTask = ProcessPendingNotificationsTask(
                runTimeData = runTimeData,
                pendingNotificationRequest = request,
                datToken = datToken,
            )

            // Chain: time, network, DAT token, pending notifications request, result, then
            // processing of the notifications; no failure links are set.
            operation.currentTask = currentTimeTask
            currentTimeTask.successTask = checkNetworkTask
            checkNetworkTask.successTask = getDatTask
            getDatTask.successTask = getPendingNotificationsTask
            getPendingNotificationsTask.successTask = pendingNotificationResultTask
            pendingNotificationResultTask.successTask = processPendingNotificationsTask
            addOperation(operation, channel)
            awaitClose()
        }

        return collectFlow(flow = flow, remReport = remReport, dat = datToken)
    }

    /**
     * The first event is cast to RasResult, so a different Event type would throw
     * ClassCastException here. processResult starts its background calls before the report is
     * sent.
     */
    private suspend fun collectFlow(
        flow: Flow<Event>,
        remReport: RemReport,
        dat: String
    ): RasResult {
        val result = flow.first() as RasResult
        processResult(result)
        // Session actions from the result are added to the report, and an empty list is used when
        // the result has none.
        remReport.prepareRemReport(result.sessionActions() ?: emptyList())
        RemService.sendRemReports(remReport, dat)
        return result
    }

    /**
     * Used only by the first getAuthCode, where the DAT token may be null.
     */
    private fun prepareAndSendRemReport(
        remReport: RemReport,
        sessionActions: List<SessionActionData>,
        dat: String?
    ) {
        remReport.prepareRemReport(sessionActions)
        RemService.sendRemReports(remReport, dat)
    }

    /**
     * When the processor refuses the operation, a RasExceptionResult carrying the exception is
     * sent on the channel so that the waiting first() completes instead of waiting forever.
     */
    private suspend fun addOperation(operation: RasOperation, channel: SendChannel<Event>) {
        try {
            RasProcessor.INSTANCE.addOperation(operation)
        } catch (e: Exception) {
            // Every exception thrown by the processor is wrapped with the same queue-size message,
            // keeping the original exception as its cause.
            val exceptionResult = RasExceptionResult(
                ASDKException(
                    "Too many Request, can accept only ${RasProcessor.INSTANCE.defaultQueueSize} requests at a time", e
                )
            )
            channel.send(exceptionResult)
        }
    }

    companion object {
        /**
         * Same FailedResult as the one built inline in the second getAuthCode, from the
         * DAT_FAILURE code and description.
         */
        private fun datFailedResult(): FailedResult {
            return FailedResult(
                errorCode = ExceptionCode.DAT_FAILURE.errorCode.toInt(),
                error = ExceptionCode.DAT_FAILURE.errorDescription
            )
        }

        /**
         * Reports from this builder use the "ras" component and carry only client_id as auth
         * params, unlike the SSO report in the first getAuthCode.
         */
        private fun buildRemReport(
            sessionActions: List<SessionActionData>?,
            flow: String,
            clientId: String
        ): RemReport {

            return RemReport(
                flow = flow,
                flowComponent = "ras",
                authParams = mutableMapOf("client_id" to clientId),
            ).also { remReport ->
                if (sessionActions != null)
                    remReport.sessionActions.addAll(sessionActions)
            }
        }
    }


    /**
     * Exception results are logged with their stack trace. Access token and auth code results
     * start a config refresh, plus a v3 profile call when no first name is stored. Any other
     * result is logged by class name only.
     */
    private fun processResult(result: RasResult) {
        val simpleName = result::class.simpleName
        if (result is RasExceptionResult) {
            AsdkLog.d("RasResult: $simpleName -> message: ${result.ex.message} stackTrace: ${result.ex.dumpStackTraceToString()}")
        } else if (result is AccessTokenResult || result is AuthCodeResult) {

            //After successful authentication get fresh config
            CoroutineScope(Dispatchers.IO).launch {
                configCall()
            }

            if (!RasPrefsData.hasFirstName()) {
                CoroutineScope(Dispatchers.IO).launch {
                    profileCall(v1Request = false)
                }
            }
        } else {
            AsdkLog.d("RasResult: $simpleName")
        }
    }

    /**
     * Each constant's name is used as the RasOperation name; PROFILE_V1 and PROFILE_V3 are chosen
     * by profileCall's v1Request.
     */
    enum class OperationTypes() {
        ACCESS_TOKEN, AUTH_TOKEN, LOGOUT, PROFILE_V1, PROFILE_V3, CONFIG, PENDING_NOTIFICATIONS
    }
}
