package com.valsaro.networkhandler.operations

import androidx.annotation.Keep

import kotlin.math.min
import kotlin.random.Random

/**
 * Retry budget and waits of a NetworkCallable. Each nextBackoffInMills uses up one retry and
 * returns an exponentially growing wait (1 s, 2 s, 4 s, ...) plus up to maxToleranceWait of it as
 * random jitter, so clients retrying together spread out. The callable stops once retries is 0.
 */
@Keep
class Backoff(val maxRetries: Int, val maxToleranceWait: Double) {

    var retries: Int = maxRetries

    private var attempt = 0

    fun nextBackoffInMills(): Long {
        val wait = BASE_WAIT_MS shl min(attempt, MAX_DOUBLINGS)
        attempt++
        if (retries > 0) {
            retries--
        }
        val jitter = if (maxToleranceWait > 0.0) (wait * maxToleranceWait * Random.nextDouble()).toLong() else 0L
        return wait + jitter
    }

    private companion object {
        const val BASE_WAIT_MS = 1000L
        const val MAX_DOUBLINGS = 5
    }
}
