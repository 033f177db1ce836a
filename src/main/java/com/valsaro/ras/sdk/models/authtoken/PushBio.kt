/*
 * Wraps a single non-null status String, so two instances are equal when their statuses match.
 */
package com.valsaro.ras.sdk.models.authtoken

data class PushBio(
    val status: String
)
