/*
 * Pairs a status string with a list of device strings.
 */
package com.valsaro.ras.sdk.models.authtoken

data class Hwk(
    val devices: List<String>,
    val status: String
)
