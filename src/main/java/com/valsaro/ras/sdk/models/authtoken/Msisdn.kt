/*
 * Groups four non-null strings, and equality compares all four by value.
 */
package com.valsaro.ras.sdk.models.authtoken

data class Msisdn(
    val msisdn: String,
    val operatorID: String,
    val subscriber_type: String,
    val tmml_cust_type: String
)
