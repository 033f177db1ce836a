/*
 * Holds a status and a reason string, both declared as non-null read-only properties.
 */
package com.valsaro.ras.sdk.models.authtoken

data class TenantPassword(
    val reason: String,
    val status: String
)
