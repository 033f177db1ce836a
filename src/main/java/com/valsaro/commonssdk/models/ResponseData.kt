/*
 * Holds an optional authorization code, key info list, session number and user id.
 */
package com.valsaro.commonssdk.models

import androidx.annotation.Keep

@Keep
data class ResponseData (
	 val authorizationCode: String?,
	 val keyInfo: List<KeyInfo>?,
	 val sessionNumber: String?,
	 val userId: String?
)
