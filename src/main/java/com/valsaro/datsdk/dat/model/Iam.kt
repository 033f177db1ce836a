package com.valsaro.datsdk.dat.model

import androidx.annotation.Keep

/**
 * Iam class
 * part of dat request
 */
@Keep
data class Iam(val client_id:String)
