/*
 * Turns a pending-notifications response stored in the task map under
 * "PENDING_NOTIFICATION_RESPONSE" into a PendingNotificationsResult. A failure response keeps its
 * exception code and message, a success with no notifications gets a fixed "200" result, and any
 * other success goes to PushAuthControllerImpl, which receives this task and runs on the IO
 * dispatcher. Every path returns Result.Success, so failures travel inside the result.
 */
package com.valsaro.ras.sdk.tasks

import app.auth.AuthRunTimeData
import app.auth.BaseTask
import com.valsaro.commonssdk.Result
import com.valsaro.pushhandlersdk.controller.PushAuthControllerImpl
import com.valsaro.pushhandlersdk.model.PendingNotificationsResult
import com.valsaro.ras.model.PendingNotificationRequest
import com.valsaro.ras.sdk.RasResult
import com.valsaro.ras.sdk.models.notification.PendingNotificationsResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ProcessPendingNotificationsTask(
    runTimeData: AuthRunTimeData,
    val pendingNotificationRequest: PendingNotificationRequest,
    val datToken: String
) : BaseTask<PendingNotificationsResult>(RasResult(), runTimeData) {

    override suspend fun runTask(map: HashMap<String, Any?>, result: Result<*>?): Result<PendingNotificationsResult> {
        // A missing or differently typed entry makes this cast throw instead of returning a
        // result.
        val pendingNotificationResponse = map["PENDING_NOTIFICATION_RESPONSE"] as PendingNotificationsResponse
        // The Failure branch needs asdkException to be non-null, or the !! throws.
        val pendingNotificationsResult: PendingNotificationsResult = when (pendingNotificationResponse) {
            is PendingNotificationsResponse.Failure -> PendingNotificationsResult.Failure(
                pendingNotificationResponse.asdkException!!.code, pendingNotificationResponse.asdkException!!.message
            )
            is PendingNotificationsResponse.Success -> {
                // A null list and an empty list both take this no-work path.
                if (pendingNotificationResponse.pendingPushNotifications.isNullOrEmpty()) {
                    PendingNotificationsResult.Success("200", "No pending notifications found")
                } else {
                    // The controller is created on the calling thread; only the processing runs on IO.
                    val pushAuthController = PushAuthControllerImpl(pendingNotificationRequest.activity)
                    withContext(Dispatchers.IO) {
                       pushAuthController.runTaskResult(pendingNotificationResponse, this@ProcessPendingNotificationsTask)
                    }
                }
            }
        }

        return Result.Success(pendingNotificationsResult)
    }
}
