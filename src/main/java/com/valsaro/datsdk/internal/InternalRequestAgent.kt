package com.valsaro.datsdk.internal

import androidx.annotation.Keep

/**
 * Requests the SDK makes on its own behalf after a sign-in: keeps the push service's record of
 * this device up to date.
 */
@Keep
interface InternalRequestAgent {

    /**
     * Sends this device's push details (FCM id, notification and biometric state) to the push
     * service when they changed since the last accepted update; [authorization] is the signed-in
     * user's token, [flow] the sign-in flow that triggered it.
     */
    fun checkPushValues(authorization: String, flow: String)
}
