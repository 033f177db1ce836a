/*
 * Serializable request body with device and app objects, a transaction id, and a string parameter
 * map.
 */
package com.valsaro.datsdk.dat.model

import kotlinx.serialization.Serializable
import shared.Device
import shared.UrlPrefixProvider

@Serializable
internal data class NetworkDatRequest(
    val device: Device,
    val app: UrlPrefixProvider,
    val transId: String,
    val oauthParams: Map<String, String>
)
