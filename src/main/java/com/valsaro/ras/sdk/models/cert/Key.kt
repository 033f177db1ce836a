/*
 * Holds one key entry as five required string fields.
 */
package com.valsaro.ras.sdk.models.cert

data class Key(
    val alg: String,
    val kid: String,
    val kty: String,
    val use: String,
    val x5c: String
)
