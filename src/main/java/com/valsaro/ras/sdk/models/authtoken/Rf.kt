/*
 * Wraps one status string; equality, hashing and copy come from data class.
 */
package com.valsaro.ras.sdk.models.authtoken

data class Rf(
    val status: String
)
