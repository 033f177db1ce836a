/*
 * Updates the push database for one client. It first fetches a DAT token, then runs network-check
 * and update tasks through the shared processor as a channel flow. The first event emitted becomes
 * the result. When that result carries responses, a Rem report tagged for the push flow is sent
 * along with the token.
 */
package com.valsaro.datsdk.internal

import com.valsaro.commonssdk.Event
import com.valsaro.commonssdk.tasks.CheckNetworkTask
import com.valsaro.datsdk.dat.DatAgent
import com.valsaro.datsdk.internal.model.InternalResponse
import com.valsaro.datsdk.internal.tasks.UpdatePushDBTask
import com.valsaro.environmentsdk.Environment
import com.valsaro.remreporting.FlowTypes
import com.valsaro.remreporting.RemReport
import com.valsaro.remreporting.RemService
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.first
import common.ErrorEvent
import common.Operation
import common.ProcessorHolder
import com.valsaro.commonssdk.models.RunTimeData

class  InternalRequestRepository (val runTimeData: RunTimeData) {

    internal suspend fun updatePushDB(authorization: String, flow: String): InternalResponse {
        val report = createPushReport()
        val agent = DatAgent(
            runTimeData.clientId,
            Environment.valueOf(runTimeData.environment)
        )
        // The DAT fetch happens before the flow starts. Its outcome decides inside the flow
        // whether any task is queued.
        val dat = agent.getAKADat()

        val channelFlow = channelFlow<Event> {
            if (dat.isSuccess) {
                val operation = Operation(channel)
                operation.currentTask = CheckNetworkTask().apply {
                    // UpdatePushDBTask runs only as the success follow-up of CheckNetworkTask. The
                    // !! throws if a successful DAT result has no token.
                    successTask = UpdatePushDBTask(
                        runTimeData,
                        dat.datToken!!,
                        authorization,
                        flow
                    )
                }
                addOperation(operation, channel)
            } else {
                // When the DAT fetch fails, this default ErrorEvent is the only event, so it
                // becomes the returned response.
                channel.send(ErrorEvent())
            }
            // Keeps the channel open so events sent later by the queued tasks still reach the
            // collector. first() cancels the flow once one arrives.
            awaitClose()
        }
        return collectFlow(channelFlow, report, dat.datToken)
    }

    /**
     * When the processor rejects the operation, the failure is sent as an ErrorEvent whose message
     * gives the processor's queue size, instead of being thrown.
     */
    private suspend fun addOperation(operation: Operation, channel: SendChannel<Event>) {
        try {
            ProcessorHolder.processor.addOperation(operation)
        } catch (e: Exception) {
            val response = ErrorEvent(
                exception = com.valsaro.exceptionhandlersdk.exception.ASDKException(
                    message = "Too many Request, can accept only ${ProcessorHolder.processor.defaultQueueSize} requests at a time",
                    cause = e
                )
            )
            channel.send(response)
        }
    }

    private suspend fun collectFlow(
        flow: Flow<Any?>,
        report: RemReport,
        dat: String?
    ) : InternalResponse {
        // Only the first event is taken, and it is cast to InternalResponse; an ErrorEvent is one.
        val result: InternalResponse = flow.first() as InternalResponse
        val list = result.responses
        // A null or empty response list skips reporting entirely.
        if (!list.isNullOrEmpty()) {
            report.prepareRemReport(list)
            RemService.sendRemReports(report, dat)
        }
        return result

    }

    private fun createPushReport(): RemReport {
        val report = RemReport(
            FlowTypes.UPDATE_PUSH_DB_FLOW.flowType, "PUSH_DB_FLOW", null,
            null, authParams = mutableMapOf("client_id" to runTimeData.clientId)
        )
        // Appends a fixed suffix to the report's existing newRemReport value.
        report.newRemReport = report.newRemReport + "_UpdatePushDBRepo1.1"
        return report
    }

}
