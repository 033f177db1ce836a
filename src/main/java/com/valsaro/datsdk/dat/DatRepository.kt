/*
 * Builds chains of DAT retrieval tasks, hands each chain to the shared processor, and returns the
 * first event the chain emits as a DatResponse. Each fetch method creates a RemReport and links
 * Task objects through successTask and failedTask inside a channelFlow. It then submits the
 * operation with addOperation and suspends in collectFlow until one event arrives. collectFlow
 * sends REM reports in the background when that response carries session actions. Constructing the
 * repository may also start a time check when auto date/time is disabled.
 */
package com.valsaro.datsdk.dat

import codec.JsonCodec
import com.valsaro.commonssdk.EmptyOperation
import com.valsaro.commonssdk.Event
import com.valsaro.commonssdk.Operation
import com.valsaro.commonssdk.Task
import com.valsaro.commonssdk.models.RunTimeVariables
import com.valsaro.commonssdk.ntp.NetworkTime
import com.valsaro.commonssdk.tasks.CheckTimeTask
import com.valsaro.datsdk.dat.model.DATType
import com.valsaro.datsdk.dat.model.DatResponse
import com.valsaro.datsdk.dat.tasks.VerifyTimeTask
import com.valsaro.datsdk.networkauthentication.init
import com.valsaro.environmentsdk.Environment
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.remreporting.FlowTypes
import com.valsaro.remreporting.RemReport
import com.valsaro.remreporting.RemService
import datcore.AllowedCarriersHelper
import datcore.AllowedCarriersTask
import datcore.DatOperation
import datcore.FetchDatTask
import datcore.GetAKADatTask
import datcore.GetDatByTypeTask
import datcore.GetDatFromNetworkTask
import datcore.InitDeviceDetailsTask
import datcore.NetworkIpCheckTask
import datcore.NetworkIpDatTask
import datcore.RetryTask
import datcore.RunTimeData
import datcore.processor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * This class is used to run priority based DAT operations
 */
internal class DatRepository(val runTimeData: RunTimeData) {

    /**
     * The check runs in a new IO scope that is not awaited, so the constructor returns before the
     * time check finishes.
     */
    init {
        if (NetworkTime.getInstance().isAutoDateTimeSettingsDisabled()) {
            CoroutineScope(Dispatchers.IO).launch {
                checkTimeOperation()
            }
        }
    }

    /**
     * Wraps a single CheckTimeTask in an EmptyOperation and suspends until the first event
     * arrives; that event's content is discarded.
     */
    private suspend fun checkTimeOperation() {
        channelFlow<Event> {
            val operation: Operation =
                EmptyOperation("CheckTimeOperation", channel)
            val checkTimeTask: Task =
                CheckTimeTask()
            operation.currentTask = checkTimeTask
            addOperation(operation, channel)
            // awaitClose keeps the producer open so the processor can send events later; first()
            // cancels the flow after one event, which runs this empty close block.
            awaitClose {
            }
        }.first()
    }

    /**
     * Maps a DATType name to a label, e.g. "EDat" gives "EDAT Operation"; any unlisted string
     * gives "DAT Operation".
     */
    private fun getOperationName(dat: String) = when (dat) {
        "AKADat" -> "AKADAT Operation"
        "LDat" -> "LDAT Operation"
        "EDat" -> "EDAT Operation"
        else -> "DAT Operation"
    }

    /**
     * If the processor rejects the operation with any Exception, an error DatResponse is sent on
     * the same channel, so the collector waiting in first() still receives a result.
     */
    suspend fun addOperation(operation: Operation, channel: SendChannel<Event>) {
        try {
            processor.addOperation(operation)
        } catch (ex: Exception) {
            channel.send(
                DatResponse(
                    exception = ASDKException(
                        errMsg = "Too many Request, can accept only ${processor.defaultQueueSize} requests at a time",
                        errCause = ex
                    )
                )
            )
        }
    }

    /**
     * This function is used to get AKA DAT
     */
    internal suspend fun getAKADat(forceFetch: Boolean): DatResponse {
        // The report is created before the flow, so each call records into its own RemReport.
        val rem = createRemReport()
        val flow = channelFlow<Event> {
            val operation: Operation =
                DatOperation(getOperationName(DATType.AKADat.name), channel)
            val allowedCarriersHelper =
                AllowedCarriersHelper(runTimeData.carrierConfig.allowedCarriers)
            val allowedCarriers: Task =
                AllowedCarriersTask(allowedCarriersHelper)
            val getDatFromDB: Task = GetDatByTypeTask(
                runTimeData,
                DATType.AKADat
            )
            val fetchDat: Task =
                FetchDatTask(
                    runTimeData.networkInfo,
                    runTimeData.carrierConfig.allowedCarriers,
                    runTimeData.deviceInfo
                )
            val getAKADat: Task =
                GetAKADatTask(runTimeData)
            val verifyTime: Task = VerifyTimeTask(runTimeData)
            // Every chain here starts with the carrier check; no failedTask is set on it.
            operation.currentTask = allowedCarriers
            // With forceFetch the chain is allowedCarriers, fetchDat, getAKADat, verifyTime.
            // Without it, the stored AKA DAT is tried first and fetchDat runs only if that lookup
            // fails. getDatFromDB has no successTask, so a stored hit is not followed by
            // verifyTime.
            if (forceFetch) allowedCarriers.successTask = fetchDat
            else {
                allowedCarriers.successTask = getDatFromDB
                getDatFromDB.failedTask = fetchDat
            }
            fetchDat.successTask = getAKADat
            getAKADat.successTask = verifyTime
            addOperation(operation, channel)
            awaitClose {
            }
        }
        return collectFlow(flow, rem)
    }

