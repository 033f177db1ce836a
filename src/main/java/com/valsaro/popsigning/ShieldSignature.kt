/*
 * Computes message digests of UTF-8 text and returns them either as zero-padded hex or as unpadded
 * URL-safe Base64.
 */
package com.valsaro.popsigning

import android.util.Base64
import androidx.annotation.Keep
import java.math.BigInteger
import java.nio.charset.Charset
import java.security.MessageDigest

object ShieldSignature {
    const val UTF_8: String = "UTF-8"

    @Keep
    @JvmStatic
    @Throws(Exception::class)
    fun getHash(algorithm: HashAlgorithm, data: String): String {
        // Each hex digit holds four bits, so SHA-256 gives 256/4 = 64 digits. The %064x format
        // restores leading zeros that BigInteger drops.
        val size: Int = algorithm.digestSize / 4
        return String.format(
            "%0" + size + "x", BigInteger(
                1, MessageDigest
                    .getInstance(algorithm.algorithmName)
                    .digest(data.toByteArray(Charset.forName(UTF_8)))
            )
        )
    }

    @Keep
    @JvmStatic
    @Throws(Exception::class)
    fun getHashWithBase64(algorithm: HashAlgorithm, data: String): String {
        val digest = MessageDigest.getInstance(algorithm.algorithmName).digest(data.toByteArray(Charset.forName(UTF_8)))
        // URL_SAFE uses '-' and '_' in place of '+' and '/'.
        val signature = Base64.encode(digest, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        // NO_WRAP and NO_PADDING leave out the newline and '=' padding. For SHA-256 the 32-byte
        // digest encodes to 43 characters.
        return String(signature, Charset.forName(UTF_8))
    }

    @Keep
    enum class HashAlgorithm constructor(val algorithmName: String, val digestSize: Int) {
        /**
         * digestSize is the digest length in bits.
         */
        SHA1("SHA-1", 160), SHA256("SHA-256", 256), SHA384("SHA-384", 384), SHA512("SHA-512", 512);
    }
}
