package com.valsaro.datsdk.networkauthentication.model

import kotlinx.serialization.Serializable

/**
 * This Enum class lists the types of an access token
 */
@Serializable
enum class TokenType { Bearer }
