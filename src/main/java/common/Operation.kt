package common

import androidx.annotation.Keep
import com.valsaro.commonssdk.Event
import com.valsaro.datsdk.internal.model.InternalResponse
import com.valsaro.remreporting.RemTask
import kotlinx.coroutines.channels.SendChannel

/**
 * An internal request's task chain. When the chain ends, the session actions its tasks recorded
 * are sent once on [resultChannel]: as an [InternalResponse], or an [ErrorEvent] when it ended
 * with an exception or crashed.
 */
@Keep
class Operation(private val resultChannel: SendChannel<Event>) :
    com.valsaro.commonssdk.Operation("Internal Operation", resultChannel) {

    override suspend fun sendResult(data: Any?) {
        resultChannel.send(InternalResponse(RemTask.getSessionActions(operationData)))
    }

    override suspend fun sendResultOnException(exception: Exception) {
        resultChannel.send(ErrorEvent(RemTask.getSessionActions(operationData), exception))
    }

    override suspend fun sendResultOnCrash(exception: Exception) {
        resultChannel.send(ErrorEvent(RemTask.getSessionActions(operationData), exception))
    }
}
