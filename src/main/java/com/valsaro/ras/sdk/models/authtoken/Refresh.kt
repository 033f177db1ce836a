/*
 * Immutable value holder carrying a single status string, compared by value.
 */
package com.valsaro.ras.sdk.models.authtoken

data class Refresh(
    val status: String
)
