/*
 * Carries only a status string, compared by value through data-class equality.
 */
package com.valsaro.ras.sdk.models.authtoken

data class Bypass2fa(
    val status: String
)
