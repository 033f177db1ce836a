package com.valsaro.datsdk.dat

import com.valsaro.datsdk.networkauthentication.model.NetworkAuthResponse

/**
 * The outcome of [DatAgent.getNetworkAuthenticationToken]: the network auth token on success,
 * the exception otherwise.
 */
typealias Token = NetworkAuthResponse
