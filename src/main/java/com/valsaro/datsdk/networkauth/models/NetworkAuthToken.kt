package com.valsaro.datsdk.networkauth.models

import androidx.annotation.Keep

/**
 * This is a data class representing the items returned from a networkAuth
 * authentication.
 */

@Keep
data class NetworkAuthToken(
    val token: String = NOT_VALID,
    val tokenType: String = EMPTY,
    val tokenTtl: String = EMPTY,
    val userId: String = EMPTY,
    val tmobileId: String = EMPTY,
    val idTokens: List<Map<String, String>> = emptyList()
) {
    /**
     * Defaults are sentinel strings rather than empty ones, so an unset field can be told apart
     * from a returned blank value.
     */
    companion object {
        const val NOT_VALID = "not a valid token"
        const val EMPTY = "Not set"
    }
}
