/*
 * Describes a place by country, region, city, coordinates and postal code.
 */
package com.valsaro.commonssdk.models

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.android.parcel.Parcelize

@Keep
@Parcelize
data class Location (

	val country_short : String,
	val country_long : String,
	val region : String,
	val city : String,
	val latitude : Double,
	val longitude : Double,
	val zipcode : String
): Parcelable
