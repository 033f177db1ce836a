/*
 * Serializable request that bundles device, app and user objects with string-to-string OAuth
 * parameters.
 */
package com.valsaro.ras.sdk.models

import kotlinx.serialization.Serializable

@Serializable
data class AuthCodeSSORequest(
	val device: Device,
	val app: App,
	val oauthParams: Map<String, String>,
	val user: User
)
