/*
 * Serializable JWT, held as a typed header, a typed payload and the signature digest string.
 */
package com.valsaro.ras.sdk.models

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class SessionJwt(
    val header: JwtHeader,
    val payload: SessionJwtPayload,
    val signatureDigest: String
)
