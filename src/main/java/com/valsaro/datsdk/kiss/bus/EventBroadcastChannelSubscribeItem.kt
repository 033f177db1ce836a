/*
 * Calls the subscriber with one item, and any exception it throws reaches the caller.
 */
package com.valsaro.datsdk.kiss.bus

fun <T> subscribeItem(subs: (T) -> Unit, item: T) {
    subs(item)
}
