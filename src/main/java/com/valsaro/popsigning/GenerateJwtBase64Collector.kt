/*
 * Signs each string from an upstream flow and forwards it downstream as a dot-joined token of
 * encoded header, encoded string and encoded signature, one token per value. A supplied private
 * key is passed to the two-argument sign; without one, the single-argument sign is used and its
 * result is then checked with verify and logged.
 */
package com.valsaro.popsigning

import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import kotlinx.coroutines.flow.FlowCollector
import java.security.PrivateKey

class GenerateJwtBase64Collector(
    private val collector: FlowCollector<String>,
    private val privateKey: PrivateKey?,
    private val signer: PopJwtBuilder
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        val signature: ByteArray
        // Only the extra hash field distinguishes this header from GenerateJwtCollector's; its
        // exact text, spaces and newline included, is what gets encoded and signed.
        val header = "{ \"typ\": \"JWT\",\n" +
                "\"alg\": \"RS256\",\n" +
                "\"hash\": \"Base64\" }"
        var unsignedJwt =
            CryptoUtils.jwtEncodeBase64(header.toByteArray()) + "." + CryptoUtils.jwtEncodeBase64(
                value.toByteArray()
            )
        AsdkLog.d("Unsigned jwt value %s", unsignedJwt)
        if (privateKey != null) {
            signature = signer.sign(unsignedJwt, privateKey)
            AsdkLog.d(
                "Signed jwt value %s",
                signature.contentToString()
            )
        } else {
            // No key given: sign with the builder's own key and check the result
            signature = signer.sign(unsignedJwt)
            AsdkLog.d(
                "Signed jwt value %s",
                CryptoUtils.jwtEncodeBase64(signature)
            )
            val verfied = signer.verify(unsignedJwt, signature)
            AsdkLog.d("getJwtBase64: verified = %s", verfied)

        }
        // The signature covers header.payload only, so the third part is appended after signing.
        unsignedJwt = "$unsignedJwt." + CryptoUtils.jwtEncodeBase64(signature)

        AsdkLog.d("Actual jwt value %s", unsignedJwt)
        collector.emit(unsignedJwt)
    }
}
