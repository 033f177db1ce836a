package com.valsaro.datsdk.networkauthentication.model

import androidx.annotation.Keep
import com.valsaro.commonssdk.Event
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.remreporting.SessionActionData

/**
 * This data class will be response for a network authentication request
 *
 * @param networkAuthToken the token returned on success
 * @param asdkException the [ASDKException] thrown for failure
 * @param sessionActions the recorded session actions
 */
@Keep
data class NetworkAuthResponse constructor(
    val networkAuthToken: NetworkAuthToken? = null,
    val asdkException: ASDKException? = null,
    val sessionActions: List<SessionActionData>? = null
    ) : Event() {
    /**
     * Success depends only on a token being present, so a response holding both a token and an
     * exception still counts as success.
     */
    val isSuccess: Boolean
        get() = networkAuthToken != null
}
