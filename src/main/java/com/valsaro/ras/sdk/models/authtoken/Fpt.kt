/*
 * Pairs a status string with a list of Registration records.
 */
package com.valsaro.ras.sdk.models.authtoken

data class Fpt(
    val registrations: List<Registration>,
    val status: String
)
