package com.valsaro.commonssdk.utils

import android.util.Base64

import androidx.annotation.Keep

import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec

import javax.crypto.Cipher

/**
 * RSA encryption with the server public key carried in the DAT (JWT.getStripPublicKey): the key
 * is prepared by stripping its PEM armour, then texts such as passwords are encrypted with it.
 */
@Keep
object RSAEncryption {

    private const val TRANSFORMATION = "RSA/ECB/PKCS1Padding"

    /**
     * Removes the PEM header and footer lines and all whitespace, leaving the Base64 body of the
     * key.
     */
    @JvmStatic
    fun prepareKeyForCrypto(key: String): String {
        return key
            .replace(Regex("-----(BEGIN|END)[A-Z ]*-----"), "")
            .replace(Regex("\\s"), "")
    }

    /**
     * Encrypts the UTF-8 bytes of the text with the given (stripped or PEM) X.509 public key and
     * returns the cipher text as Base64 without line breaks.
     */
    @JvmStatic
    fun encryptString(text: String, publicKey: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, toPublicKey(publicKey))
        val encrypted = cipher.doFinal(text.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }

    private fun toPublicKey(key: String): PublicKey {
        val der = Base64.decode(prepareKeyForCrypto(key), Base64.DEFAULT)
        return KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der))
    }
}
