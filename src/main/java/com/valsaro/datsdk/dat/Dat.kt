package com.valsaro.datsdk.dat

import androidx.annotation.Keep
import com.valsaro.datsdk.dat.model.JWT
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.remreporting.SessionActionData

/**
 * What a [DatAgent] hands back for a DAT request: the token on success, otherwise the exception
 * that ended the request; the session actions recorded on the way go with either.
 */
@Keep
class Dat(
    val datToken: String? = null,
    @get:JvmName("getASDKException")
    val asdkException: ASDKException? = null,
    val sessionActions: List<SessionActionData>? = null,
) {
    /** Success means a token is present. */
    val isSuccess: Boolean
        get() = datToken != null

    /** The token's public key without its PEM armour, or null when there is no token. */
    val strippedPublicKey: String?
        get() = datToken?.let { JWT.createJWT(it).getStripPublicKey() }

    fun getAsdkException(): ASDKException? = asdkException
}
