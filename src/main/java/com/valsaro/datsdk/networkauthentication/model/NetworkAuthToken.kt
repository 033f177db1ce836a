package com.valsaro.datsdk.networkauthentication.model

import androidx.annotation.Keep

/**
 * This Data class will be used to build response as success case
 *
 * @param token the access_token
 * @param tokenType the type of access_token
 * @param tokenTtl the expire of DAT
 * @param userId the user subscriber information
 * @param tmobileId the tid of tmobileId
 * @param idTokens the signed tokens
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
     * The defaults are readable placeholder text rather than empty strings, so a token built
     * without values is still non-blank and must be compared against these constants.
     */
    companion object {
        // Default value of [token] when none is given
        const val NOT_VALID = "not a valid token"
        // Default value of the other string fields when none is given
        const val EMPTY = "Not set"
    }
}
