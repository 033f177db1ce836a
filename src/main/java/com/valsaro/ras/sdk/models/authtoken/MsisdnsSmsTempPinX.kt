/*
 * Holds seven non-null values, six strings and one Int, and copy() can change any subset of them.
 */
package com.valsaro.ras.sdk.models.authtoken

data class MsisdnsSmsTempPinX(
    val aging_remaining: Int,
    val line_account: String,
    val msisdn: String,
    val operatorID: String,
    val status: String,
    val subscriber_type: String,
    val tmml_cust_type: String
)
