/*
 * Runs the wrapped flow through a GenerateJwtBase64Collector, so each emitted string reaches the
 * given collector as a signed token; invoking suspends until the flow completes.
 */
package com.valsaro.popsigning

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import java.security.PrivateKey

class GenerateJwtBase64Transform(
    private val flow: Flow<String>,
    private val key: PrivateKey?,
    private val builder: PopJwtBuilder
) {
    suspend operator fun invoke(collector: FlowCollector<String>) {
        flow.collect(
            GenerateJwtBase64Collector(
                collector,
                key,
                builder
            )
        )
    }
}
