/*
 * Holds a DAT string, its type and its expiry, and tests the expiry against network time.
 */
package com.valsaro.datsdk.dat.model

import androidx.annotation.Keep
import com.valsaro.commonssdk.ntp.NetworkTime
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException

@Keep
data class SimpleDAT(
    val datStr: String,
    val datType: DATType,
    val exp: Long
) {
    // exp is in seconds, the current time in milliseconds
    @Throws(CustomException.TimeNotAvailableException::class)
    fun isNotExpiredUntil(nextCallInMs: Long = 60 * 60 * 1000L) =
        NetworkTime.getInstance().getSystemOrCachedTime() + nextCallInMs < exp * 1000
}
