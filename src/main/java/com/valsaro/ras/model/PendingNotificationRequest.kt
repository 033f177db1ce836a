/*
 * Carries the calling Activity plus transaction, OAuth, notification type, uuid and session values
 * for getPendingNotifications.
 */
package com.valsaro.ras.model

import android.app.Activity
import androidx.annotation.Keep

@Keep
data class PendingNotificationRequest(
    val activity: Activity,
    val transID: String,
    val oAuthParams: Map<String, String>,
    val notificationType: String,
    val uuid: String,
    val session: String
)
