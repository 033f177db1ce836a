/*
 * Parcelable carrying a status code and an optional JSON array of sprint URLs; the array crosses a
 * Parcel as its JSON string and is parsed back on read.
 */
package com.valsaro.commonssdk.models

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.TypeParceler

import org.json.JSONArray

@Parcelize
@TypeParceler<JSONArray?, JSONArrayParceler>
@Keep
data class SprintUserCallBackData (
    val statusCode: Int = 0,
    val sprintUrls: JSONArray?
) : Parcelable

/**
 * Carries sprintUrls through a Parcel as its JSON text.
 */
object JSONArrayParceler : Parceler<JSONArray?> {
    /**
     * A null string yields a null array, so a null sprintUrls survives the round trip.
     */
    override fun create(parcel: Parcel): JSONArray? = parcel.readString()?.let { JSONArray(it) }

    override fun JSONArray?.write(parcel: Parcel, flags: Int) {
        parcel.writeString(this?.toString())
    }
}
