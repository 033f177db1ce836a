/*
 * Models the claims of a DAT token and reads them for callers. createJWT decodes the payload
 * segment with URL-safe Base64, maps it onto this class with Gson and keeps the raw token.
 * createJWTWithHeader also decodes the header. Accessors prefer device values over network or root
 * ones, and the TTL methods compare exp against NetworkTime.
 */
package com.valsaro.datsdk.dat.model

import android.util.Base64

import androidx.annotation.Keep

import com.valsaro.commonssdk.ntp.NetworkTime
import com.valsaro.commonssdk.utils.JsonUtils
import com.valsaro.commonssdk.utils.RSAEncryption
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException

/**
 * JWT class
 */

@Keep
class JWT(
    val iss: String?,
    val aud: String?,
    val cnf: String?,
    private val datEnrichmentType: String?,
    val network: Network?,
    val device: Device?,
    val edts: String?,
    val ehts: String?,
    val exp: Long,
    val iat: Long,
    val security: Security?,
) {
    /**
     * Set only by createJWT. A JWT from createJWTWithHeader leaves it unset, and reading it then
     * throws.
     */
    lateinit var tokenStr: String

    companion object {
        const val ONE_HOUR: Long = 60L * 60 * 1000
        private const val EDAT_TYPE: String = "networkIp"
        private const val AKA_DAT_TYPE: String = "EAP-AKA"

        /**
         * Only the second dot-separated segment is read. A string without a dot fails at parts[1]
         * with an index error.
         */
        @Keep
        fun createJWT(dat: String): JWT {
            val parts = dat.split(".")
            val jwtBody = String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))

            return JsonUtils.gson.fromJson(jwtBody, JWT::class.java).apply {
                tokenStr = dat
            }
        }

        /**
         * Decodes segment 0 into Header and segment 1 into JWT with the same Base64 flags as
         * createJWT.
         */
        fun createJWTWithHeader(dat: String): JWTWithHeader {
            val parts = dat.split(".")
            val jwtHeader = String(Base64.decode(parts[0], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))
            val jwtBody = String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))
            val headerObj = JsonUtils.gson.fromJson(jwtHeader, Header::class.java)
            val bodyObj = JsonUtils.gson.fromJson(jwtBody, JWT::class.java)
            return JWTWithHeader(bodyObj, headerObj)
        }
    }

    /**
     * The ordinal follows DATType's declaration order, so reordering its constants changes this
     * number.
     */
    fun getDatTypeInt(): Int {
        return getDatType().ordinal
    }

    fun getDatTypeString(): String {
        return getDatType().name
    }

    /**
     * Any other value, null included, falls back to LDat.
     */
    fun getDatType(): DATType {
        return when (datEnrichmentType) {
            EDAT_TYPE -> DATType.EDat
            AKA_DAT_TYPE -> DATType.AKADat
            else -> DATType.LDat
        }
    }

    /**
     * returns dat ttl
     *
     * @return dat expire time - system current time in millis
     */
    @Throws(CustomException.TimeNotAvailableException::class)
    fun getDatTTL(): Long {
        // Scales exp from seconds to millis, as in getDatTTLInHMS.
        return (exp * 1000) - NetworkTime.getInstance().getSystemOrCachedTime()
    }

    /**
     * returns dat ttl in hh:mm:ss
     *
     * @return hh:mm:ss in String format
     */
    @Throws(CustomException.TimeNotAvailableException::class)
    fun getDatTTLInHMS(): String {
        // Holds remaining seconds despite its name. For example, exp 10000 s and a time of
        // 6,275,000 ms give 3725, shown as 1:02:05.
        val totalTimeInMins = ((exp * 1000) - NetworkTime.getInstance().getSystemOrCachedTime()) / 1000
        val hours: Int = (totalTimeInMins / 3600).toInt()
        val mins: Int = ((totalTimeInMins % 3600) / 60).toInt()
        val secs: Int = (totalTimeInMins % 60).toInt()

        // Hours are not capped, so 90000 seconds prints as 25:00:00.
        return String.format("%d:%02d:%02d", hours, mins, secs)
    }

    /**
     * returns the imei based on device or network
     *
     * @return if device exists and imeiexists then device imei else network
     */
    fun getImei(): String? {
        // An empty imei counts as absent at both levels, so two empty values give null.
        return if (device == null || device.imei.isNullOrEmpty()) {
            if (network == null || network.imei.isNullOrEmpty()) {
                null
            } else {
                network.imei
            }
        } else {
            device.imei
        }
    }

    /**
     * returns the msisdn based on device or network
     *
     * @return if device exists and msisdn exists then device msisdn else network
     */
    fun getMsisdn(): String? {
        // Only null triggers the network fallback here, so an empty device msisdn is returned as
        // is.
        return if (device?.msisdn != null) {
            device.msisdn
        } else {
            network?.msisdn
        }
    }

    fun getCNF(): String? {
        // The device cnf wins when non-empty. Otherwise the root cnf is used, which getRootCnf
        // returns unconditionally.
        return if (device?.cnf.isNullOrEmpty()) cnf else device?.cnf
    }

    fun getRootCnf(): String? {
        return cnf
    }

    @Throws(CustomException.TimeNotAvailableException::class)
    fun hasExpired():Boolean{
        return NetworkTime.getInstance().getSystemOrCachedTime() >= exp
    }

    fun getPublicKey(): String? {
        return security?.serverPublicKey
    }

    fun getStripPublicKey(): String? {
        // Returns null when security or its serverPublicKey is absent. Otherwise the key is passed
        // to RSAEncryption.prepareKeyForCrypto.
        return getPublicKey()?.let { RSAEncryption.prepareKeyForCrypto(it) }
    }
}
