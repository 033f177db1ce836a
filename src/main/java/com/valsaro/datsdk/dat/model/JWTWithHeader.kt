package com.valsaro.datsdk.dat.model

import androidx.annotation.Keep

/**
 * JWT body together with its header
 */

@Keep
data class JWTWithHeader(val jwt: JWT, val header: Header)
