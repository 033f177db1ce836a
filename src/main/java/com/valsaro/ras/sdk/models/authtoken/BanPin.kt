/*
 * Holds one status string; equality compares that string alone.
 */
package com.valsaro.ras.sdk.models.authtoken

data class BanPin(
    val status: String
)
