/*
 * An Operation whose result, crash and exception callbacks are all overridden as no-ops, so these
 * paths send nothing to the channel.
 */
package com.valsaro.commonssdk

import androidx.annotation.Keep

import kotlinx.coroutines.channels.SendChannel

@Keep
class EmptyOperation(name: String, val channel: SendChannel<Event>) : Operation(name, channel) {

    override suspend fun sendResult(result: Any?) { /* EmptyOperation; do nothing */ }

    override suspend fun sendResultOnCrash(exception: Exception) { /* EmptyOperation; do nothing */ }

    override suspend fun sendResultOnException(exception: Exception) { /* EmptyOperation; do nothing */ }

}
