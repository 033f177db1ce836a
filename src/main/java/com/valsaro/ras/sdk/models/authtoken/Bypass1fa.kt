/*
 * Wraps a single non-null status string as an immutable value.
 */
package com.valsaro.ras.sdk.models.authtoken

data class Bypass1fa(
    val status: String
)
