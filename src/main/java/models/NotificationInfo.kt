package models

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/** The notification and biometric state sent with a push registration update. */
@Keep
@Serializable
data class NotificationInfo(
    val updateType: String,
    val isNotificationAllowed: Boolean,
    val isPushEnabled: Boolean,
    val isBioCapable: Boolean,
    val isBioRegistered: Boolean,
    val isNeDevice: Boolean,
    val flow: String?,
)
