/*
 * Pairs a status string with a list of MsisdnsSmsTempPinX entries, compared by value.
 */
package com.valsaro.ras.sdk.models.authtoken

data class SmsTempPin(
    val msisdns_sms_temp_pin: List<MsisdnsSmsTempPinX>,
    val status: String
)
