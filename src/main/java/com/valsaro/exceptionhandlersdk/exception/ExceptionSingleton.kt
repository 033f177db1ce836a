/*
 * Turns an ExceptionCode, or a raw HTTP status number, into a concrete ASDKException. Each of the
 * three instance factories switches on the constant's errorCode string and builds the matching
 * CustomException, ServiceException or SystemException subclass from a code literal and the
 * caller's description. When no branch matches, each falls back to that family's Unknown type
 * carrying the constant's own code. getHttpError instead builds a plain ASDKException from the
 * constant's stored description. The class holds no state, so getInstance only provides one shared
 * object for calling the factories.
 */
package com.valsaro.exceptionhandlersdk.exception

import com.valsaro.exceptionhandlersdk.exception.custom.CustomException
import com.valsaro.exceptionhandlersdk.exception.service.ServiceException
import com.valsaro.exceptionhandlersdk.exception.system.SystemException

/**
 * This class is used to return exception layer and its code .
 */
class ExceptionSingleton {

    companion object {
        /**
         * Volatile makes a fully constructed instance visible to other threads as soon as it is
         * assigned, which the unlocked first read in getInstance relies on.
         */
        @Volatile
        private var INSTANCE: ExceptionSingleton? = null
        /**
         * Double-checked locking: the first read skips the lock once an instance exists, and the
         * second read inside synchronized stops two threads that both saw null from each creating
         * one.
         */
        fun getInstance(): ExceptionSingleton =
            INSTANCE ?: synchronized(this) {
                // Re-checked under the lock; also stores the new instance in INSTANCE before
                // returning it.
                INSTANCE ?: ExceptionSingleton()
                    .also { INSTANCE = it }
            }

        /**
         * Scans the constants in declaration order for one whose errorCode equals the number's
         * decimal text. For example, 403 yields an ASDKException with code "403" and description
         * "forbidden request". A number with no constant, such as 999, falls through to a
         * SystemException.UnknownSystemException built with no arguments.
         */
        fun getHttpError(errorCode: Int): ASDKException {
            // The number is turned into text because ExceptionCode stores its codes as strings.
            val exceptionCode = errorCode.toString()
            // Codes are compared as strings, so only the exact decimal text matches; since each
            // code belongs to one constant, the first match is the only match.
            for (exceptionType in ExceptionCode.values())
                if (exceptionType.errorCode == exceptionCode)
                    return ASDKException(exceptionType.errorCode,exceptionType.errorDescription)
            // Reached only when no constant carries this code; unlike the instance factories, no
            // code or description is passed here.
            return SystemException.UnknownSystemException()
        }

    }

    /**
     * The caller's errorDescription is used in place of the enum's own description, and each
     * branch passes the same code it matched. For example, NO_NETWORK with "offline" builds a
     * NoNetworkException from code "100" and "offline".
     */
    fun getCustomException(exceptionCode:ExceptionCode,errorDescription: String): ASDKException{
        // Constants without a branch here reach the else branch. These include UNSUPPORTED_CARRIER
        // ("132"), TMO_ERROR_NO_VALID_SESSION ("3014"), SKIP_SIGN_IN ("3025") and every service or
        // system code.
        when (exceptionCode.errorCode) {
            "100" -> return CustomException.NoNetworkException(
                "100",
                errorDescription
            )
            "102" -> return CustomException.RequestCanceledException(
                "102",
                errorDescription
            )
            "103" -> return CustomException.NokNokException(
                "103",
                errorDescription
            )
            "104" -> return CustomException.BadDeviceException(
                "104",
                errorDescription
            )
            "105" -> return CustomException.NoSessionException(
                "105",
                errorDescription
            )
            "106" -> return CustomException.BioNotEnabledException(
                "106",
                errorDescription
            )
            "107" -> return CustomException.BioAlreadyRegisteredException(
                "107",
                errorDescription
            )
            "108" -> return CustomException.BioNotEnrolledException(
                "108",
                errorDescription
            )
            "109" -> return CustomException.BioNotRegisteredException(
                "109",
                errorDescription
            )
            "110" -> return CustomException.NoFcmException(
                "110",
                errorDescription
            )
            "111" -> return CustomException.FcmTimeoutException(
                "111",
                errorDescription
            )
            "112" -> return CustomException.NoDeviceAuthTokenException(
                "112",
                errorDescription
            )
            "113" -> return CustomException.SitMobileDataConnectionException(
                "113",
                errorDescription
            )
            "114" -> return CustomException.CommunicationException(
                "114",
                errorDescription
            )
            "115" -> return CustomException.InvalidArgumentException(
                "115",
                errorDescription
            )
            "116" -> return CustomException.NotMeUserBioException(
                "116",
                errorDescription
            )
            "117" -> return CustomException.TooManyDatRequestException(
                "117",
                errorDescription
            )
            "118" -> return CustomException.AlreadyHaveDatException(
                "118",
                errorDescription
            )
            "119" -> return CustomException.UnSupportedUserException(
                "119",
                errorDescription
            )
            "120" -> return CustomException.LoginInProgressException(
                "120",
                errorDescription
            )
            "121" -> return CustomException.NoCarrierPrivilegesException(
                "121",
                errorDescription
            )
            "122" -> return CustomException.NoAkaTokenException(
                "122",
                errorDescription
            )
            "123" -> return CustomException.NoWebViewException(
                "123",
                errorDescription
            )
            "124" -> return CustomException.NoKeyFoundException(
                "124",
                errorDescription
            )
            "125" -> return CustomException.TimeNotAvailableException(
                "125",
                errorDescription
            )
            "126" -> return CustomException.NoLteNetworkException(
                "126",
                errorDescription
            )
            "127" -> return CustomException.WriterException(
                "127",
                errorDescription
            )
            "128" -> return CustomException.UnSupportedSprintUserException(
                "128",
                errorDescription
            )
            "129" -> return CustomException.DuplicateNetworkOperationException(
                "129",
                errorDescription
            )
            "130" -> return CustomException.UnauthenticatedPaymentFlowException(
                "130",
                errorDescription
            )
            "131" -> return CustomException.DatTokenMisMatchException(
                "131",
                errorDescription
            )
            "1001" -> return CustomException.MissingInputException(
                "1001",
                errorDescription
            )
            "1002" -> return CustomException.MissingAppContextException(
                "1002",
                errorDescription
            )
            "3001" -> return CustomException.TMOErrorAgentNotInitialized(
                "3001",
                errorDescription
            )
            "3002" -> return CustomException.TMOErrorNoInternetConnection(
                "3002",
                errorDescription
            )
            "3003" -> return CustomException.TMOErrorNetworkTimeOut(
                "3003",
                errorDescription
            )
            "3004" -> return CustomException.TMOErrorServerDown(
                "3004",
                errorDescription
            )
            "3005" -> return CustomException.TMOErrorNoClientIdFound(
                "3005",
                errorDescription
            )
            "3006" -> return CustomException.TMOErrorNoTransactionIdFound(
                "3006",
                errorDescription
            )
            "3007" -> return CustomException.TMOErrorNoEnvironmentSet(
                "3007",
                errorDescription
            )
            "3009" -> return CustomException.TMOErrorServerError(
                "3009",
                errorDescription
            )
            "3011" -> return CustomException.TMOIDErrorUserClosedUI(
                "3011",
                errorDescription
            )
            "3013" -> return CustomException.TMOIDErrorSystemClosedUI(
                "3013",
                errorDescription
            )
            "4000" -> return CustomException.TMOIDErrorDuplicateRequest(
                "4000",
                errorDescription
            )
            "4001" -> return CustomException.TMOUnknownError(
                "4001",
                errorDescription
            )
            else -> return  CustomException.UnknownCustomException(exceptionCode.errorCode, errorDescription)

        }

    }


