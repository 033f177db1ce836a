/*
 * Pairs a status string with a list of MsisdnsSsn4 entries; both declared non-null.
 */
package com.valsaro.ras.sdk.models.authtoken

data class Ssn4(
    val msisdns_ssn_4: List<MsisdnsSsn4>,
    val status: String
)
