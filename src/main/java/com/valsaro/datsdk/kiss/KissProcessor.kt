/*
 * Runs queued KissOperation objects one at a time on a background thread and reports each one's
 * lifecycle over a shared KissEventChannel. Callers enqueue work with addOperation. The single
 * worker thread, started when the object is first used, takes the head of the priority queue and
 * sets its channel to scope. It publishes StatusMessage updates through that same channel, then
 * sends an OperationCompletedEvent. Listeners receive these events through listenForChannelEvents.
 */
package com.valsaro.datsdk.kiss

import android.os.Looper
import com.valsaro.datsdk.kiss.bus.subscribe
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import f.c.d.i_2
import kiss.KissEvent
import kiss.KissEventChannel
import kiss.KissOperation
import kiss.OperationCompletedEvent
import kiss.StatusMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import java.util.concurrent.PriorityBlockingQueue

object KissProcessor {
    /**
     * The 99 is only an initial capacity, since the queue grows without bound. With no comparator
     * supplied, queued operations must be Comparable, and the head is the smallest one.
     */
    private val operationQueue: PriorityBlockingQueue<KissOperation> = PriorityBlockingQueue(99)

    val eventBus = i_2()

    // Delivers channel events whose type is in [events] to [listener] on the main dispatcher.
    fun listenForChannelEvents(listener: (KissEvent) -> Unit, events: Set<Int>): Job {
        return scope.subscribe({ event: KissEvent -> events.contains(event.eventType) }, Dispatchers.Main, listener)
    }

    fun publishStatus(statusMsg: StatusMessage) {
        scope.send(statusMsg)
    }

    fun addOperation(operation: KissOperation) = operationQueue.add(operation)

    val scope: KissEventChannel = KissEventChannel()

    private var threadCount: Int = 0


    /**
     * This runs after scope and threadCount are initialised because of its position in the file,
     * so the worker thread never sees them null or unset.
     */
    init {
        OperationWorker()
    }
    class OperationWorker : Runnable {
        init {
            val operationThread = Thread(this)
            operationThread.name = "${KissProcessor::class.java.simpleName}-${threadCount++}"
            operationThread.start()
        }

        override fun run() {
            Looper.prepare()
            AsdkLog.d("${KissProcessor::class.java.simpleName}: Starting Processor on Thread: ${Thread.currentThread().name}")
            // The thread is renamed after the start log, so only that log line shows the numbered
            // name.
            Thread.currentThread().name = OperationWorker::class.java.simpleName
            while (true) {
                // take() blocks this thread until an operation is queued.
                with(operationQueue.take()) {
                    AsdkLog.d(" <----------------- Start Operation $operationName: ----------------->")
                    this.channel = scope
                    runState = RunState.Running
                    with(RunState.Running.name) {
                        publishStatus(StatusMessage(operationName, this))
                    }
                    // If onFinished throws, the Finished status has already gone out and Crashed
                    // is sent afterwards.
                    try {
                        this.execute()
                        runState = RunState.Finished
                        with(RunState.Finished.name) {
                            publishStatus(StatusMessage(operationName, this))
                        }
                        this.onFinished()
                    } catch (ex: Exception) {
                        // For example, if execute throws with message "boom", listeners see
                        // "Running", then "Crashed: boom", then "InOutQueue".
                        with(RunState.Crashed) {
                            runState = this
                            results["task uncaught exception"] = ex
                            AsdkLog.e("StackTrace Below:")
                            ex.printStackTrace()
                            publishStatus(StatusMessage(operationName, "$name: ${ex.message}"))
                        }
                    }
                    with(RunState.InOutQueue.name) {
                        publishStatus(StatusMessage(operationName, this))
                    }
                    scope.send(OperationCompletedEvent(this))
                    AsdkLog.d(" <----------------- End Operation $operationName: ----------------->")
                }
            }
        }
    }

}
