/*
 * Lets any callable be wrapped as an AsdkOperation whose creation block first registers a
 * DuplicateOperationCheck with DuplicateOperationTracker, so that a duplicate run can be refused
 * before it starts. The check carries the callable, its name, its preventDuplicates flag and the
 * emitter.
 */
package com.valsaro.networkhandler

import androidx.annotation.Keep
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException
import operations.AsdkOperation
import tracking.DuplicateOperationCheck
import tracking.DuplicateOperationTracker
import java.util.concurrent.Callable

@Keep
interface TmoCallable<T> : Callable<Any> {
    var name: String?
    var preventDuplicates: Boolean
    var isAdded: Boolean

    @Throws(ASDKException::class)
    override fun call(): Any?

    fun asObservable(): AsdkOperation<T> {

        return AsdkOperation.create { mEmitter ->
            DuplicateOperationCheck().apply {
                callable = this@TmoCallable
                preventDuplicates = this@TmoCallable.preventDuplicates
                name = this@TmoCallable.name
                operation = mEmitter
                DuplicateOperationTracker.register(this)
                // The check's added flag is read after register and copied to isAdded. When it is
                // false, the block throws DuplicateNetworkOperationException, whose message is the
                // code's description followed by describe().
                this@TmoCallable.isAdded = added
                if (!this@TmoCallable.isAdded) {
                    ExceptionCode.DUPLICATE_NETWORK_OPERATION
                        .let { throw CustomException.DuplicateNetworkOperationException(it.errorCode, "${it.errorDescription} ${describe()}") }
                }
            }
        }
    }
}
