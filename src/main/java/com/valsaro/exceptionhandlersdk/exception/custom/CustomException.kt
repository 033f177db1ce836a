/*
 * Groups the SDK's error types as nested classes of one holder class. Each type is a thin
 * ASDKException subclass that passes a code and a message straight to the superclass constructor.
 * Kotlin nested classes need no outer instance, so callers build them as
 * CustomException.NoNetworkException(code, message). Two constructor styles appear: most take
 * nullable code and message with no defaults, while some take non-null values that default to an
 * ExceptionCode entry's errorCode and errorDescription.
 */
package com.valsaro.exceptionhandlersdk.exception.custom

import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode

/**
 * Declares no members and extends nothing, so an instance of CustomException is not itself an
 * exception; it only scopes the nested types.
 */
class CustomException {

    /**
     * Only the code has a default, and it is the first parameter, so relying on it needs a named
     * argument, as in CommunicationException(message = "offline"); message has no default and must
     * be passed, even as null.
     */
    class CommunicationException(code: String = ExceptionCode.NO_REMOTE_COMMUNICATION.errorCode, message: String?) : ASDKException(code, message)

    /**
     * Nullable code and message with no defaults: callers must supply both, and an explicit null
     * is forwarded unchanged rather than replaced by an ExceptionCode value.
     */
    class NoLteNetworkException(code: String?, message: String?) : ASDKException(code, message)
    class NoNetworkException(code: String?, message: String?) : ASDKException(code, message)
    class TMOErrorServerDown(code: String?, message: String?) : ASDKException(code, message)
    class TMOErrorAgentNotInitialized(code: String?, message: String?) : ASDKException(code, message)
    class TMOIDErrorDuplicateRequest(code: String?, message: String?) : ASDKException(code, message)

    /**
     * Both parameters default to the same ExceptionCode entry, so TMOErrorNetworkTimeOut() carries
     * that entry's code and description; the parameters are non-null types, so null cannot be
     * passed.
     */
    class TMOErrorNetworkTimeOut(code: String = ExceptionCode.TMO_ERROR_NETWORK_TIMEOUT.errorCode, message: String = ExceptionCode.TMO_ERROR_NETWORK_TIMEOUT.errorDescription) : ASDKException(code, message)
    class TMOErrorServerError(code: String = ExceptionCode.TMO_ERROR_SERVER_ERROR.errorCode, message: String = ExceptionCode.TMO_ERROR_SERVER_ERROR.errorDescription) : ASDKException(code, message)

    class MissingInputException(code: String?, message: String?) : ASDKException(code, message)
    class InvalidArgumentException(code: String?, message: String?) : ASDKException(code, message)
    class BadDeviceException(code: String?, message: String?) : ASDKException(code, message)
    class TimeNotAvailableException(code: String?, message: String?) : ASDKException(code, message)
    class NoKeyFoundException(code: String?, message: String?) : ASDKException(code, message)
    class WriterException(code: String?, message: String?) : ASDKException(code, message)
    class NoCarrierPrivilegesException(code: String?, message: String?) : ASDKException(code, message)
    class NokNokException(code: String?, message: String?) : ASDKException(code, message)
    /**
     * Passing only a code keeps the NO_SESSION description, which pairs a caller's own code with
     * the default text.
     */
    class NoSessionException(code: String=ExceptionCode.NO_SESSION.errorCode, message: String=ExceptionCode.NO_SESSION.errorDescription) : ASDKException(code, message)
    class NoFcmException(code: String?, message: String?) : ASDKException(code, message)
    class FcmTimeoutException(code: String?, message: String?) : ASDKException(code, message)
    class TMOIDErrorSystemClosedUI(code: String?, message: String?) : ASDKException(code, message)
    class NoWebViewException(code: String?, message: String?) : ASDKException(code, message)
    class TMOIDErrorUserClosedUI(code: String?, message: String?) : ASDKException(code, message)
    class TMOErrorNoInternetConnection(code: String?, message: String?) : ASDKException(code, message)
    class UnSupportedSprintUserException(code: String?, message: String?) : ASDKException(code, message)
    class UnSupportedUserException(code: String?, message: String?) : ASDKException(code, message)
    class RequestCanceledException(code: String?, message: String?) : ASDKException(code, message)

