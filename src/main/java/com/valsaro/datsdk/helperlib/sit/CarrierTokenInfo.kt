/*
 * Holds one SIM subscription's identifiers plus three mutable fields: the carrier token and two
 * HTTP status codes.
 */
package com.valsaro.datsdk.helperlib.sit

data class CarrierTokenInfo(
    val imsi: String,
    val imei: String,
    var carrierToken: String,
    val slotIndex : Int,
    val simType: SimType,
    val carrierName: String,
    val subscriptionId: Int,
    val msisdn: String?,
    var httpStatusCodeReq: Int,
    var httpStatusCodeChallenge: Int
) {
    /**
     * Starts the token as an empty string and both status codes as Int.MIN_VALUE, to be set later
     * through their var properties.
     */
    constructor(
        imsi: String,
        imei: String,
        slotIndex: Int,
        simType: SimType,
        carrierName: String,
        subscriptionId: Int,
        msisdn: String?
    ) : this(imsi, imei, "", slotIndex, simType, carrierName, subscriptionId, msisdn, Int.MIN_VALUE, Int.MIN_VALUE)
}
