/*
 * Builds a DAT network request whose device attributes are encrypted for the server. A
 * Diffie-Hellman secret is agreed between the stored device private key and the server's
 * configured public key. Its leading bytes become the AES key and the next 16 bytes the IV. The
 * device attributes JSON, with the allowed carriers and FCM token added, is AES-CBC encrypted and
 * Base64-encoded without line wraps. The device's encoded DH public key is sent alongside in
 * Device_PK.
 */
package com.valsaro.datsdk.dat.tasks

import android.util.Base64

import androidx.annotation.Keep

import com.valsaro.commonssdk.fcm.FCMTokenRepo
import com.valsaro.datsdk.dat.model.DatRequest
import com.valsaro.datsdk.dat.model.getDeviceAttributesJson
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import com.valsaro.popsigning.CryptoUtils
import com.valsaro.popsigning.DHKeyPairHelper

import core.AllowedCarriersHelper
import core.GetDatFromNetworkTask

import java.nio.charset.Charset
import java.security.Key
import java.security.PrivateKey
import java.security.PublicKey

import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

@Keep
internal class LandEDatRequest(
    private val task: GetDatFromNetworkTask,
    popSigningKey: String,
) : DatRequest(task.runTimeData) {

    /**
     * Property initializers run in declaration order during construction, so key agreement and
     * encryption happen when the object is built, and any failure throws from the constructor.
     */
    val Device_Attributes = getDeviceAttributes(popSigningKey)

    val Device_PK = DHKeyPairHelper.encodeDHPublicKey("NODE_JS_COMPATIBLE")

    /**
     * @param publicKey SERVER's public key in [DHPublicKey] form
     * @param privateKey DEVICE's private key in [DHPrivateKey] form
     *
     * @return The device and the server's jointly generated secret
     */
    private fun generateCommonSecret(
        publicKey: PublicKey,
        privateKey: PrivateKey,
    ): ByteArray {
        val ka = KeyAgreement.getInstance("DH")
        ka.init(privateKey)
        // The last-phase flag is true because two-party DH needs only one phase, after which
        // generateSecret returns the raw shared secret bytes.
        ka.doPhase(publicKey, true)
        return ka.generateSecret()
    }

    private fun getDeviceAttributes(popSigningKey: String): String =
        Base64.encodeToString(getUnEnrichedDatDeviceAttributes(popSigningKey), Base64.NO_WRAP)

    private fun getUnEnrichedDatDeviceAttributes(popSigningKey: String): ByteArray {
        // Throws NullPointerException if the server config holds no public key.
        val serverKeyDH = task.runTimeData.serverConfig.serverPublicKey!!

        val sharedPublic = DHKeyPairHelper.decodeDHPublicKey(serverKeyDH, "NODE_JS_COMPATIBLE")

        val deviceKeys = DHKeyPairHelper.getKeyPairFromEncryptedSP()

        val deviceAndServersJointlyGeneratedSecret = generateCommonSecret(sharedPublic, deviceKeys.private)

        // The IV is taken from the bytes right after the key, so the secret must hold at least the
        // key length plus 16 bytes, or copyOfRange below throws.
        val keyBitSizeInBits = DHKeyPairHelper.keyBitSizeByAlgo("AES-256-CBC")

        /* shorten the jointly generated secret to keyBitSizeInBits size */
        val aesKey = CryptoUtils.shortenByteArray(deviceAndServersJointlyGeneratedSecret, keyBitSizeInBits)

        /* moving 16 bytes of the jointly generated secret and make this the AES's IV */
        val aesIv = deviceAndServersJointlyGeneratedSecret.copyOfRange(aesKey.size, aesKey.size + 16)

        val iam = AllowedCarriersHelper(task.runTimeData.carrierConfig.allowedCarriers).carriers()

        val deviceAttributes = getDeviceAttributesJson(popSigningKey, iam)

        deviceAttributes.put("FCM_ID", FCMTokenRepo.getFCMTokenForEnv(task.runTimeData.env))

        AsdkLog.d("deviceAttributes -> $deviceAttributes")

        val bytes = deviceAttributes.toString().toByteArray(Charset.forName("UTF-8"))

        // PKCS7 padding fills the plaintext out to whole 16-byte blocks; for example, 40 bytes of
        // JSON become 48 bytes of ciphertext.
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")

        val aesKeySpec: Key = SecretKeySpec(aesKey, "AES")
        val ivSpec = IvParameterSpec(aesIv)

        // encrypt
        cipher.init(Cipher.ENCRYPT_MODE, aesKeySpec, ivSpec)
        val cipherBytes = cipher.doFinal(bytes)

        return cipherBytes
    }
}
