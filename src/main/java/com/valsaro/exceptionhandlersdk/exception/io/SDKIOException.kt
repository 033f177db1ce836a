/*
 * Wraps an IOException as an SDK exception with the IOException as its cause, with a generic
 * message unless the caller gives one.
 */
package com.valsaro.exceptionhandlersdk.exception.io

import com.valsaro.exceptionhandlersdk.exception.ASDKException
import java.io.IOException

class SDKIOException(exception : IOException?, message: String? = "An error has occurred")
    : ASDKException(message = message, cause = exception)
