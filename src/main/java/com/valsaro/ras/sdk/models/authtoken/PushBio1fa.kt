/*
 * Wraps one status String, the same shape as PushBio but a distinct type.
 */
package com.valsaro.ras.sdk.models.authtoken

data class PushBio1fa(
    val status: String
)
