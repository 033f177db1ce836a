/*
 * Maps a string to NotificationType by matching it against each constant's value.
 */
package com.valsaro.pushhandlersdk.model

import androidx.annotation.Keep

@Keep
fun String.toNotificationType(): NotificationType {
    // Unmatched strings fall back to TYPE_1FA instead of failing.
    return when (this) {
        NotificationType.TYPE_1FA.value -> NotificationType.TYPE_1FA
        NotificationType.TYPE_2FA.value -> NotificationType.TYPE_2FA
        NotificationType.TYPE_ANY.value -> NotificationType.TYPE_ANY
        else -> NotificationType.TYPE_1FA
    }
}
