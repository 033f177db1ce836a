package com.valsaro.ras.sdk.models.notification

import androidx.annotation.Keep

/**
 * @param push_type :	Authentication type
 * @param authentication_order :	Authentication order
 * @param push_requestor_id	:Requestor ID
 * @param deeplink_url : Any specific service redirect
 * @param body :	Identify the message body
 * @param title	:Identify the title
 * @param request_id :	Identify the request ID
 * @param skipVerifyRequestorId : Value for skip the verify requestor id
 * @param expiresIn :	Expiry of this request
 * @param location Please check : [Location] model class to know more about things
 */
@Keep
data class NotificationResponse(
    val push_type: String?,
    val authentication_order: List<String?>?,
    val push_requestor_id: String?,
    val deeplink_url: String?,
    val body: String?,
    val title: String?,
    val request_id: String?,
    val skipVerifyRequestorId: Boolean?,
    val expiresIn: String?,
    val location: Location?
)
