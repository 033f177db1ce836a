/*
 * Fetches pending notifications by building an auth context from the shared runtime variables plus
 * the request's transaction ID, calling the repository with it, and converting whatever comes back
 * into a PendingNotificationsResult.
 */
package com.valsaro.ras.sdk

import com.valsaro.commonssdk.models.RunTimeVariables
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.pushhandlersdk.model.PendingNotificationsResult
import com.valsaro.ras.model.PendingNotificationRequest
import app.auth.AuthRunTimeData

abstract class RasAgentBase{
    open suspend fun getPendingNotifications(request: PendingNotificationRequest): PendingNotificationsResult {
        val runtimeData = RunTimeVariables.getInstance()
        // Client ID and environment come from the runtime singleton, while transID comes from the
        // request; isMonoPackage is filled from isWebSession.
        val contextData = with(runtimeData) {
            AuthRunTimeData(
                clientId = clientId,
                environment = environment,
                transID = request.transID,
                isMonoPackage = isWebSession
            )
        }
        val result = RasRepository(contextData).getPendingNotifications(request)
        // A result that is already a PendingNotificationsResult passes through unchanged; an
        // exception result becomes a Failure carrying the exception's message, and any other type
        // becomes a Failure with the generic unknown-error description, both under the same
        // unknown-error code.
        return when (result) {
            is PendingNotificationsResult -> {
                result
            }
            is RasExceptionResult -> {
                PendingNotificationsResult.Failure(
                    failureCode = ExceptionCode.TMO_UNKNOWN_ERROR.errorCode,
                    failureMsg = result.ex.message
                )
            }
            else -> {
                PendingNotificationsResult.Failure(
                    failureCode = ExceptionCode.TMO_UNKNOWN_ERROR.errorCode,
                    failureMsg = ExceptionCode.TMO_UNKNOWN_ERROR.errorDescription,
                )
            }
        }
    }
}
