package com.valsaro.commonssdk

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOn

/**
 * Wraps a use case's flow so upstream failures become an ExceptionError result instead of ending
 * the collector.
 */
abstract class FlowUseCase<in P, R>(private val coroutineDispatcher: CoroutineDispatcher) {

    /**
     * A failure that is not an Exception, such as an Error thrown upstream, is wrapped in one before
     * it is emitted. flowOn moves only execute's flow and the catch onto the dispatcher.
     */
    operator fun invoke(parameters: P): Flow<Result<R>> {
        return execute(parameters)
            .catch { e -> emit(Result.ExceptionError(e as? Exception ?: Exception(e))) }
            .flowOn(coroutineDispatcher)
    }

    abstract fun execute(parameters: P): Flow<Result<R>>
}
