/*
 * Runs queued Operations one at a time on a background coroutine. Construction starts an IO loop
 * that takes each operation from a bounded queue, marks it Running and calls executeTasks with the
 * shared status flow. It then records Finished or, after sendResultOnCrash, Crashed, and finally
 * calls done and reports the elapsed time. addOperation marks an operation InQueue before queuing
 * it, so operations run in the order they were added.
 */
package com.valsaro.commonssdk

import androidx.annotation.Keep
import com.valsaro.commonssdk.ntp.TimeManagerRepo
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import java.util.concurrent.ArrayBlockingQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

@Keep
abstract class Processor {

    /**
     * When true, the init block starts a collector that logs each status message through
     * statusEvents.
     */
    private val logStatus = true

    private val baseQueueSize = 9

    //Default queue size
    open var defaultQueueSize = baseQueueSize

    /**
     * Capacity uses the base default during construction, so a subclass override of
     * defaultQueueSize does not change the size.
     */
    val inputQueue = ArrayBlockingQueue<Operation>(baseQueueSize);

    /**
     * Built with no replay or buffer, so emit suspends until the collector takes the event, and
     * events sent before it subscribes are lost.
     */
    internal val statusFlow = MutableSharedFlow<Event>()

    init {
        CoroutineScope(Dispatchers.IO).launch {
            // To Print Debug Status
            if (logStatus)
                launch { statusFlow.collect { statusEvents(it) } }
            while (true) {
                val op = inputQueue.take()// will BLOCK thread if queue is empty
                AsdkLog.d(" <----------------- Start ${op.name}: ----------------->")
                // Taken after take(), so the time emitted at the end spans execution and done(),
                // not the wait in the queue.
                val inQueueTimeStamp = TimeManagerRepo.getCurrentTime()
                op.state = RunState.Running
                statusFlow.emit(StatusMessage(op.name, "Running"))
                try {
                    op.executeTasks(statusFlow)
                    op.state = RunState.Finished
                    statusFlow.emit(StatusMessage(op.name, "Finished"))
                } catch (e: Exception) {
                    op.sendResultOnCrash(e)
                    op.state = RunState.Crashed
                    AsdkLog.e("StackTrace for failed ${op.name}:", e)
                    statusFlow.emit(StatusMessage(op.name, "Crashed: ${e.message}"))
                }
                // Runs after both the finished and the crashed paths.
                op.done()
                statusFlow.emit(StatusMessage(op.name, "InOutQueue in ${TimeManagerRepo.getCurrentTime() - inQueueTimeStamp}ms"))
                AsdkLog.d(" <----------------- End ${op.name}: ----------------->")
            }
        }
    }

    open suspend fun addOperation(operation: Operation) {
        operation.state = RunState.InQueue
        statusFlow.emit(StatusMessage(operation.name, "InQueue"))
        inputQueue.add(operation)    // fails if queue is full, will not add operation
    }

    fun statusEvents(event: Event) {
        // Any Event other than StatusMessage makes this cast throw ClassCastException.
        val message = event as StatusMessage
        AsdkLog.d("Name: ${message.name} - Msg: ${message.msg}")
    }
}
