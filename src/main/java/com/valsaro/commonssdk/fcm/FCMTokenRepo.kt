package com.valsaro.commonssdk.fcm

import androidx.annotation.Keep
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import java.util.concurrent.TimeUnit

/**
 * The device's Firebase Cloud Messaging registration token, which the SDK sends to its servers
 * (DAT requests, push registration) so they can reach this device.
 */
@Keep
object FCMTokenRepo {

    private const val TIMEOUT_SECONDS = 10L

    /**
     * The FCM token for [environment]'s requests (all environments share the app's Firebase
     * registration), or null when Firebase is not set up or gives no token in time. Blocks: not
     * for the main thread.
     */
    @JvmStatic
    fun getFCMTokenForEnv(environment: String?): String? {
        return try {
            Tasks.await(FirebaseMessaging.getInstance().token, TIMEOUT_SECONDS, TimeUnit.SECONDS)
        } catch (e: Exception) {
            AsdkLog.d("No FCM token for $environment: ${e.message}")
            null
        }
    }
}
