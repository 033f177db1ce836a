/*
 * Declares the suspending RAS agent operations for auth code, access token, pending notifications,
 * profile and logout, which must be called from a coroutine. Each returns the shared RasResult
 * base type, so callers check the concrete subclass, such as FailedResult or RasExceptionResult,
 * to learn the outcome.
 */
package com.valsaro.ras.sdk

import androidx.annotation.Keep
import com.valsaro.commonssdk.models.ASDKRequestConfig
import com.valsaro.pushhandlersdk.model.PendingNotificationsResult
import com.valsaro.ras.model.PendingNotificationRequest
import com.valsaro.remreporting.FlowTypes

@Keep
interface RasAgent {
    //Auth Code

    suspend fun getAuthCode(oAuthParams: Map<String, String>, transID: String?, session: String?): RasResult
    suspend fun getAuthCode(authRequestConfig: ASDKRequestConfig): RasResult

    //Access Token
    suspend fun getAccessToken(
        oAuthParams: Map<String, String>,
        transID: String?,
        session: String?,
        flow: FlowTypes = FlowTypes.ACCESS_TOKEN_FLOW,
        isSharedClient: Boolean = false
    ): RasResult

    /**
     * Unlike every other call here, this returns PendingNotificationsResult rather than a
     * RasResult.
     */
    suspend fun getPendingNotifications(request: PendingNotificationRequest): PendingNotificationsResult
    suspend fun profileV3Call(): RasResult
    suspend fun profileV1Call(): RasResult

    //Logout
    suspend fun logout(oAuthParams: Map<String, String>): RasResult

}
