package com.valsaro.datsdk.dat

import java.net.InetAddress
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.withContext

/**
 * Resolves a host once; a failed lookup is ignored.
 */
suspend fun DatAgentImpl.Companion.dnsWarmUp(): Unit = withContext(IO) {
    // Only an unknown host is caught; the resolved address is discarded.
    try {
        InetAddress.getByName("carrier.example").hostAddress
    } catch (e: UnknownHostException) {
    }
}
