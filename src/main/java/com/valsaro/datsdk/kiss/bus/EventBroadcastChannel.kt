package com.valsaro.datsdk.kiss.bus

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BroadcastChannel
import kotlin.coroutines.CoroutineContext

/**
 * An event bus: events sent on [channel] ([sendEvent]) reach every open subscription ([subscribe]);
 * the subscriptions run as coroutines of this scope, so one failing subscriber leaves the others.
 */
@Suppress("DEPRECATION")
open class EventBroadcastChannel<T>(capacity: Int = 64) : CoroutineScope {
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Default

    val channel: BroadcastChannel<T> = BroadcastChannel(capacity)
}
