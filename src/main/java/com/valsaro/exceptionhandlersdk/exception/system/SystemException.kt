/*
 * Groups system-side error types as nested classes of an empty holder class, each extending
 * ASDKException with a code and a message. UnknownSystemException and ParseException fill missing
 * arguments from their ExceptionCode entries. Every other type needs both values passed
 * explicitly, and either may be null.
 */
package com.valsaro.exceptionhandlersdk.exception.system

import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode

/**
 * ASDK System Exceptions...
 * @see ASDKException
 */
class SystemException {

    /**
     * ExceptionHandler builds this with code "4001" when it gets a null ExceptionCode, so that
     * path does not use these defaults.
     */
    class UnknownSystemException(
        code: String = ExceptionCode.TMO_UNKNOWN_ERROR.errorCode,
        message: String = ExceptionCode.TMO_UNKNOWN_ERROR.errorDescription
    ) : ASDKException(code = code, message = message)

    /**
     * The name matches common JDK exceptions, but this type extends ASDKException, not the JDK
     * one.
     */
    class NullPointer(code: String?, message: String?) : ASDKException(code = code, message = message)

    class UnsupportedOperationException(code: String?, message: String?) : ASDKException(code = code, message = message)

    class ParseException(
        code: String = ExceptionCode.PARSE.errorCode,
        message: String = ExceptionCode.PARSE.errorDescription
    ) : ASDKException(code = code, message = message)

    class ArrayIndexOutOfBoundException(code: String?, message: String?) : ASDKException(code = code, message = message)

    class IllegalStateException(code: String?, message: String?) : ASDKException(code = code, message = message)

    class DNSLookupFailure(code: String?, message: String?) : ASDKException(code = code, message = message)

    class NokNokLibraryException(code: String?, message: String?) : ASDKException(code = code, message = message)

    class UnknownOperationFailure(code: String?, message: String?) : ASDKException(code = code, message = message)

    class SecurityException(code: String?, message: String?) : ASDKException(code = code, message = message)

    class NoSuchAlgorithmExistException(code: String?, message: String?) : ASDKException(code = code, message = message)
}
