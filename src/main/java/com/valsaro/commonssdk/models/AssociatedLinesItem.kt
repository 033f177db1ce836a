/*
 * Parcelable record of an optional bill cycle period and link types, empty by default.
 */
package com.valsaro.commonssdk.models

import android.os.Parcelable

import androidx.annotation.Keep

import kotlinx.parcelize.Parcelize

@Parcelize
@Keep
data class AssociatedLinesItem(
        val billCyclePeriod: String? = null,
        val linkTypes: List<String> = emptyList()
) : Parcelable