    /**
     * This function is used to return dat from DB, AKA DAT first and then LDAT
     * If ldat is also absent in DB, request for init-device api call and fetch ldat from network,
     * retrying init-device if the fetch fails
     */
    internal suspend fun getDat(): DatResponse {
        val rem = createRemReport()
        return collectFlow(channelFlow {
            val operation: Operation =
                DatOperation("DAT Operation", channel)
            val getLDatFromDB: Task = GetDatByTypeTask(
                runTimeData,
                DATType.LDat
            )
            val getAKADatFromDB: Task = GetDatByTypeTask(
                runTimeData,
                DATType.AKADat
            )
            val initDevice: Task =
                InitDeviceDetailsTask(runTimeData)
            val getDatNetworkCall: Task = GetDatFromNetworkTask(
                runTimeData,
                DATType.LDat
            )
            val verifyTime: Task = VerifyTimeTask(runTimeData)
            val retryDatFetchOperation: Task =
                RetryTask()
            // Order: stored AKA DAT, then stored LDAT, then init-device followed by an LDAT
            // network call. A stored hit of either type ends the chain without verifyTime.
            operation.currentTask = getAKADatFromDB
            getAKADatFromDB.failedTask = getLDatFromDB
            getLDatFromDB.failedTask = initDevice
            initDevice.successTask = getDatNetworkCall
            getDatNetworkCall.failedTask = retryDatFetchOperation
            getDatNetworkCall.successTask = verifyTime
            // Pointing the retry back at initDevice forms a loop: initDevice, network call, retry,
            // initDevice again. How many times it repeats depends on RetryTask.
            retryDatFetchOperation.successTask = initDevice
            addOperation(operation, channel)
            awaitClose {
            }
        }, rem)
    }

    /**
     * get aka dat from db, if absent, try to fetch aka dat from server,
     * if not present, check to get ldat from db.
     * execution then similar to getLDat()
     */
    internal suspend fun getDatWithAKAPreference(): DatResponse {
        val rem = createRemReport()
        return collectFlow(channelFlow {
            val operation: Operation =
                DatOperation("DAT Operation", channel)
            val getAKADatFromDB: Task = GetDatByTypeTask(
                runTimeData,
                DATType.AKADat
            )
            val fetchDat: Task =
                FetchDatTask(
                    runTimeData.networkInfo,
                    runTimeData.carrierConfig.allowedCarriers,
                    runTimeData.deviceInfo
                )
            val getAKADat: Task =
                GetAKADatTask(runTimeData)
            val getLDatFromDB: Task = GetDatByTypeTask(
                runTimeData,
                DATType.LDat
            )
            val initDevice: Task =
                InitDeviceDetailsTask(runTimeData)
            val getDatNetworkCall: Task = GetDatFromNetworkTask(
                runTimeData,
                DATType.LDat
            )
            val verifyTime: Task = VerifyTimeTask(runTimeData)
            val retryDatFetchOperation: Task =
                RetryTask()
            operation.currentTask = getAKADatFromDB
            // A failure in either fetchDat or getAKADat falls through to the stored LDAT, so a
            // failed AKA attempt still leads to the LDAT path. A successful getAKADat has no
            // successTask and skips verifyTime.
            getAKADatFromDB.failedTask = fetchDat
            fetchDat.successTask = getAKADat
            fetchDat.failedTask = getLDatFromDB
            getAKADat.failedTask = getLDatFromDB
            // From here the chain matches getLDat: init-device, network LDAT, verifyTime on
            // success, and a retry loop back to init-device on failure.
            getLDatFromDB.failedTask = initDevice
            initDevice.successTask = getDatNetworkCall
            getDatNetworkCall.failedTask = retryDatFetchOperation
            getDatNetworkCall.successTask = verifyTime
            retryDatFetchOperation.successTask = initDevice
            addOperation(operation, channel)
            awaitClose {
            }
        }, rem)
    }

