/*
 * Base class for one step of work: subclasses implement runTask and report events through channel,
 * with optional successTask and failedTask links to a following step.
 */
package com.valsaro.commonssdk

import androidx.annotation.Keep
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import kotlinx.coroutines.channels.SendChannel

@Keep
abstract class Task(var successTask: Task? = null, var failedTask: Task? = null) {
    /**
     * Taken from the runtime class, so it names the concrete subclass.
     */
    val name: String = javaClass.simpleName

    /**
     * Must be assigned before sendResult is called, or the lateinit access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var channel: SendChannel<in Event>

    suspend fun sendResult(event: Event) {
        // Suspends until the channel accepts the event.
        channel.send(event)
    }

    @Throws(
        CustomException.TimeNotAvailableException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    abstract suspend fun runTask(data: HashMap<String, Any?>, result: Result<*>?): Any?
}
