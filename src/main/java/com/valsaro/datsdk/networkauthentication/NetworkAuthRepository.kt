/*
 * Obtains a network authentication token by building a chain of tasks, each linked to the next
 * through successTask, and handing that chain to the shared processor as a ChannelOperation. The
 * caller suspends until the operation sends its first event, which is returned as the
 * NetworkAuthResponse. After that, a detached IO coroutine reads the DAT string that the tasks
 * stored in the operation's data. It uses that DAT to load the configuration, send session-action
 * reports and check push values for the network id token. The caller does not wait for any of this
 * background work.
 */
package com.valsaro.datsdk.networkauthentication

import com.valsaro.commonssdk.ASDKConfiguration
import com.valsaro.commonssdk.Event
import com.valsaro.commonssdk.Task
import com.valsaro.commonssdk.models.ConfigService
import com.valsaro.commonssdk.models.RunTimeVariables
import com.valsaro.commonssdk.prefs.ConfigurationPref
import com.valsaro.datsdk.config.ConfigAgent
import com.valsaro.datsdk.dat.DatAgent
import com.valsaro.datsdk.internal.InternalRequestAgent
import com.valsaro.datsdk.networkauthentication.model.NetworkAuthResponse
import com.valsaro.datsdk.networkauthentication.tasks.AkaDatTask
import com.valsaro.datsdk.networkauthentication.tasks.DasNetworkAuthTask
import com.valsaro.datsdk.networkauthentication.tasks.DatTask
import com.valsaro.datsdk.networkauthentication.tasks.NetworkAuthCodeTask
import com.valsaro.datsdk.networkauthentication.tasks.NetworkTokenTask
import com.valsaro.environmentsdk.Environment
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import com.valsaro.remreporting.FlowTypes
import com.valsaro.remreporting.RemReport
import com.valsaro.remreporting.RemService
import core.AllowedCarriersHelper
import core.AllowedCarriersTask
import core.ChannelOperation
import core.ClientIdCarrierTask
import core.CarrierValidationTask
import core.ProcessorRegistry
import core.RunTimeData2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * defaultClientID is used for the fallback DAT request, the preference key and the client id in
 * RunTimeVariables when that id is empty.
 */
internal class NetworkAuthRepository(val runTimeData: RunTimeData2, val defaultClientID: String) {


