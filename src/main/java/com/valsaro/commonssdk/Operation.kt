/*
 * Runs a chain of tasks linked by their success and failure pointers, starting from currentTask
 * and stopping when the chosen next link is null. Each task receives the shared operationData map,
 * the previous task's result and this operation's channel. Every step reports progress as
 * StatusMessage events on the given flow. When a branch has no follow-up task, the subclass's
 * abstract send hooks deliver the final data or exception. Subclasses may also override the
 * before, after and done hooks.
 */
package com.valsaro.commonssdk

import androidx.annotation.Keep
import com.valsaro.commonssdk.ntp.TimeManagerRepo
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.MutableSharedFlow
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

@Keep
abstract class Operation constructor(
    var name: String = "Operation",
    channel: SendChannel<Event>
) :
    Comparable<Operation> {
    private val channel: SendChannel<Event> = channel
    var currentTask: Task? = null
    /**
     * Passed to every task in the chain, so values a task stores here can be read by the tasks
     * that run after it.
     */
    val operationData = HashMap<String, Any?>()
    var startTime: Long? = null
    var endTime: Long? = null
    var state: RunState =
        RunState.Undefined


    companion object {
        const val EQUAL = 0
    }


    /**
     * Returns EQUAL's value for every pair, so any ordering built on this comparison treats all
     * operations as equal.
     */
    override operator fun compareTo(other: Operation): Int {
        return 0
    }

    open fun beforeExecuteTask(aTask: Task) {

    }

    open fun afterExecuteTask(aTask: Task) {

    }


    open fun done() {

    }

    abstract suspend fun sendResultOnCrash(exception: Exception)
    abstract suspend fun sendResultOnException(exception: Exception)
    abstract suspend fun sendResult(data: Any?)

    @Throws(
        CustomException.TimeNotAvailableException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * Overwrites currentTask on each step, so after a completed run it is null and a second call
     * runs nothing unless currentTask is set again.
     */
    open suspend fun executeTasks(flow: MutableSharedFlow<Event>) {
        startTime = TimeManagerRepo.getCurrentTime()
        var result: Result<*>? = null
        var aTask = currentTask
        while (aTask != null) {
            aTask.channel = channel //  Give the task the ability to communicate outside the Task.
            flow.emit(StatusMessage(aTask.name, "Running"))
            beforeExecuteTask(aTask)
            // Shadows the field so the per-task duration is measured without changing the
            // operation's start time.
            val startTime: Long = TimeManagerRepo.getCurrentTime()
            // The first task gets null as its previous result, and each later task gets its
            // predecessor's result.
            result = aTask.runTask(operationData, result) as Result<*>?
            when (result) {
                is Result.Success<*> -> {
                    val theData = (result as Result.Success<*>).data.toString()
                    var truncated = theData
                    // For example, a 35-character string is cut to its first 20 characters, while
                    // a 20-character string comes out unchanged.
                    if (truncated.length >= 20) {
                        truncated = truncated.substring(0, 20)
                    }
                    val className = (result as Result.Success<*>).data?.let { it::class.simpleName }
                    flow.emit(
                        StatusMessage(
                            aTask.name,
                            "Finished Success Result: $className  data: $truncated"
                        )

                    )
                    // Only the last task on a success path reports a result; earlier successes
                    // just feed the next task.
                    if (aTask.successTask == null) {
                        sendResult((result as Result.Success<*>).data)
                    }
                    currentTask = aTask.successTask
                }
                is Result.ExceptionError -> {
                    flow.emit(
                        StatusMessage(
                            aTask.name, "Finished with Exception: " + (result as Result.ExceptionError).exception.message
                        )
                    )
                    if (aTask.failedTask == null) {
                        sendResultOnException((result as Result.ExceptionError).exception)
                    }
                    currentTask = aTask.failedTask

                }
                is Result.Error -> {
                    flow.emit(
                        StatusMessage(
                            aTask.name, "Finished with Error: " + (result as Result.Error).data
                        )
                    )
                    if (aTask.failedTask == null) {
                        // Error data goes through sendResult, the same hook as success data, not
                        // through sendResultOnException.
                        sendResult((result as Result.Error).data)
                    }
                    currentTask = aTask.failedTask
                }
                else -> {
                    flow.emit(StatusMessage(aTask.name, "Finished Unknown Error!!!"))
                    // A null or unrecognized result follows the failure link; if that link is
                    // null, the loop ends without calling any send hook.
                    currentTask = aTask.failedTask
                }
            }
            flow.emit(
                StatusMessage(
                    aTask.name, "Ran in " + (TimeManagerRepo.getCurrentTime() - startTime).toString() + "ms"
                )
            )
            afterExecuteTask(aTask)
            aTask = currentTask
        }
        // Set only when the loop ends normally; an exception thrown from a task or hook leaves
        // endTime unchanged.
        endTime = TimeManagerRepo.getCurrentTime()
    }

}
