/*
 * Holds a parsed JWT's device claim; only cnf is nullable.
 */
package com.valsaro.datsdk.dat.model

import androidx.annotation.Keep

@Keep
data class Device(val cnf: String?, val imsi: String, val msisdn: String, val imei: String)
