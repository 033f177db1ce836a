/*
 * Holds one billing account's details with its nested contracts and customers. Every property
 * defaults to null or an empty list, so an instance can be built from any subset of fields.
 */
package com.valsaro.commonssdk.models

import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize
import android.os.Parcelable

/**
 * Parcelize generates the parcel writing and reading code from these constructor properties.
 */
@Keep
@Parcelize
data class ExtendedLinesItem(
    val billingAccountCode: String? = null,
    val statusDate: String? = null,
    val billingAccountType: String? = null,
    val contracts: List<ContractsItem> = emptyList(),
    val contractsPagingFromIndex: Int? = null,
    val contractsPagingToIndex: Int? = null,
    val billCyclePeriod: Int? = null,
    val totalContractsPerQuery: Int? = null,
    val businessLine: String? = null,
    val paymentOption: String? = null,
    val customers: List<CustomersItem> = emptyList(),
    val numberOfContractsOnBA: Int? = null,
    val status: String? = null
): Parcelable
