package com.valsaro.commonssdk

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * The coroutine dispatchers the SDK runs its work on; io() serves blocking network and disk work.
 */
object DispatcherProvider {
    @JvmStatic
    fun io(): CoroutineDispatcher = Dispatchers.IO
}
