/*
 * Serializable session id and uid pair; @Keep stops shrinking from removing it.
 */
package com.valsaro.ras.sdk.models

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class SessionInfo(
    val sessionId: String,
    val uid: String
)
