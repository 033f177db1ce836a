/*
 * Produces signed tokens as lazy flows and signs or verifies raw text with SHA256withRSA. Each
 * getter builds a body flow from GetBodyTransform and hands it, with a key, to a token transform.
 * The ehts and edts fields are mutable and are read through the builder reference passed to the
 * transforms. A signature made by the one-argument sign can be checked with verify, since both use
 * the device key pair from RsaKeyPairHelper.
 */
package com.valsaro.popsigning

import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import java.nio.charset.StandardCharsets
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.Signature
import java.security.SignatureException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class PopJwtBuilder(
    var ehts: String,
    var edts: String,
    val lifetimeSeconds: Long = 24 * 60 * 60
) {

    companion object {
        const val SIGNATURE_ALGORITHM = "SHA256withRSA"
    }

    @Throws(Exception::class)
    fun getJwt(key: PrivateKey?): Flow<String> {
        // Both flows are cold, so neither transform runs until the returned flow is collected. The
        // body flow is passed along uncollected.
        val body = flow<String> { GetBodyTransform(this@PopJwtBuilder)(this) }
        return flow<String> { GenerateJwtTransform(body, key, this@PopJwtBuilder)(this) }
    }

    @Throws(Exception::class)
    fun getJwtBase64(key: PrivateKey): Flow<String> {
        val body = flow<String> { GetBodyTransform(this@PopJwtBuilder)(this) }
        return flow<String> { GenerateJwtBase64Transform(body, key, this@PopJwtBuilder)(this) }
    }

    /**
     * This overload hands the transform a null key instead of a caller-supplied one.
     */
    @Throws(Exception::class)
    fun getJwtBase64(): Flow<String> {
        val body = flow<String> { GetBodyTransform(this@PopJwtBuilder)(this) }
        return flow<String> { GenerateJwtBase64Transform(body, null, this@PopJwtBuilder)(this) }
    }

    @Throws(Exception::class)
    fun sign(text: String): ByteArray {
        // Delegates to the two-argument overload using the device private key.
        return sign(text, RsaKeyPairHelper.devicePrivateKey)
    }

    @Throws(SignatureException::class, NoSuchAlgorithmException::class, InvalidKeyException::class)
    fun verify(
        jwt: String,
        sigToVerify: ByteArray
    ): Boolean {
        val verifier = Signature.getInstance(SIGNATURE_ALGORITHM)
        // The PEM form of the public key is logged before initVerify receives the same key.
        verifier.initVerify(RsaKeyPairHelper.devicePublicKey.also {
            AsdkLog.d(
                " verify: Public RSA signing key=\n ${
                    CryptoUtils.puKToPem(
                        it
                    )
                }"
            )
        })
        // The text must be encoded as UTF-8 exactly as sign encodes it. Otherwise the digests
        // differ and verify returns false.
        verifier.update(jwt.toByteArray(Charsets.UTF_8))
        return verifier.verify(sigToVerify)
    }

    @Throws(SignatureException::class, NoSuchAlgorithmException::class, InvalidKeyException::class)
    fun sign(text: String, prk: PrivateKey): ByteArray {
        AsdkLog.d(" sign: signing with private RSA key")

        // A new Signature is created on every call because the object holds the data fed to it
        // between initSign and sign.
        val signer = Signature.getInstance(SIGNATURE_ALGORITHM)
        signer.initSign(prk)
        signer.update(text.toByteArray(StandardCharsets.UTF_8))
        return signer.sign()
    }

}
