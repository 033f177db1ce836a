/*
 * Immutable record of a registration's handle, device details, protocol family, status and Long
 * creation timestamp.
 */
package com.valsaro.ras.sdk.models.authtoken

data class Registration(
    val authenticatorHandle: String,
    val createdTimeStamp: Long,
    val description: String,
    val deviceId: String,
    val deviceInfo: String,
    val protocolFamily: String,
    val status: String
)