    internal suspend fun getNetworkAuthenticationToken(): NetworkAuthResponse {
        val remReport: RemReport =
            RemReport(FlowTypes.NETWORK_AUTH_FLOW.flowType, "network_auth",
                oAuthParams = runTimeData.config.oauthParams)
        // Assigned only inside the channelFlow block, which runs when first() collects at the call
        // below, so op is initialised before the background code reads it.
        lateinit var op: ChannelOperation
        val flow: Flow<Event> = channelFlow {
            op = ChannelOperation(channel)


            // Both branches start with the allowed-carriers check followed by carrier validation,
            // and they share one helper built from the runtime list of allowed carriers.
            val allowedCarriersHelper = AllowedCarriersHelper(RunTimeVariables.getInstance().allowedCarriers)
            var firstTask: Task = AllowedCarriersTask(allowedCarriersHelper)
            var clientIdCarrierTask: ClientIdCarrierTask
            val carrierValidationTask = CarrierValidationTask(allowedCarriersHelper)
            op.currentTask = firstTask
            firstTask.successTask = carrierValidationTask
            var datTask: Task
            // Chooses the chain and the report name. With DAS enabled it runs carrier checks, then
            // the client id carrier, the DAT and the DAS network auth. Otherwise it runs carrier
            // checks, then the AKA DAT, the auth code and the network token.
            if (RunTimeVariables.getInstance().configServiceEnabled(
                    ConfigService.ENABLE_DAS_NETAUTH)) {
                remReport.setNewRemReport("networkAuth-nas")
                datTask = DatTask(runTimeData.environment, runTimeData.transId, defaultClientID)
                clientIdCarrierTask = ClientIdCarrierTask(
                    runTimeData.environment,
                    RunTimeVariables.getInstance().allowedCarriers,
                    runTimeData.config.clientId)
                val dasNetworkAuthTask = DasNetworkAuthTask(runTimeData,
                    init(oj.a_2.d))
                carrierValidationTask.successTask = clientIdCarrierTask
                clientIdCarrierTask.successTask = datTask
                datTask.successTask = dasNetworkAuthTask
            } else {
                remReport.setNewRemReport("networkAuth-ras")
                datTask = AkaDatTask(runTimeData)
                val authCodeTask = NetworkAuthCodeTask(runTimeData)
                val networkTokenTask = NetworkTokenTask(runTimeData)
                carrierValidationTask.successTask = datTask
                datTask.successTask = authCodeTask
                authCodeTask.successTask = networkTokenTask

            }
            // If the processor rejects the operation, addOperation sends an error response, so
            // first() still returns instead of waiting forever.
            addOperation(op, channel)
            // Keeps the producer open so the tasks can send their events later; first() cancels it
            // after the first event arrives.
            awaitClose()
        }
        // The first event sent on the channel must be a NetworkAuthResponse, or this cast throws.
        val response: NetworkAuthResponse = flow.first() as NetworkAuthResponse
        CoroutineScope(Dispatchers.IO).launch {
            // Prefers the AKA DAT string over the plain DAT string and is null when the tasks
            // stored neither.
            val datString =
                (op.operationData["aka_dat_string"] ?: op.operationData["dat_string"]) as String?

            // Load the configuration in the background unless it has already been fetched
            CoroutineScope(Dispatchers.IO).launch {
                // The flag is set only after a non-empty configuration has been written, so
                // earlier failures let later calls try again.
                if (RunTimeVariables.getInstance().isConfigServiceCalled) {
                    return@launch
                }
                // Copied into locals so that, inside apply below, these names refer to
                // runTimeData's values rather than to RunTimeVariables' own properties.
                val localDefaultClientId = defaultClientID
                val environment = runTimeData.environment
                val transactionId = runTimeData.transId
                RunTimeVariables.getInstance().apply {
                    this.environment = environment
                    // Existing client and transaction ids are kept; the defaults fill them only
                    // when they are empty.
                    if (clientId.isEmpty()) {
                        clientId = localDefaultClientId
                    }
                    if (this.transId.isEmpty()) {
                        this.transId = transactionId
                    }
                }
                // When the operation stored no DAT, a fresh one is requested with the default
                // client id.
                val datToken = datString ?: let {
                    val localDatAgent = DatAgent(localDefaultClientId, Environment.valueOf(
                        runTimeData.environment), runTimeData.transId)
                    val localDatResponse = localDatAgent.getDat()
                    localDatResponse.datToken
                }

                // Without a DAT, no configuration is requested.
                if (datToken.isNullOrEmpty()) {
                    return@launch
                }
                val configOperation = ConfigAgent.getInstance()
                    .getConfiguration(AsdkContextProvider.getContext(), datToken)
                configOperation.q {
                    if (!it.isNullOrEmpty()) {
                        // For example, a name() of "Stage" and a client id of "App1" give the key
                        // "stage_app1".
                        val key = "${runTimeData.name()}_${localDefaultClientId}".lowercase(
                            Locale.getDefault())
                        AsdkLog.d("Writing Configuration in Prefs key = $key value = $it")
                        RunTimeVariables.getInstance().isConfigServiceCalled = true
                        ConfigurationPref.instance.writeString(key, it)
                        ASDKConfiguration.updateRunTimeVariables(it)
                    }
                }.J()
            }

            // Reports go out only for a non-null, non-empty action list, and datString may be null
            // here.
            response.sessionActions?.let {
                if (it.isNotEmpty()) {
                    remReport.prepareRemReport(it)
                    RemService.sendRemReports(remReport, datString)
                }
            }
            val networkAuthToken = response.networkAuthToken
            if (networkAuthToken != null) {
                op.operationData
                AsdkLog.d("From AuthRepository")
                val runTimeVariables = RunTimeVariables.getInstance()
                // Reads "id_token.network" from the first id token entry; the result is null when
                // the list is empty or the key is missing.
                val networkToken =
                    (networkAuthToken.idTokens.firstOrNull() as Map<*, *>?)?.get("id_token.network") as String?
                if (networkToken != null) {
                    // Uses the client id and environment currently held in RunTimeVariables, not
                    // the values from runTimeData.
                    InternalRequestAgent(runTimeVariables.clientId,
                        Environment.valueOf(runTimeVariables.environment)).checkPushValues(
                        networkToken, "networkAuth")
                }

            }
        }
        return response
    }

    /**
     * Any exception from the processor is turned into an error response on the channel, so the
     * caller gets a result instead of an exception.
     */
    suspend fun addOperation(channelOperation: ChannelOperation, channel: SendChannel<Event>) {
        try {
            ProcessorRegistry.processor.addOperation(channelOperation)
        } catch (e: Exception) {
            val networkAuthResponse = NetworkAuthResponse(
                error = ASDKException("Too many Request, can accept only "+ProcessorRegistry.processor.defaultQueueSize +" requests at a time",e))
            channel.send(networkAuthResponse)
        }
    }
}
