/*
 * Holds a status, a reason string and a list of MsisdnsTaxId entries.
 */
package com.valsaro.ras.sdk.models.authtoken

data class TaxId(
    val msisdns_tax_id: List<MsisdnsTaxId>,
    val reason: String,
    val status: String
)
