/*
 * Holds seven read-only String values, with the same property names and types as MsisdnsSsn4.
 */
package com.valsaro.ras.sdk.models.authtoken

data class MsisdnsTaxId(
    val line_account: String,
    val msisdn: String,
    val operatorID: String,
    val reason: String,
    val status: String,
    val subscriber_type: String,
    val tmml_cust_type: String
)
