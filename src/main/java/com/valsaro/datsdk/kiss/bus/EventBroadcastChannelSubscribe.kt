/*
 * Starts a coroutine that filters a channel subscription and delivers matching items to a callback
 * on a chosen dispatcher. The returned Job controls that subscription.
 */
package com.valsaro.datsdk.kiss.bus

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.consume
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun <T> EventBroadcastChannel<T>.subscribe(
    filter: ((T) -> Boolean)?,
    scheduler: CoroutineDispatcher,
    subs: (T) -> Unit
): Job =
    launch {
        // Each call opens its own subscription, and consume cancels it when the loop ends or the
        // Job is cancelled.
        channel.openSubscription().consume {
            for (item in this) {
                // A null filter delivers every item.
                if (filter == null || filter(item)) {
                    // Deliver each matching item on the given scheduler.
                    withContext(scheduler) {
                        subscribeItem(subs, item)
                    }
                }
            }
        }
    }
