/*
 * Immutable pair holding a session JWT and its TTL, both strings.
 */
package com.valsaro.commonssdk.models

import androidx.annotation.Keep

@Keep
data class SessionInfo(val sessionJWT: String, val sessionTTL: String)
