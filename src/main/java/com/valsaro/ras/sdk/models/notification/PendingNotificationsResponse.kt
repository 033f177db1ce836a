package com.valsaro.ras.sdk.models.notification

import androidx.annotation.Keep

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.valsaro.commonssdk.jwt.JwtUtils
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.ras.sdk.RasResult
import com.valsaro.ras.sdk.models.JwtHeader
import com.valsaro.ras.sdk.models.SessionJwt
import com.valsaro.ras.sdk.models.SessionJwtPayload

/**
 * Response model for pending push notifications
 */
@Keep
sealed class PendingNotificationsResponse : RasResult() {
    /**
     * Success response
     * @param status :	Response status
     * @param pendingPushNotifications :	List of pending messages array
     * @param sessionJWTString	:	Session JWT
     */
    @Keep
    data class Success(
        val status: Int,
        val pendingPushNotifications: List<NotificationResponse> = emptyList(),
        @SerializedName("sessionJWT")
        val sessionJWTString: String
    ): PendingNotificationsResponse() {

        /**
         * Parses [sessionJWTString] into its header, payload and signature
         */
        val sessionJWT: SessionJwt
            get() {
                // The getter runs on every read, so each access re-splits and re-parses the token
                // with a new Gson; callers that read it often should keep the result.
                val gson = Gson()
                val split = JwtUtils.splitJwtSegments(sessionJWTString)
                val header: JwtHeader = gson.fromJson(split.first, JwtHeader::class.java)
                // The first and second segments are passed straight to Gson as JSON text, so
                // splitJwtSegments must hand back decoded JSON; a malformed token makes this throw
                // from the property read.
                val payload: SessionJwtPayload = gson.fromJson(split.second, SessionJwtPayload::class.java)
                // The signature is kept as received and is not verified here.
                val signature = split.third
                return SessionJwt(header, payload, signature)
            }
    }

    /**
     * Failure response
     * @param remoteMessage Message description from the server for failure
     */
    @Keep
    data class Failure(
        val remoteMessage: String? = null,
        val asdkException: ASDKException? = null
    ) : PendingNotificationsResponse()
}
