/*
 * Holds six read-only, non-null Strings and one Int, with value equality and copy from the data
 * class.
 */
package com.valsaro.ras.sdk.models.authtoken

data class MsisdnsSsn4X(
    val aging_remaining: Int,
    val line_account: String,
    val msisdn: String,
    val operatorID: String,
    val status: String,
    val subscriber_type: String,
    val tmml_cust_type: String
)
