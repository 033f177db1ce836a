package com.valsaro.popsigning

import android.util.Base64
import androidx.annotation.Keep
import com.valsaro.commonssdk.prefs.ASDKEncryptedSharedPreferences
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.atomic.AtomicReference

/*
* The RSA Key helper class that has ability to create and persist an RSA key pair for a device
*/
@Keep
object RsaKeyPairHelper {
    /**
     * @return Returns ASDKEncryptedSharedPreferences Instance
     * @see ASDKEncryptedSharedPreferences
     */
    val encryptedSharedPreferences: ASDKEncryptedSharedPreferences = ASDKEncryptedSharedPreferences(forceEncrypted = true)

    /**
     * RSA Key size, 2048 bits
     */
    private const val RSA_KEY_SIZE: Int = 2048

    /**
     * RSA Algorithm name
     */
    private const val RSA_ALGORITHM = "RSA"

    /**
     * Preference key of the RSA Public Key
     */
    private const val RSA_KEY_PAIR_PUBLIC_KEY = "RSA_PUBK"

    /**
     * Preference key of the RSA Private Key
     */
    private const val RSA_KEY_PAIR_PRIVATE_KEY = "RSA_PRK"

    /**
     * Cached public key
     */
    private val rsaPublicKey = AtomicReference<PublicKey?>(null)

    /**
     * Cached private key
     */
    private val rsaPrivateKey = AtomicReference<PrivateKey?>(null)

    /**
     * Object for synchronize.
     */
    private val lock = Any()

    @Throws(GeneralSecurityException::class)
    fun decodePubK(pubk: ByteArray): PublicKey {
        //  Restore public key
        val pukSpec = X509EncodedKeySpec(pubk)
        return KeyFactory.getInstance(RSA_ALGORITHM).generatePublic(pukSpec)
    }

    @Throws(GeneralSecurityException::class)
    private fun decodePrK(prk: ByteArray): PrivateKey {
        //  Restore private key
        val prkSpec = PKCS8EncodedKeySpec(prk)
        return KeyFactory.getInstance(RSA_ALGORITHM).generatePrivate(prkSpec)
    }

    /**
     * Create an RSA Key pair
     *
     * @return KeyPair
     * @throws GeneralSecurityException
     */
    @Throws(GeneralSecurityException::class)
    private fun generateAndStoreNewDeviceKeys(): KeyPair {
        // The cached keys are cleared first, so after a regeneration the other getter reloads from
        // preferences instead of returning a key from the previous pair.
        rsaPublicKey.set(null)
        rsaPrivateKey.set(null)

        val kpGenerator: KeyPairGenerator = KeyPairGenerator.getInstance(RSA_ALGORITHM)
        kpGenerator.initialize(RSA_KEY_SIZE)
        val keyPair: KeyPair = kpGenerator.genKeyPair()

        // The public key is written before the private key. If the second write fails, the stored
        // pair no longer matches.
        encryptedSharedPreferences.write(
            RSA_KEY_PAIR_PUBLIC_KEY,
            keyPair.public.encoded
        )
        encryptedSharedPreferences.write(
            RSA_KEY_PAIR_PRIVATE_KEY,
            keyPair.private.encoded
        )
        return keyPair
    }


    /**
     * @return the device private key, read from the encrypted preferences or newly generated
     */
    @JvmStatic
    val devicePrivateKey: PrivateKey
        get() {
            // Reading, generating and caching all happen under one lock, so concurrent first
            // callers do not each create and store a different key pair.
            synchronized(lock) {
                try {
                    rsaPrivateKey.get()?.let {
                        return it
                    } ?: run {
                        val rsaKeyAtPref = encryptedSharedPreferences.read(RSA_KEY_PAIR_PRIVATE_KEY)
                        val rsaPrivK = if (rsaKeyAtPref != null) {
                            decodePrK(rsaKeyAtPref)
                        } else {
                            // A missing private key triggers a new pair. That also replaces the
                            // stored public key, while a public key already cached stays in
                            // rsaPublicKey until it is reloaded.
                            generateAndStoreNewDeviceKeys().private
                        }
                        rsaPrivateKey.set(rsaPrivK)
                        return rsaPrivK
                    }
                } catch (e: Exception) {
                    // Any failure, such as undecodable stored bytes, discards the stored pair and
                    // creates a new one. The resulting key is not cached, so the next call reads
                    // it back from preferences.
                    return generateAndStoreNewDeviceKeys().private
                }
            }
        }

    /**
     * @return the device public key, read from the encrypted preferences or newly generated
     */
    val devicePublicKey: PublicKey
        get() {
            synchronized(lock) {
                try {
                    rsaPublicKey.get()?.let {
                        return it
                    } ?: run {
                        val rsaKeyAtPref = encryptedSharedPreferences.read(
                            RSA_KEY_PAIR_PUBLIC_KEY
                        )
                        // An empty stored public key is treated like a missing one here, while the
                        // private-key getter only checks for null.
                        val rsaPubK =
                            if (!(rsaKeyAtPref == null || rsaKeyAtPref.isEmpty())) {
                                decodePubK(rsaKeyAtPref)
                            } else {
                                generateAndStoreNewDeviceKeys().public
                            }
                        rsaPublicKey.set(rsaPubK)
                        return rsaPubK
                    }
                } catch (e: Exception) {
                    // As with the private key, a failure regenerates the whole pair. Any earlier
                    // signatures from the old private key will then no longer match the public
                    // key.
                    return generateAndStoreNewDeviceKeys().public
                }
            }
        }

    /**
     * Encode base64 string
     *
     * @return encoded base64 string for public key
     */
    val devicePublicKeyString: String
        get() {
            // The lock is re-entrant, so devicePublicKey can take it again inside this block.
            // NO_WRAP keeps the result to a single line with no line breaks.
            synchronized(lock) {
                return Base64.encodeToString(devicePublicKey.encoded, Base64.NO_WRAP)
            }
        }


    /**
     * Encode PEM string
     *
     * @return PEM encoded string for public key
     */
    val encodedRSAPublicKey: String?
        get() {
            return CryptoUtils.puKToPem(devicePublicKey)
        }
}
