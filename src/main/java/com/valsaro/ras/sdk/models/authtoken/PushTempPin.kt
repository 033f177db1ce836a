/*
 * Holds a non-null list of DevicesAndToken entries alongside reason and status Strings.
 */
package com.valsaro.ras.sdk.models.authtoken

data class PushTempPin(
    val devices_and_tokens: List<DevicesAndToken>,
    val reason: String,
    val status: String
)
