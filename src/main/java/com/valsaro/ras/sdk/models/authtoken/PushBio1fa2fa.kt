/*
 * Wraps one status String as its own type, so it can't be passed where PushBio1fa is expected.
 */
package com.valsaro.ras.sdk.models.authtoken

data class PushBio1fa2fa(
    val status: String
)
