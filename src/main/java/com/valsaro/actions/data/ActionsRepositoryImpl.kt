/*
 * Supplies simulated authentication actions as cold flows: each of the three methods emits
 * Result.Loading, waits two seconds, then emits one Result.Success built from fixed values. Only
 * confirmVerificationCode reads its input. A companion object lazily creates and shares one
 * instance under a lock. Nothing runs until a returned flow is collected, and each collection
 * replays the whole sequence.
 */
package com.valsaro.actions.data

import app.auth.AuthRepository
import app.auth.ConfirmationCodeRequest
import app.auth.ConfirmationStatus
import app.auth.SessionManager
import com.valsaro.actions.domain.model.ActionsResult
import com.valsaro.actions.domain.model.SecurityQuestionRequest
import com.valsaro.actions.domain.model.SecurityQuestionResponse
import com.valsaro.actions.domain.model.VerificationCodeRequest
import com.valsaro.actions.domain.model.VerificationCodeResponse
import com.valsaro.commonssdk.Result
import com.valsaro.commonssdk.models.AuthCode
import com.valsaro.commonssdk.models.AuthCodeResponse
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class ActionsRepositoryImpl(
    actionsDataSource: SessionManager,
    exceptionHandler: ExceptionHandler
) : AuthRepository {

    /**
     * The field is volatile so that a write made inside the synchronized block is seen by threads
     * that read it outside the lock.
     */
    companion object {
        @JvmField
        @Volatile
        var instance: AuthRepository? = null

        /**
         * Double-checked lookup: the first read skips locking once an instance exists, and the
         * second read inside synchronized stops two threads that both saw null from each building
         * one; later arguments are ignored.
         */
        fun getInstance(
            sessionManager: SessionManager,
            exceptionHandler: ExceptionHandler
        ) = instance ?: synchronized(this) {
            instance ?: ActionsRepositoryImpl(sessionManager, exceptionHandler).also {
                instance = it
            }
        }
    }

    /**
     * The request is never read; every collection emits Loading, then after 2000 ms a Success with
     * isSuccess true.
     */
    fun sendVerificationCode(verificationCodeRequest: VerificationCodeRequest): Flow<Result<VerificationCodeResponse>> {
        return flow {
            emit(Result.Loading)
            delay(2000)
            emit(Result.Success(VerificationCodeResponse(isSuccess = true)))
        }
    }



    fun confirmVerificationCode(confirmationCodeRequest: ConfirmationCodeRequest): Flow<Result<ConfirmationStatus>> {
        return flow {
            emit(Result.Loading)

            delay(2000)  // Simulating a network call or processing delay

            // Only an exact match with "123456" yields code true with an auth code; any other
            // value, including an empty string, yields code false with an exception. Both cases
            // are emitted as Result.Success, so callers must check ConfirmationStatus.code.
            when (confirmationCodeRequest.code) {
                "123456" -> {
                    emit(
                        Result.Success(
                            ConfirmationStatus(
                                code = true,
                                actionsResult = ActionsResult(
                                    authCodeResponse = AuthCodeResponse(
                                        authCode = AuthCode("test auth code")
                                    )
                                )
                            )
                        )
                    )
                }

                else -> {
                    emit(
                        Result.Success(
                            ConfirmationStatus(
                                code = false,
                                actionsResult = ActionsResult(
                                    exception = ASDKException(
                                        code = ExceptionCode.TMO_UNKNOWN_ERROR.errorCode,
                                        message = "This is test exception"
                                    )
                                )
                            )
                        )
                    )

                }
            }
        }
    }


    /**
     * Ignores its request and always succeeds, also carrying an auth code in its ActionsResult.
     */
    fun sendSecurityQuestion(securityQuestionRequest: SecurityQuestionRequest): Flow<Result<SecurityQuestionResponse>> {
        return flow {
            emit(Result.Loading)
            delay(2000)
            emit(
                Result.Success(
                    SecurityQuestionResponse(
                        isSuccess = true,
                        actionsResult = ActionsResult(
                            authCodeResponse = AuthCodeResponse(AuthCode("test auth code"))
                        )
                    )
                )
            )
        }
    }
}
