package com.valsaro.commonssdk.ntp

import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import utils.NtpByteUtils

/**
 * requestTime use to fetch latest timestamp from server
 * @param host contains ntp host
 * @param timeout contains socket timeout in milliseconds
 */
fun requestTime(host: String, timeout: Int) = flow {
    // The socket work runs on NtpByteUtils.dispatcher, and only the timestamp of each reading is
    // passed downstream.
    emitAll(
        requestTimeInfo(timeout, host)
            .flowOn(NtpByteUtils.dispatcher)
            .map { it.timeFromLastNTPCall }
    )
}