    /**
     * Covers the HTTP-style codes. The code placed on the result is the literal written in each
     * branch, which in some branches differs from the code matched.
     */
    fun getServiceException(exceptionCode:ExceptionCode, errorDescription: String): ASDKException {
        // The "4005" and "4004" branches return codes "500" and "401", reversing
        // getNonLoginErrorCode's mapping. SERVER_ERROR_EXCEPTION gives a ServerErrorException
        // coded "500", and AUTHORIZATION_REQUEST_EXCEPTION gives an AuthorizationException coded
        // "401".
        when (exceptionCode.errorCode) {
            "200" -> return ServiceException.ServerActionsException(
                "200",
                errorDescription
            )
            "400" -> return ServiceException.BadRequestException(
                "400",
                errorDescription
            )
            "401" -> return ServiceException.FallBackLoginException(
                "401",
                errorDescription
            )
            "403" -> return ServiceException.ForbiddenException(
                "403",
                errorDescription
            )
            "404" -> return ServiceException.IamAccountNotFoundException(
                "404",
                errorDescription
            )
            "4005" -> return ServiceException.ServerErrorException(
                "500",
                errorDescription
            )
            "500" -> return ServiceException.FallBackLoginException(
                "500",
                errorDescription
            )
            "4003" -> return ServiceException.NetworkAuthNoProfileFoundException(
                "4003",
                errorDescription
            )
            "4004" -> return ServiceException.AuthorizationException(
                "401",
                errorDescription
            )
            else -> return ServiceException.UnknownServiceException(exceptionCode.errorCode, errorDescription)

        }

    }


    /**
     * Covers codes 2001 to 2010, each returned with the code it matched and the caller's
     * description. ENCRYPTION_FAILURE and the other 2011 to 2014 constants, like any non-system
     * code, fall to UnknownSystemException with the constant's own code.
     */
    fun getSystemException(exceptionCode: ExceptionCode, errorDescription: String): ASDKException {
        when (exceptionCode.errorCode) {
            "2001" -> return SystemException.NullPointer(
                "2001",
                errorDescription
            )
            "2002" -> return SystemException.ArrayIndexOutOfBoundException(
                "2002",
                errorDescription
            )
            "2003" -> return SystemException.SecurityException(
                "2003",
                errorDescription
            )
            "2004" -> return SystemException.ParseException(
                "2004",
                errorDescription
            )
            "2005" -> return SystemException.IllegalStateException(
                "2005",
                errorDescription
            )
            "2006" -> return SystemException.UnsupportedOperationException(
                "2006",
                errorDescription
            )
            "2007" -> return SystemException.NoSuchAlgorithmExistException(
                "2007",
                errorDescription
            )
            "2008" -> return SystemException.NokNokLibraryException(
                "2008",
                errorDescription
            )
            "2009" -> return SystemException.DNSLookupFailure(
                "2009",
                errorDescription
            )
            "2010" -> return SystemException.UnknownOperationFailure(
                "2010",
                errorDescription
            )
            else -> return SystemException.UnknownSystemException(exceptionCode.errorCode, errorDescription)

        }

    }

}
