/*
 * Models a successful authorization-code SSO response read with kotlinx.serialization, and decodes
 * its session JWT string on demand into header, payload and signature.
 */
package com.valsaro.ras.sdk.models

import com.valsaro.commonssdk.jwt.JwtUtils
import com.valsaro.datsdk.networkauthentication.init
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
public data class AuthCodeSSOSuccessResponse(
    val authorizationCode: String,
    @SerialName("session_number") val sessionNumber: String,
    val transId: String,
    val userId: String,
    @SerialName("sessionJWT") val sessionJWTString: String,
) : AuthCodeSsoResponse() {
    /**
     * Recomputed on each access, as a getter with no backing field; a malformed header or payload
     * makes decodeFromString throw.
     */
    public val sessionJWT: SessionJwt
        get() {
            val json = Json.init()
            // Destructuring takes the segments in header, payload, signature order; the signature
            // is passed on undecoded.
            val (header, payload, signature) = JwtUtils.splitJwtSegments(sessionJWTString)
            return SessionJwt(
                json.decodeFromString(JwtHeader.serializer(), header),
                json.decodeFromString(SessionJwtPayload.serializer(), payload),
                signature,
            )
        }
}
