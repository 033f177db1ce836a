package com.valsaro.datsdk.dat.model

import androidx.annotation.Keep

/**
 * Header class
 * Part of jwt
 */
@Keep
data class Header(
    val alg: String,
    val typ: String,
    val kid: String
)
