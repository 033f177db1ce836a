package com.valsaro.actions.domain.model

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.android.parcel.Parcelize
import com.google.gson.annotations.SerializedName

/**
 * Data object for a linked line. The SerializedName annotations give the serialized key names;
 * permissionsGranted falls back to 0 when absent.
 */
@Keep
@Parcelize
data class Msisdn(
    @SerializedName("line_linked_timestamp") val lineLinkedTimestamp: String,
    val msisdn: String,
    @SerializedName("permissions_granted") val permissionsGranted: Int = 0,
    @SerializedName("subscriber_type") val subscriberType: String,
    @SerializedName("tmml_cust_type") val tmmlCustType: String,
) : Parcelable
