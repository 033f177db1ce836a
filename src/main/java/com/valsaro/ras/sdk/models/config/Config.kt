/*
 * Holds config claims; feature_config is mutable and defaults to "Not set".
 */
package com.valsaro.ras.sdk.models.config

data class Config (
    val aud: String,
    val exp: Int,
    val featureconfig: Featureconfig,
    val iat: Int,
    val iss: String,
    var feature_config:String = "Not set"
)
