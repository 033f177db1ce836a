/*
 * Carries two required strings, trans_id and id_token, whose snake_case names stand as written.
 */
package com.valsaro.ras.sdk.models.profile

data class ProfileV1Request(
    val trans_id: String,
    val id_token: String
)
