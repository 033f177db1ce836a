/*
 * Pairs a status string with a reason string in one immutable record.
 */
package com.valsaro.ras.sdk.models.authtoken

data class Face(
    val reason: String,
    val status: String
)
