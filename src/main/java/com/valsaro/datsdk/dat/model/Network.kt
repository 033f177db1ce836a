/*
 * Immutable holder of five non-null strings; @Keep stops code shrinking from removing it.
 */
package com.valsaro.datsdk.dat.model

import androidx.annotation.Keep

@Keep
data class Network(
    val msisdn: String,
    val imei: String,
    val imsi: String,
    val ggsnip: String,
    val sgsnip: String
)
