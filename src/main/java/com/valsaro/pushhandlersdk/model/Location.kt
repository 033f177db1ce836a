/*
 * Gson-mapped location record whose JSON keys differ from the property names, such as zipcode and
 * country_short.
 */
package com.valsaro.pushhandlersdk.model

import androidx.annotation.Keep
import com.valsaro.commonssdk.utils.JSONConvertible
import com.google.gson.annotations.SerializedName as JsonField

@Keep
data class Location(
    @JsonField("zipcode") val zipCode: String,
    @JsonField("country_short") val countryShort: String,
    @JsonField("city") val city: String,
    @JsonField("latitude") val latitude: Double,
    @JsonField("region") val region: String,
    @JsonField("country_long") val countryLong: String,
    @JsonField("longitude") val longitude: Double
                    ) : JSONConvertible {

    /**
     * Joins city, region and full country name with commas, for example Austin, Texas, United
     * States; coordinates, zip code and short country code are left out.
     */
    fun formattedAddress(): String = String.format(
        "%s, %s, %s",
        *arrayOf<Any>(city, region, countryLong)
                                                  )
}
