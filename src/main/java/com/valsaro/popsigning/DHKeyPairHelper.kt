/*
 * Keeps a device Diffie-Hellman key pair in encrypted shared preferences and converts DH public
 * keys to and from three text encodings. Reading the stored pair falls back to generating and
 * storing a fresh one when an entry is absent or fails to decode. Encoding the device public key
 * caches the result with its encoding in an atomic reference, which generating and clearing reset.
 * The public methods that touch storage or the cache are synchronized on the object. Peer keys in
 * the hex-based encodings are rebuilt against the group 14 prime and generator held in
 * CryptoUtils.
 */
package com.valsaro.popsigning

import android.util.Base64
import androidx.annotation.Keep
import com.valsaro.commonssdk.prefs.ASDKEncryptedSharedPreferences
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import java.util.concurrent.atomic.AtomicReference
import javax.crypto.interfaces.DHPublicKey
import javax.crypto.spec.DHPublicKeySpec

@Keep
object DHKeyPairHelper {

    const val KEY_ENCODING_NODE_JS_COMPATIBLE = "NODE_JS_COMPATIBLE"
    const val KEY_ENCODING_HEX = "HEX"
    const val KEY_ENCODING_BASE64 = "BASE64"
    /**
     * Default encoding, the same value as the Node.js-compatible constant.
     */
    const val DAT_KEY_ENCODING = KEY_ENCODING_NODE_JS_COMPATIBLE

    const val ALGORITHM_AES_128_CBC = "aes-128-cbc"
    const val ALGORITHM_AES_192_CBC = "aes-192-cbc"
    const val ALGORITHM_AES_256_CBC = "aes-256-cbc"

    private const val BAD_DH_KEYPAIR = "Bad generation of DiffieHellman keypair"
    private const val BAD_KEY_DECODED = "Bad key decoded"
    private const val STORAGE_PUBLIC_KEY = "PUBK"
    private const val STORAGE_PRIVATE_KEY = "PRK"
    private const val DH_KEY_PAIR_PUBLIC_KEY = "DH_PUBK"
    private const val DH_KEY_PAIR_PRIVATE_KEY = "DH_PRK"

    // Caches the last encoded public key together with the encoding it was produced with
    private val savedPublicKey = AtomicReference<Pair<String, String>>()

    /**
     * Both hex-based encodings rebuild Y as a BigInteger and pair it with the group 14 prime and
     * generator. BASE64 is delegated to CryptoUtils. An unknown encoding throws
     * UnsupportedOperationException, which the catch blocks do not convert, so it reaches the
     * caller unchanged.
     */
    @Throws(ASDKException::class)
    fun decodeDHPublicKey(keyString: String, keyEncoding: String): DHPublicKey {
        try {
            when (keyEncoding) {
                KEY_ENCODING_NODE_JS_COMPATIBLE -> {
                    val dhKeyFactory = KeyFactory.getInstance("DH")
                    // The bytes go through hex and are parsed in radix 16, so they are read as an
                    // unsigned magnitude. For example, a leading byte 0xFF still gives a positive
                    // Y.
                    val yValue = BigInteger(CryptoUtils.bytesToHexString(Base64.decode(keyString, Base64.NO_WRAP)),16)
                    val dhKeySpec = DHPublicKeySpec(yValue, CryptoUtils.MODP_GROUP14_P, CryptoUtils.MODP_GROUP14_G)
                    return dhKeyFactory.generatePublic(dhKeySpec) as DHPublicKey
                }
                KEY_ENCODING_HEX -> {
                    val dhKeyFactory = KeyFactory.getInstance("DH")
                    val yValue = BigInteger(keyString, 16)
                    val dhKeySpec = DHPublicKeySpec(yValue, CryptoUtils.MODP_GROUP14_P, CryptoUtils.MODP_GROUP14_G)
                    return dhKeyFactory.generatePublic(dhKeySpec) as DHPublicKey
                }
                KEY_ENCODING_BASE64 -> return CryptoUtils.decodeServerPuk(keyString)
                else -> throw UnsupportedOperationException("Invalid Key Encoding:$keyEncoding, should be NODE_JS_COMPATIBLE|HEX|BASE64")
            }
        } catch (e: NoSuchAlgorithmException) {
            AsdkLog.e("decodeDHPublicKey exception : %s", e.message)
            throw ExceptionHandler.getInstance().getSystemException(ExceptionCode.UN_SUPPORTED_OPERATION, e.message)
        } catch (e: InvalidKeySpecException) {
            AsdkLog.e("decodeDHPublicKey exception : %s", e.message)
            throw ExceptionHandler.getInstance().getSystemException(ExceptionCode.INVALID_ARGUMENTS, e.message)
        }
    }

