/*
 * Holds a user's identity fields, all nullable and defaulting to null, and can be written to a
 * Parcel.
 */
package com.valsaro.commonssdk.models

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
data class IamProfile(
    val impu1: String? = null,
    val impu2: String? = null,
    val userId: String? = null,
    val email: String? = null,
    val impi1: String? = null,
    val firstname: String? = null,
    val lastname: String? = null
) : Parcelable
