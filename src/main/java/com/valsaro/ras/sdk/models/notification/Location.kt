package com.valsaro.ras.sdk.models.notification

import androidx.annotation.Keep

/**
 * @param zipcode :	Postal code
 */
@Keep
data class Location(
    val country_short: String,
    val country_long: String,
    val region: String,
    val city: String,
    val latitude: Double,
    val longitude: Double,
    val zipcode: String
)
