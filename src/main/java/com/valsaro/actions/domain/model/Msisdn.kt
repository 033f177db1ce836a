package com.valsaro.actions.domain.model

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.android.parcel.Parcelize
import x9.c_2

/**
 * Data object for a linked line. The c_2 annotations give the serialized key names;
 * permissionsGranted falls back to 0 when absent.
 */
@Keep
@Parcelize
data class Msisdn(
    @c_2("line_linked_timestamp") val lineLinkedTimestamp: String,
    val msisdn: String,
    @c_2("permissions_granted") val permissionsGranted: Int = 0,
    @c_2("subscriber_type") val subscriberType: String,
    @c_2("tmml_cust_type") val tmmlCustType: String,
) : Parcelable
