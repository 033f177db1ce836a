package app.auth

import com.valsaro.commonssdk.Event
import com.valsaro.commonssdk.Operation
import com.valsaro.ras.sdk.NoResult
import com.valsaro.ras.sdk.RasExceptionResult
import kotlinx.coroutines.channels.SendChannel

/**
 * One RAS agent call run by the [RasProcessor]: its tasks run in turn and the outcome is sent,
 * once, on the channel the repository's flow waits on. A result that is no [Event] (a task that
 * ended the chain with a plain value) is sent as [NoResult]; an exception or crash as
 * [RasExceptionResult].
 */
class RasOperation(name: String, private val resultChannel: SendChannel<Event>) : Operation(name, resultChannel) {

    override suspend fun sendResultOnCrash(exception: Exception) {
        resultChannel.send(RasExceptionResult(exception))
    }

    override suspend fun sendResultOnException(exception: Exception) {
        resultChannel.send(RasExceptionResult(exception))
    }

    override suspend fun sendResult(data: Any?) {
        resultChannel.send(if (data is Event) data else NoResult())
    }
}
