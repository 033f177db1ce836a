/*
 * Wraps an optional underlying exception as an SDK exception with a default message.
 */
package com.valsaro.exceptionhandlersdk.exception

class SDKSystemException(cause: Exception?, message: String? = "An error has occurred") : ASDKException(message, cause)