    @Synchronized
    @Throws(ASDKException::class)
    fun generateNewDeviceKeys(): KeyPair {
        // Always replaces the stored pair and resets the cached encoding, even when a valid pair
        // exists.
        return generateAndStoreNewDeviceKeys(RsaKeyPairHelper.encryptedSharedPreferences)
    }

    @Synchronized
    @Throws(ASDKException::class)
    fun getKeyPairFromEncryptedSP(): KeyPair {
        val encryptedSP = RsaKeyPairHelper.encryptedSharedPreferences
        val prKBytes = encryptedSP.read(DH_KEY_PAIR_PRIVATE_KEY)
        val pubKBytes = encryptedSP.read(DH_KEY_PAIR_PUBLIC_KEY)

        // A missing entry makes the !! throw NullPointerException, and the generic catch handles
        // it. So absent entries, and any decode failure, lead to a new pair being generated and
        // stored over the old one.
        return try {
            getKeyPair(prKBytes!!, pubKBytes!!)
        } catch (e: Exception) {
            generateAndStoreNewDeviceKeys(encryptedSP)
        }
    }

    @Throws(ASDKException::class)
    fun keyBitSizeByAlgo(algo: String): Int {
        // Matching ignores case, so "AES-256-CBC" returns 256. Any other string throws.
        if (algo.equals(ALGORITHM_AES_256_CBC, ignoreCase = true)) {
            return 256
        } else if (algo.equals(ALGORITHM_AES_192_CBC, ignoreCase = true)) {
            return 192
        } else if (algo.equals(ALGORITHM_AES_128_CBC, ignoreCase = true)) {
            return 128
        }
        throw ExceptionHandler.getInstance().getSystemException(ExceptionCode.UN_SUPPORTED_OPERATION,
            "Algorithm $algo not supported")
    }

    @Synchronized
    @Throws(ASDKException::class)
    fun encodeDHPublicKey(keyEncoding: String): String {
        // The cache is reused only when the requested encoding matches the cached one. Asking for
        // a different encoding recomputes the value and overwrites the cache.
        val saved = savedPublicKey.get()
        if (saved != null && saved.second == keyEncoding) {
            return saved.first
        }
        // This call may generate a new pair, and generation clears the cache before the new value
        // is stored below.
        val kp = getKeyPairFromEncryptedSP()
        try {
            val dhPublicKey = kp.public as DHPublicKey
            val encoding = encodeDHPublicKey(dhPublicKey, keyEncoding)
            savedPublicKey.set(Pair(encoding, keyEncoding))
            return encoding
        } catch (e: ClassCastException) {
            throw ExceptionHandler.getInstance().getSystemException(ExceptionCode.UN_SUPPORTED_OPERATION,
                "Public Key is not of type Diffie-Hellman")
        }
    }

    @Synchronized
    @Throws(ASDKException::class)
    fun clearDHKeyPair() {
        savedPublicKey.set(null)
        // After removal, the next read of the pair finds no entries and generates a new pair.
        RsaKeyPairHelper.encryptedSharedPreferences.remove(DH_KEY_PAIR_PUBLIC_KEY, DH_KEY_PAIR_PRIVATE_KEY)
    }

