/*
 * Carries only a status string; two instances are equal when their statuses match.
 */
package com.valsaro.ras.sdk.models.authtoken

data class Signup(
    val status: String
)
