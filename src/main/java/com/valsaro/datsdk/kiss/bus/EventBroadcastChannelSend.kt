/*
 * Suspends until the event has been sent into the receiver's channel.
 */
package com.valsaro.datsdk.kiss.bus

suspend inline fun <T> EventBroadcastChannel<T>.sendEvent(event: T) = channel.send(event)