    @Throws(ASDKException::class)
    private fun encodeDHPublicKey(dhPublicKey: DHPublicKey, keyEncoding: String): String {
        return when (keyEncoding) {
            KEY_ENCODING_NODE_JS_COMPATIBLE -> {
                // Decoding the padded hex yields the unsigned big-endian bytes of Y with no sign
                // byte, which matches how the Node.js-compatible branch of the decoder parses
                // them.
                Base64.encodeToString(CryptoUtils.hexStringToByteArray(yHexValue(dhPublicKey)), Base64.NO_WRAP)
            }
            KEY_ENCODING_HEX -> {
                yHexValue(dhPublicKey)
            }
            KEY_ENCODING_BASE64 -> {
                // toByteArray is two's complement, so a zero sign byte is prepended when the top
                // bit of Y is set. This output can therefore be one byte longer than the
                // Node.js-compatible form.
                Base64.encodeToString(dhPublicKey.y.toByteArray(), Base64.NO_WRAP)
            }
            else -> {
                throw ExceptionHandler.getInstance().getSystemException(ExceptionCode.UN_SUPPORTED_OPERATION, "Invalid Key Encoding:$keyEncoding, " +
                        "should be $KEY_ENCODING_NODE_JS_COMPATIBLE|$KEY_ENCODING_HEX|$KEY_ENCODING_BASE64")
            }
        }
    }

    /**
     * toString(16) drops leading zeros. An odd-length result gets one "0" prepended so it splits
     * into whole bytes. For example, Y = 0xABC gives "abc", which becomes "0abc", which becomes
     * the bytes 0x0A 0xBC.
     */
    private fun yHexValue(dhPublicKey: DHPublicKey): String {
       var yHex = dhPublicKey.y.toString(16)
        if (yHex.length % 2 != 0) {
            AsdkLog.d("got public key with the first byte < 16")
            yHex = "0$yHex"
        }
        return yHex
    }

    @Throws(ASDKException::class)
    private fun generateAndStoreNewDeviceKeys(encryptedSP: ASDKEncryptedSharedPreferences): KeyPair {
        try {
            // The cache is reset first, so an encoding of the previous pair is never returned for
            // the new one. This also holds when generation then fails.
            savedPublicKey.set(null)
            val kp = CryptoUtils.generateDiffieHellmanModPKeypair()
            // Stores the keys' encoded forms. getKeyPair later decodes exactly these bytes.
            encryptedSP.write(DH_KEY_PAIR_PUBLIC_KEY, kp.public.encoded)
            encryptedSP.write(DH_KEY_PAIR_PRIVATE_KEY, kp.private.encoded)
            return kp
        } catch (e: NoSuchAlgorithmException) {
            throw ExceptionHandler.getInstance().getSystemException(e, BAD_DH_KEYPAIR)
        } catch (e: InvalidAlgorithmParameterException) {
            throw ExceptionHandler.getInstance().getSystemException(e, BAD_DH_KEYPAIR)
        }
    }

    @Throws(ASDKException::class)
    private fun getKeyPair(prKBytes: ByteArray, pubKBytes: ByteArray): KeyPair {
        return try {
            // Decoding failures are rethrown as ASDK exceptions. The only caller,
            // getKeyPairFromEncryptedSP, catches every exception and regenerates the pair.
            val privateKey = CryptoUtils.decodePrK(prKBytes)
            val publicKey = CryptoUtils.decodePubK(pubKBytes)
            KeyPair(publicKey, privateKey)
        } catch (e: NoSuchAlgorithmException) {
            throw ExceptionHandler.getInstance().getSystemException(e, BAD_KEY_DECODED)
        } catch (e: InvalidKeySpecException) {
            throw ExceptionHandler.getInstance().getSystemException(e, BAD_KEY_DECODED)
        }
    }
}
