/*
 * Holds one Int and two Strings; the timestamp stays plain text and is never parsed here.
 */
package com.valsaro.ras.sdk.models.authtoken

data class Pin(
    val aging_remaining: Int,
    val pin_lastupdatedtimestamp: String,
    val status: String
)
