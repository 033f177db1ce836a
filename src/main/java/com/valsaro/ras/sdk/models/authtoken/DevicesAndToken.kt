/*
 * Groups six non-null strings and one Long into a read-only record compared by value.
 */
package com.valsaro.ras.sdk.models.authtoken

data class DevicesAndToken(
    val client_id: String,
    val device_id: String,
    val last_modified_date: Long,
    val msisdn: String,
    val reason: String,
    val status: String,
    val uid: String
)
