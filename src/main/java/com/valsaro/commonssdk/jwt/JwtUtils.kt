/*
 * Splits a compact JWT on dots, decoding the header and payload with getAsdkBase64Decode while
 * returning the signature segment raw.
 */
package com.valsaro.commonssdk.jwt

import androidx.annotation.Keep
import com.valsaro.commonssdk.utils.getAsdkBase64Decode

@Keep
object JwtUtils {
    const val JWT_HEADER = "header"
    const val JWT_PAYLOAD = "payload"
    const val JWT_SIGNATURE_DIGEST = "signatureDigest"

    fun splitJwtSegments(jwtString: String): Triple<String, String, String> {
        val segments = jwtString.split(".")
        // Fewer than three segments throw; any beyond the third are dropped, so "a.b.c.d" yields
        // decoded a, decoded b and raw c.
        if (segments.size < 3) {
            throw IllegalArgumentException("Invalid encoded JWT string.")
        }

        // decoded header, decoded payload, raw signature digest
        return Triple(
            segments[0].getAsdkBase64Decode(),
            segments[1].getAsdkBase64Decode(),
            segments[2]
        )
    }
}
