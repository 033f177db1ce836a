package models

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/** The device sent with a push registration update. */
@Keep
@Serializable
data class DeviceInfo(
    val deviceId: String?,
    val pushDeviceId: String?,
    val datType: String?,
    val pushToken: String,
    val manufacturer: String,
    val model: String,
    val deviceName: String,
    val nokNokDeviceId: String?,
    val networkType: String?,
)