    /**
     * This function is used to get LDAT
     * Suppose valid ldat absent in DB, request for init-device api call and retry to fetch ldat
     */
    internal suspend fun getLDat(): DatResponse {
        val rem = createRemReport()
        return collectFlow(channelFlow {
            val operation: Operation =
                DatOperation(getOperationName(DATType.LDat.name), channel)
            val getLDatFromDB: Task = GetDatByTypeTask(
                runTimeData,
                DATType.LDat
            )
            val initDevice: Task =
                InitDeviceDetailsTask(runTimeData)
            val getDatNetworkCall: Task = GetDatFromNetworkTask(
                runTimeData,
                DATType.LDat
            )
            val verifyTime: Task = VerifyTimeTask(runTimeData)
            val retryDatFetchOperation: Task =
                RetryTask()
            // The LDAT-only chain: a stored LDAT ends it, and otherwise init-device and the
            // network call run with the same retry loop as getDat.
            operation.currentTask = getLDatFromDB
            getLDatFromDB.failedTask = initDevice
            initDevice.successTask = getDatNetworkCall
            getDatNetworkCall.failedTask = retryDatFetchOperation
            getDatNetworkCall.successTask = verifyTime
            retryDatFetchOperation.successTask = initDevice
            addOperation(operation, channel)
            awaitClose {
            }
        }, rem)
    }

    /**
     * This function is used to get AKA DAT when AKA is allowed, else fetch EDAT
     */
    internal suspend fun getNetworkDAT(): DatResponse {
        // The choice uses the static isAkaAllowed state. When it is true, getAKADat(false) tries
        // the stored AKA DAT before fetching.
        return if (AllowedCarriersHelper.isAkaAllowed()) {
            getAKADat(false)
        } else {
            getNetworkIPDAT()
        }
    }

    /**
     * Gets EDAT from DB, else fetches it from network after a network IP check
     */
    internal suspend fun getNetworkIPDAT(): DatResponse {
        val rem = createRemReport()
        return collectFlow(channelFlow {
            val operation: Operation =
                DatOperation(getOperationName(DATType.EDat.name), channel)
            val allowedCarriersHelper =
                AllowedCarriersHelper(runTimeData.carrierConfig.allowedCarriers)
            val allowedCarriers: Task =
                AllowedCarriersTask(allowedCarriersHelper)
            val getDatFromDB: Task = GetDatByTypeTask(
                runTimeData,
                DATType.EDat
            )
            val networkIpCheck: Task =
                NetworkIpCheckTask()
            val verifyTime: Task = VerifyTimeTask(runTimeData)
            val networkIpDAT: Task =
                NetworkIpDatTask(
                    runTimeData, init(JsonCodec.DEFAULT)
                )
            // EDAT chain: carrier check, stored EDAT, then on a lookup failure a network IP check,
            // the network IP DAT call and verifyTime. Only getDatFromDB has a failedTask, so
            // failures at other steps are not rerouted here.
            operation.currentTask = allowedCarriers
            allowedCarriers.successTask = getDatFromDB
            getDatFromDB.failedTask = networkIpCheck
            networkIpCheck.successTask = networkIpDAT
            networkIpDAT.successTask = verifyTime

            addOperation(operation, channel)
            awaitClose {
            }
        }, rem)
    }


    /**
     * The first emitted event must be a DatResponse, otherwise the cast throws ClassCastException.
     * first() also cancels the flow, which closes the operation's channel.
     */
    suspend fun collectFlow(flow: Flow<Event>, rem: RemReport): DatResponse {
        val response = flow.first() as DatResponse
        // Reporting runs in a separate IO scope that is not awaited, so the response is returned
        // before any report is sent.
        CoroutineScope(Dispatchers.IO).launch {
            val sessionActions = response.sessionActions
            // Reports are sent only when sessionActions is non-null and non-empty; a null or empty
            // list sends nothing.
            if (!sessionActions.isNullOrEmpty()) {
                // Uses the response's token when present. Otherwise a new DatAgentInternal built
                // from the runtime client id and environment makes a further getDat() call.
                // Environment.valueOf throws IllegalArgumentException if the environment string
                // matches no constant.
                val datToken = response.datToken ?: DatAgentInternal(
                    RunTimeVariables.getInstance().clientId,
                    Environment.valueOf(
                        RunTimeVariables.getInstance().environment
                    )
                ).getDat().datToken
                // The report must be filled with the session actions before it is passed to
                // RemService.
                rem.prepareRemReport(sessionActions)
                RemService.sendRemReports(rem, datToken)
            }
        }
        return response
    }


    /**
     * Fill relevant fields in [RemReport] to start recording
     */
    private fun createRemReport(): RemReport {

        // The client id is read from runTimeData when each report is created and is passed in the
        // report's extra event map.
        val newRemReport = RemReport(
            flowName = FlowTypes.DAT_TOKEN_FLOW.flowType,
            sessionType = "dat",
            extraEventMap = mapOf(
                "client_id" to runTimeData.clientId()
            )

        )
        // Appends "_DatRepo1.1" to the report's existing newRemReport value; each call builds a
        // fresh report, so the suffix is added once per report.
        newRemReport.newRemReport = newRemReport.newRemReport + "_DatRepo1.1"
        return newRemReport

    }

}
