/*
 * Holds one IAM session identifier as a serializable user model.
 */
package com.valsaro.ras.sdk.models

import kotlinx.serialization.Serializable

/**
 * Decoding fails without iamSessionId, since it has no default.
 */
@Serializable
data class User(
    val iamSessionId:String
)
