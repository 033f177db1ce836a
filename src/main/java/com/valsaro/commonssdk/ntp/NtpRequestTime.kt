package com.valsaro.commonssdk.ntp

import kotlinx.coroutines.flow.collectLatest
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
    requestTimeInfo(timeout, host)
        .flowOn(NtpByteUtils.dispatcher)
        .collectLatest { emit(it.timeFromLastNTPCall) }
}
