package com.valsaro.ras.sdk.models

import kotlinx.serialization.Serializable

/**
 * Contains Authentication details.
 */
@Serializable
public data class AuthDetail(val sms: SMS)
