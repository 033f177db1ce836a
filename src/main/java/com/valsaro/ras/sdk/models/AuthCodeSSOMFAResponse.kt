/*
 * Serializable subtype of AuthCodeSsoResponse holding transaction, user and session identifiers
 * with a TTL, three nullable fields, and lists of auth methods and details.
 */
package com.valsaro.ras.sdk.models

import kotlinx.serialization.Serializable

@Serializable
data class AuthCodeSSOMFAResponse(
	val transId: String,
	val userId: String,
	val iamSessionId: String,
	val iamSessionIdTtl: Long,

	val webViewUrl: String?,
	val action: Long?,
	val reason: Long?,

	val authMethods: List<String>,
	val authDetails: List<AuthDetail>
) : AuthCodeSsoResponse()
