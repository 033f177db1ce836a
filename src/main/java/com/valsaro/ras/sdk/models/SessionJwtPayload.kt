package com.valsaro.ras.sdk.models

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * Every property lacks a default, so kotlinx.serialization rejects a payload missing any claim.
 * iat and exp are Double, so fractional timestamps decode too.
 */
@Keep
@Serializable
/**
 * A data class representing the payload of a session JSON Web Token (JWT).
 *
 * This class holds the decoded claims from a JWT used for session management.
 *
 * @property iss Identifies the principal that issued the JWT.
 * @property aud Identifies the recipients that the JWT is intended for.
 * @property iat Identifies the time at which the JWT was issued.
 * @property exp Identifies the expiration time of the JWT.
 * @property sessionInfo Contains session-specific information.
 *
 * @see SessionInfo
 */
data class SessionJwtPayload(
    val iss: String,
    val aud: String,
    val iat: Double,
    val exp: Double,
    val sessionInfo: SessionInfo
)
