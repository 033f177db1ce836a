/*
 * Holds a JWT header's typ, kid and alg, each an empty string when absent from input.
 */
package com.valsaro.ras.sdk.models

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class JwtHeader(
    val typ: String? = "",
    val kid: String? = "",
    val alg: String? = ""
)
