package models

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/** The body of a push registration update (API_UPDATE_PUSH). */
@Keep
@Serializable
data class PushRequest(
    val notificationInfo: NotificationInfo,
    val device: DeviceInfo,
    val appInfo: AppInfo,
    val oauthParams: Map<String, String>,
)
