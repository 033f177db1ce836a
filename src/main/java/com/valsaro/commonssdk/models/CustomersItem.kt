/*
 * Parcelable customer record whose text fields default to null and whose role list defaults to
 * empty, so it can be built from any subset of fields.
 */
package com.valsaro.commonssdk.models

import android.os.Parcelable

import androidx.annotation.Keep

import kotlinx.parcelize.Parcelize

@Parcelize
@Keep
data class CustomersItem(
        val statusDate: String? = null,
        val firstName: String? = null,
        val businessUnit: String? = null,
        val customerToBARoles: List<String> = emptyList(),
        val customerNumber: String? = null,
        val userId: String? = null,
        val status: String? = null
) : Parcelable
