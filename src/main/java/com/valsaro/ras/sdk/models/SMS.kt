/*
 * Serializable payload that carries a list of msisdns strings.
 */
package com.valsaro.ras.sdk.models

import kotlinx.serialization.Serializable

@Serializable
data class SMS(
    val msisdns: List<String>)