    /**
     * Defaulted like the single-line forms, so a no-argument call raises it with the
     * MISSING_PUBLIC_FAILURE code and description.
     */
    class MissingPublicKeyException(
            code: String = ExceptionCode.MISSING_PUBLIC_FAILURE.errorCode,
            message: String = ExceptionCode.MISSING_PUBLIC_FAILURE.errorDescription
    ) : ASDKException(code, message)

    class MissingAppContextException(code: String?, message: String?) : ASDKException(code, message)
    class NotMeUserBioException(code: String?, message: String?) : ASDKException(code, message)
    class UnauthenticatedPaymentFlowException(code: String?, message: String?) : ASDKException(code, message)
    class BioNotEnrolledException(code: String?, message: String?) : ASDKException(code, message)
    class NoDeviceAuthTokenException(code: String?, message: String?) : ASDKException(code, message)
    class BioAlreadyRegisteredException(code: String?, message: String?) : ASDKException(code, message)

    class EncryptionException(
            code: String = ExceptionCode.ENCRYPTION_FAILURE.errorCode,
            message: String = ExceptionCode.ENCRYPTION_FAILURE.errorDescription
    ) : ASDKException(code, message)

    class TMOErrorNoEnvironmentSet(code: String?, message: String?) : ASDKException(code, message)
    class SitMobileDataConnectionException(code: String?, message: String?) : ASDKException(code, message)
    /**
     * Defaults to the DAT_FAILURE entry, while the DAT-related types that follow have no defaults
     * and need an explicit code and message.
     */
    class NoDatException(code: String = ExceptionCode.DAT_FAILURE.errorCode, message: String = ExceptionCode.DAT_FAILURE.errorDescription) : ASDKException(code, message)
    class DatTokenMisMatchException(code: String?, message: String?) : ASDKException(code, message)
    class TooManyDatRequestException(code: String?, message: String?) : ASDKException(code, message)

    /**
     * Defaults to RETRY_COUNT_FAILURE; the class holds no retry counter, so callers decide when
     * the limit is reached before constructing it.
     */
    class RetryFailedException(
        code: String = ExceptionCode.RETRY_COUNT_FAILURE.errorCode,
        message: String = ExceptionCode.RETRY_COUNT_FAILURE.errorDescription
    ) : ASDKException(code, message)

    class AlreadyHaveDatException(code: String?, message: String?) : ASDKException(code, message)

    class NoAkaTokenException(code: String?, message: String?): ASDKException(code, message)
    class TMOErrorNoClientIdFound(code: String?, message: String?) : ASDKException(code, message)
    class DuplicateNetworkOperationException(code: String?, message: String?): ASDKException(code, message)
    class LoginInProgressException(code: String?, message: String?): ASDKException(code, message)
    class BioNotRegisteredException(code: String?, message: String?) : ASDKException(code, message)
    class BioNotEnabledException(code: String?, message: String?) : ASDKException(code, message)
    class TMOUnknownError(code: String = ExceptionCode.TMO_UNKNOWN_ERROR.errorCode, message: String = ExceptionCode.TMO_UNKNOWN_ERROR.errorDescription) : ASDKException(code, message)
    /**
     * Uses the same TMO_UNKNOWN_ERROR defaults as TMOUnknownError, so with default arguments both
     * carry an identical code and message and only the class tells them apart.
     */
    class UnknownCustomException(code: String = ExceptionCode.TMO_UNKNOWN_ERROR.errorCode, message: String = ExceptionCode.TMO_UNKNOWN_ERROR.errorDescription) : ASDKException(code, message)
    class TMOErrorNoTransactionIdFound(code: String?, message: String?) : ASDKException(code, message)


}
