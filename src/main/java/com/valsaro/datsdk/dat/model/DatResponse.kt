/*
 * Wraps a DAT fetch result: a token on success or an exception, plus optional session actions.
 * Success means only that datToken is non-null. Every key accessor parses the token again through
 * JWT.createJWT.
 */
package com.valsaro.datsdk.dat.model

import androidx.annotation.Keep

import com.valsaro.commonssdk.Event
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.remreporting.SessionActionData

/**
 * DatResponse model class
 */
@Keep
data class DatResponse(
    val datToken: String? = null,
    @get:JvmName("getASDKException")
    val asdkException: ASDKException? = null,
    val sessionActions: List<SessionActionData>? = null,
) : Event() {

    fun isSuccess():Boolean{
        return datToken != null
    }

    fun getJwt(): JWT? {
        return datToken?.let {
            JWT.createJWT(it)
        }
    }

    fun getPublicKey(): String? {
        return getJwt()?.getPublicKey()
    }

    fun getStrippedPublicKey(): String? {
        return getJwt()?.getStripPublicKey()
    }
}
