/*
 * Wraps a password update in a single-item Flow for callers. The repository fetches a DAT token,
 * passes it with the request to the data source, and folds every outcome into a ProfileResponse:
 * success, a missing token, or an exception mapped to an SDK error. The flow always emits
 * Result.Success, so failure travels in the response's error fields rather than in the Result.
 * getInstance lazily builds one shared repository from the runtime client id and environment.
 */
package com.valsaro.profilesdk.data

import app.auth.ProfileRepository
import app.auth.ProfileDataSource
import app.auth.ResponseCheck
import app.auth.UpdatePasswordRequest
import com.valsaro.commonssdk.Result
import com.valsaro.datsdk.dat.DatAgent
import com.valsaro.commonssdk.models.RunTimeVariables
import com.valsaro.environmentsdk.Environment
import com.valsaro.environmentsdk.EnvironmentSdkImpl
import com.valsaro.networkhandler.operations.NetworkCallable
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import com.valsaro.profilesdk.model.ProfileResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * @param datSdkAgent for creating and retrieving Data Access Tokens
 * @param profileDataSource for making network calls
 * @param exceptionHandler for dealing with error response
 */
internal class ProfileRepositoryImpl(
    private val datSdkAgent: DatAgent,
    private val profileDataSource: ProfileDataSource,
    private val exceptionHandler: ExceptionHandler,
) : ProfileRepository {


    /**
     * @param updatePasswordRequest is the request body
     */
    override fun updatePassword(
        updatePasswordRequest: UpdatePasswordRequest,
    ): Flow<Result<ProfileResponse>> =
        flow {
            // Every branch yields a ProfileResponse, so the emit below runs exactly once per
            // collection.
            val profileResponse = try {
                val datToken = datSdkAgent.getDat()?.datToken
                // Without a token the service is not called; the DAT_FAILURE exception is placed
                // in the response rather than thrown.
                if (datToken == null) {
                    val systemException = exceptionHandler.getSystemException(
                        ExceptionCode.DAT_FAILURE,
                        ExceptionCode.DAT_FAILURE.errorDescription
                    )
                    ProfileResponse(errorMessage = systemException.message, errorObject = systemException)
                } else {
                    val result = profileDataSource.updatePassword(
                        updatePasswordRequest, datToken
                    )
                    // Checked again here even though the data source checks before returning.
                    ResponseCheck.check(result)
                    ProfileResponse(isSuccess = true)
                }
            } catch (e: Exception) {
                // No-network, timeout and DNS-lookup codes become NoNetworkException with code
                // 100; any other ASDKException passes through unchanged, and a non-ASDK exception,
                // such as an IllegalStateException, is wrapped as UNKNOWN_OPERATION_FAILURE with
                // its details.
                val exceptionToReturn = ((e as? ASDKException)?.let {
                    when (e.code) {
                        ExceptionCode.NO_NETWORK.errorCode,
                        ExceptionCode.TMO_ERROR_NETWORK_TIMEOUT.errorCode,
                        ExceptionCode.DNS_LOOKUP_EXCEPTION.errorCode -> CustomException.NoNetworkException(
                            code = "100",
                            message = "No Network Connections! Try again later."
                        )
                        else -> e
                    }
                }
                    ?: exceptionHandler.getSystemException(
                        ExceptionCode.UNKNOWN_OPERATION_FAILURE,
                        exceptionHandler.getErrorDetails(e)
                    ))

                AsdkLog.e(exceptionToReturn)

                ProfileResponse(errorMessage = exceptionToReturn.message, errorObject = exceptionToReturn)
            }
            emit(Result.Success(profileResponse))
        }

    companion object {
        @Volatile
        private var instance: ProfileRepository? = null

        /**
         * One repository per process, on the DAT agent of the running client and environment and the profile
         * service's network source.
         */
        fun getInstance(): ProfileRepository = instance ?: synchronized(this) {
            // RunTimeVariables must already hold a client id and an environment name matching an
            // Environment constant, or valueOf throws IllegalArgumentException and nothing is
            // cached.
            instance ?: ProfileRepositoryImpl(
                DatAgent(
                    RunTimeVariables.getInstance().clientId,
                    Environment.valueOf(RunTimeVariables.getInstance().environment)
                ),
                ProfileDataSourceImpl(EnvironmentSdkImpl, NetworkCallable<Any>(), RunTimeVariables.getInstance()),
                ExceptionHandler.getInstance()
            ).also { instance = it }
        }

    }
}
