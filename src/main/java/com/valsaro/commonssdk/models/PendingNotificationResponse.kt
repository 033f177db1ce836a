/*
 * Holds a pending push notification's type, text, deep link, request details and optional
 * location.
 */
package com.valsaro.commonssdk.models

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.android.parcel.Parcelize

/**
 * All properties are nullable, and expiresIn is kept as text rather than a number.
 */
@Keep
@Parcelize
data class PendingNotificationResponse (
		val push_type: String?,
		val authentication_order: Array<String>?,
		val push_requestor_id: String?,
		val deeplink_url: String?,
		val body: String?,
		val title: String?,
		val request_id: String?,
		val skipVerifyRequestorId : Boolean?,
		val expiresIn : String?,
		val location: Location?
) : Parcelable
