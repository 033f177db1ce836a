/*
 * Turns events from KissProcessor into results on networkAuthFlow. The constructor's init block
 * registers two handlers, so they are active as soon as an instance exists. Status events are only
 * logged. NetworkTokenReady events are mapped to a Result and broadcast on networkAuthFlow, which
 * callers read for the outcome of each token request.
 */
package com.valsaro.datsdk.networkauth

import android.content.Context
import com.valsaro.commonssdk.Result
import com.valsaro.datsdk.DatSdkAgentImpl
import com.valsaro.datsdk.kiss.EventType
import com.valsaro.datsdk.kiss.KissProcessor
import com.valsaro.datsdk.kiss.bus.ASDKSharedFlow
import com.valsaro.datsdk.networkauth.events.NetworkTokenReady
import com.valsaro.datsdk.networkauth.models.NetworkAuthToken
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import events.StatusEvent

internal class NetworkAuthenticationSource(
    private val datSdkAgentImpl: DatSdkAgentImpl,
    private val context: Context
) {
    /** Broadcasts the outcome of each network token request. */
    val networkAuthFlow = ASDKSharedFlow<NetworkAuthToken>("NetworkAuthFlow")

    init {
        KissProcessor.apply {
            subscribe({
                // The cast depends on the subscription filter allowing only Status event ids; an
                // event of another type here would throw ClassCastException.
                val status = it as StatusEvent
                AsdkLog.d("StatusEvents-> Event Name: ${status.eventName} - Msg: ${status.message}")
            }, setOf(EventType.Status.eventId))

            subscribe({
                val ready = it as NetworkTokenReady
                val resultValue: Result<NetworkAuthToken> =
                    if (ready.networkAuthToken != null)
                        Result.Success(ready.networkAuthToken)
                    else {
                        // With no token, the event's own exception is used, or a generic
                        // UNKNOWN_OPERATION_FAILURE exception if that is null too, so an Error
                        // never lacks an exception.
                        val exception =
                            ready.exception
                                ?: ASDKException(
                                    ExceptionCode.UNKNOWN_OPERATION_FAILURE.errorCode,
                                    ExceptionCode.UNKNOWN_OPERATION_FAILURE.errorDescription
                                )
                        Result.Error(exception)
                    }
                // Called once per event, for success and failure alike.
                networkAuthFlow.broadcast(resultValue)
            }, setOf(NetworkAuthenticationEvents.NetworkTokenReady.eventId))
        }
    }
}
