/*
 * Builds and throws SDK exceptions from an ExceptionCode and a message, or from an exception that
 * was caught. Each get method returns an exception, and the matching handle method throws that
 * result, so handle methods never return normally. The code-based builders use the code's
 * description when the message is null or empty, then pass the work to ExceptionSingleton. A null
 * code gives an Unknown exception with code "4001". A single shared instance comes from
 * getInstance, and logToFile turns on file logging through AsdkLog.
 */
package com.valsaro.exceptionhandlersdk.sdk

import android.content.Context
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.exception.ExceptionSingleton
import com.valsaro.exceptionhandlersdk.exception.SDKSystemException
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException
import com.valsaro.exceptionhandlersdk.exception.io.SDKIOException
import com.valsaro.exceptionhandlersdk.exception.service.ServiceException
import com.valsaro.exceptionhandlersdk.exception.system.SystemException
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import java.io.File
import java.io.IOException

/**
 * ASDK Exception Handler
 */
class ExceptionHandler {

    /**
     * return code and message as a custom exception
     * @param code
     * @param message
     * @return
     */
    fun getCustomException(code: ExceptionCode? = null, message: String?= null): ASDKException = if (null != code) {
        // Example: code with message "" gives code.errorDescription, while message "timeout" is
        // kept. getCustomException(null, "x") skips this and returns message "Error code is Null:
        // x", or "Error code is Null: null" for a null message.
        val exceptionMessage = when {
            null == message || 0 == message.length -> code.errorDescription
            else -> message
        }
        ExceptionSingleton.getInstance().getCustomException(code, exceptionMessage)
    }
    else CustomException.UnknownCustomException(code = "4001", message = "Error code is Null: $message")

    /**
     * get a string representation of an exception
     * @param throwable
     * @return
     */
    fun getErrorDetails(throwable: Throwable): String {
        // An SDK exception reports its own code and message. For any other throwable, the class
        // simple name stands in as the code, and message and cause are read from an ASDKException
        // built around it.
        return if (throwable is ASDKException) {
            """
     code=${throwable.code}
     msg=${throwable.message}
     """.trimIndent()
        } else {
            val e = ASDKException(throwable)
            """
     code=${throwable.javaClass.simpleName}
     msg=${e.message}
     cause=${e.cause}
     """.trimIndent()
        }
    }

    fun getIOException(exception: IOException?, message: String?): SDKIOException = SDKIOException(exception = exception, message = message)

    /**
     * This follows the same fallback as getCustomException, but passes the work to
     * ExceptionSingleton.getServiceException.
     */
    fun getServiceException(code: ExceptionCode?, message: String?): ASDKException = if (null != code) {
        val exceptionMessage = when {
            null == message || 0 == message.length -> code.errorDescription
            else -> message
        }
        ExceptionSingleton.getInstance().getServiceException(code, exceptionMessage)
    }
    else ServiceException.UnknownServiceException(code = "4001", message = "Error code is Null: $message")

    /**
     * This follows the same fallback again. Passing a literal null as the first argument selects
     * this overload, because the Exception overload does not accept null.
     */
    fun getSystemException(code: ExceptionCode?, message: String?): ASDKException = if (null != code) {
        val exceptionMessage = when {
            null == message || 0 == message.length -> code.errorDescription
            else -> message
        }
        ExceptionSingleton.getInstance().getSystemException(code, exceptionMessage)
    } else SystemException.UnknownSystemException(code = "4001", message = "Error code is Null: $message")

    /**
     * throw a custom exception for the code and message
     * @param code
     * @param message
     */
    fun handleCustomException(code: ExceptionCode?, message: String?)  {
        throw getCustomException(code, message)
    }

    /**
     * throw an SDKIOException for the caught io exception
     * @param exception
     */
    fun handleIOException(exception: IOException?): Unit {
        // The message is always the generic text; the two-argument overload further down lets the
        // caller choose it.
        throw  SDKIOException(exception = exception, message = "An error has occurred")
    }

    /**
     * throw a service exception for the code and message
     * @param code
     * @param message
     */
    fun handleServiceException(code: ExceptionCode? = null, message: String?= null)  {
        throw getServiceException(code, message)
    }

    /**
     * throw a system exception for the code and message
     * @param code
     * @param message
     */
    fun handleSystemException(code: ExceptionCode?, message: String?)  {
        throw getSystemException(code, message)
    }

    fun logToFile(context: Context?) {
        // The lock is this handler instance, so calls on the shared instance never enable logging
        // at the same time. A null context does nothing.
        synchronized(this) {
            context?.let {
                // The log goes to asdk_out.log in the app's external cache directory, with a size
                // of 10 × 1024 × 1024 bytes.
                AsdkLog.enableFileLogging(File(context.externalCacheDir, "asdk_out.log").path, DEF_LOG_FILE_SIZE, 3)
            }
        }
    }

    companion object {

        @Volatile
        var cachedInstance: ExceptionHandler? = null

        private const val DEF_LOG_FILE_SIZE: Int = 10485760

        @JvmStatic
        fun getInstance(): ExceptionHandler {
            // Double-checked: the common path skips the lock, and the second check inside the lock
            // stops two threads from each creating an instance.
            return cachedInstance
                ?: synchronized(this) {
                cachedInstance
                ?: ExceptionHandler().also { cachedInstance = it }
            }
        }
    }

    fun handleIOException(exception: IOException?, message: String?) : Unit {
        throw SDKIOException(exception = exception, message = message)
    }

    /**
     * Unlike the code-based overload, this one looks up no ExceptionCode and wraps the given
     * exception as the cause of an SDKSystemException.
     */
    fun handleSystemException(exception: Exception, message: String?) {
        throw getSystemException(exception, message)
    }

    fun getSystemException(exception: Exception, message: String?): ASDKException {
        return SDKSystemException(cause = exception, message = message)
    }
}
