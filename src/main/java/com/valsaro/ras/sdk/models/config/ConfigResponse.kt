/*
 * Carries the feature configuration as a single string field.
 */
package com.valsaro.ras.sdk.models.config

data class ConfigResponse(
    val feature_config: String
)
