/*
 * Runs the wrapped flow through a GenerateJwtCollector, so each string reaches the given collector
 * as a signed token without the hash header field.
 */
package com.valsaro.popsigning

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import java.security.PrivateKey

class GenerateJwtTransform(
    private val flow: Flow<String>,
    private val key: PrivateKey?,
    private val builder: PopJwtBuilder
) {
    suspend operator fun invoke(collector: FlowCollector<String>) {
        flow.collect(
            GenerateJwtCollector(
                collector,
                key,
                builder
            )
        )
    }
}
