/*
 * Serializable response with two required string fields; a missing one fails decoding.
 */
package com.valsaro.datsdk.dat.model

import kotlinx.serialization.Serializable

@Serializable
internal data class NetworkDatResponse(
    val networkDat: String,
    val transId: String
)
