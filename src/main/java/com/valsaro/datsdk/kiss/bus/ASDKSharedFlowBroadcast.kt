package com.valsaro.datsdk.kiss.bus

import com.valsaro.commonssdk.Result

/**
 * Suspends until the result has been emitted into the receiver's sharedFlow.
 */
suspend inline fun <T> ASDKSharedFlow<T>.broadcast(result: Result<T>) {
    sharedFlow.emit(result)
}
