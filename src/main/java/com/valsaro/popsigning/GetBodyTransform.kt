/*
 * Collects the system-or-network time flow from NetworkTime into a TimedBodyCollector given the
 * builder and the downstream collector; invoking suspends until that flow completes.
 */
package com.valsaro.popsigning

import com.valsaro.commonssdk.ntp.NetworkTime
import kotlinx.coroutines.flow.FlowCollector
import collectors.TimedBodyCollector

internal class GetBodyTransform(
    private val builder: PopJwtBuilder
) {
    suspend operator fun invoke(collector: FlowCollector<String>) {
        val systemOrNetworkTime = NetworkTime.getInstance().getSystemOrNetworkTime()
        systemOrNetworkTime.collect(TimedBodyCollector(builder, collector))
    }
}
