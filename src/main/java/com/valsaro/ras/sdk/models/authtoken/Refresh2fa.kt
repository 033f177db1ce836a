/*
 * Holds one status string; data class equality compares that field alone.
 */
package com.valsaro.ras.sdk.models.authtoken

data class Refresh2fa(
    val status: String
)
