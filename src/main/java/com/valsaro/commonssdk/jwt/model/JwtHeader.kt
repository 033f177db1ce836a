/*
 * Serializable JWT header whose nullable typ, kid and alg fields default to empty strings.
 */
package com.valsaro.commonssdk.jwt.model

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class JwtHeader(
    val typ: String? = "",
    val kid: String? = "",
    val alg: String? = ""
)
