/*
 * Groups an email, two status strings and an Int count into one record.
 */
package com.valsaro.ras.sdk.models.authtoken

data class EmailTempPin(
    val aging_remaining: Int,
    val email: String,
    val email_status: String,
    val status: String
)
