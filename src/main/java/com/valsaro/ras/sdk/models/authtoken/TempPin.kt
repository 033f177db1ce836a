/*
 * Single-field value holder for a status string, read-only after construction.
 */
package com.valsaro.ras.sdk.models.authtoken

data class TempPin(
    val status: String
)
