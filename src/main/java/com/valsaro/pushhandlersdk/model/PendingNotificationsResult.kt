/*
 * Two-case sealed result in which the base class exposes each case's optional code and message
 * under shared names.
 */
package com.valsaro.pushhandlersdk.model

import androidx.annotation.Keep
import com.valsaro.ras.sdk.RasResult

@Keep
sealed class PendingNotificationsResult(val code: String?, val message: String?) :
    RasResult() {

    /**
     * Fields are forwarded to the shared code and message, so callers can read either name.
     */
    @Keep
    data class Success(val successCode: String?, val successMsg: String?) :
        PendingNotificationsResult(successCode, successMsg)

    @Keep
    data class Failure(val failureCode: String?, val failureMsg: String?) :
        PendingNotificationsResult(failureCode, failureMsg)
}
