package models

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/** The app sent with a push registration update. */
@Keep
@Serializable
data class AppInfo(
    val appVersion: String?,
    val publicKey: String?,
    val osVersion: Int,
)
