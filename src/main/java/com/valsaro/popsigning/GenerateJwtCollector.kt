/*
 * Signs each string from an upstream flow and forwards one dot-joined token per value: encoded
 * header, encoded string, encoded signature. With a private key the two-argument sign is used;
 * without one, the single-argument sign runs, verify checks its result, and the assembled token is
 * logged in that branch too.
 */
package com.valsaro.popsigning

import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import kotlinx.coroutines.flow.FlowCollector
import java.security.PrivateKey

class GenerateJwtCollector(
    private val collector: FlowCollector<String>,
    private val privateKey: PrivateKey?,
    private val signer: PopJwtBuilder
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        val signature: ByteArray
        // Unlike GenerateJwtBase64Collector, this header has no hash field; its exact bytes,
        // newline included, enter the signed input.
        val header = "{ \"typ\": \"JWT\",\n\"alg\": \"RS256\" }"
        var unsignedJwt =
            CryptoUtils.jwtEncodeBase64(header.toByteArray()) + "." + CryptoUtils.jwtEncodeBase64(
                value.toByteArray()
            )
        AsdkLog.d("Unsigned jwt value %s", unsignedJwt)
        if (privateKey != null) {
            signature = signer.sign(unsignedJwt, privateKey)
            AsdkLog.d("Signed jwt value %s", signature.contentToString())
        } else {
            // No key given: sign with the builder's own key and check the result
            signature = signer.sign(unsignedJwt)
            AsdkLog.d(
                "Signed jwt value %s",
                CryptoUtils.jwtEncodeBase64(signature)
            )
            val verfied = signer.verify(unsignedJwt, signature)
            AsdkLog.d("getJwt: verified = %s", verfied)
            AsdkLog.d("Actual jwt value %s", unsignedJwt + "." + CryptoUtils.jwtEncodeBase64(signature))

        }
        // Appending after signing keeps the signature part out of the signed input.
        unsignedJwt = "$unsignedJwt." + CryptoUtils.jwtEncodeBase64(signature)

        AsdkLog.d("Actual jwt value %s", unsignedJwt)
        collector.emit(unsignedJwt)

    }
}
