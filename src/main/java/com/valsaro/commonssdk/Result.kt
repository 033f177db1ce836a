/*
 * Sealed result type with success and error payloads, a wrapped exception and a loading state;
 * toString gives each case a readable form.
 */
package com.valsaro.commonssdk

import androidx.annotation.Keep
import com.valsaro.exceptionhandlersdk.exception.ASDKException

@Keep
sealed class Result<out R> {

    data class Success<out T>(val data: T) : Result<T>()

    data class Error<out T>(val data: T) : Result<T>()

    data class ExceptionError(val exception: Exception) : Result<Nothing>()

    object Loading : Result<Nothing>()

    override fun toString(): String {
        return when (this) {
            is Success<*> -> "Success[data=$data]"
            is Error<*> -> "Error $data"
            is ExceptionError -> {
                // An ASDKException is printed through its exception property instead of its own
                // toString.
                when (exception) {
                    is ASDKException -> {
                        "Error[ASDKException=[${exception.exception}]]"
                    }
                    else -> {
                        "Error[exception=$exception]"
                    }
                }
            }
            Loading -> "Loading"
        }
    }
}
