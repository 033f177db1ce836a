/*
 * Holds one line's number, link time, integer permissions value and subscriber type fields.
 */
package com.valsaro.ras.sdk.models.accesstoken

import androidx.annotation.Keep

@Keep
data class Msisdn(
    val line_linked_timestamp: String,
    val msisdn: String,
    val permissions_granted: Int,
    val subscriber_type: String,
    val tmml_cust_type: String
)
