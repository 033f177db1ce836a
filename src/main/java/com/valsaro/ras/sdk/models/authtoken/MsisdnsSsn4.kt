/*
 * Holds seven read-only, non-null String values; being a data class, it compares by value.
 */
package com.valsaro.ras.sdk.models.authtoken

data class MsisdnsSsn4(
    val line_account: String,
    val msisdn: String,
    val operatorID: String,
    val reason: String,
    val status: String,
    val subscriber_type: String,
    val tmml_cust_type: String
)
