/*
 * Groups service-side error types as nested classes of an empty holder class, each extending
 * ASDKException with a code and a message. Some take defaults from an ExceptionCode entry, so they
 * can be built with no arguments. The rest need both values passed explicitly, and either may be
 * null.
 */
package com.valsaro.exceptionhandlersdk.exception.service

import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode

/**
 * ASDK Service Exceptions...
 * @see ASDKException
 */
class ServiceException {

    /**
     * Both defaults come from the BAD_REQUEST entry, and naming only one argument keeps the other
     * default.
     */
    class BadRequestException(
        code: String = ExceptionCode.BAD_REQUEST.errorCode,
        message: String = ExceptionCode.BAD_REQUEST.errorDescription
    ) : ASDKException(code = code, message = message)

    class AuthorizationException(
        code: String = ExceptionCode.AUTHORIZATION_REQUEST_EXCEPTION.errorCode,
        message: String = ExceptionCode.AUTHORIZATION_REQUEST_EXCEPTION.errorDescription
    ) : ASDKException(code = code, message = message)

    /**
     * There are no defaults here, so callers must supply both values, even if only null.
     */
    class ForbiddenException(code: String?, message: String?) : ASDKException(code = code, message = message)

    class IamAccountNotFoundException(code: String?, message: String?) : ASDKException(code = code, message = message)

    class NetworkAuthNoProfileFoundException(code: String?, message: String?) : ASDKException(code = code, message = message)

    class UnknownServiceException(code: String?, message: String?) : ASDKException(code = code, message = message)

    class ServerErrorException(code: String?, message: String?) : ASDKException(code = code, message = message)

    class ServerActionsException(code: String?, message: String?) : ASDKException(code = code, message = message)

    /**
     * Built with no arguments, it takes the code and the description of the FALLBACK_LOGIN entry.
     */
    class FallBackLoginException(code: String = ExceptionCode.FALLBACK_LOGIN.errorCode, message: String = ExceptionCode.FALLBACK_LOGIN.errorDescription) : ASDKException(code = code, message = message)
}
