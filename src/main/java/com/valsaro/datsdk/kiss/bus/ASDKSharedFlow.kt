package com.valsaro.datsdk.kiss.bus

import com.valsaro.commonssdk.Result
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * A named hot stream of results that the SDK broadcasts ([broadcast]) to every current collector
 * of [flow]; nothing is replayed to later collectors.
 */
class ASDKSharedFlow<T>(val name: String) {
    val sharedFlow: MutableSharedFlow<Result<T>> = MutableSharedFlow()

    val flow: SharedFlow<Result<T>>
        get() = sharedFlow.asSharedFlow()
}
