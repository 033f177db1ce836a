/*
 * Groups account properties with non-null Contract and Customer lists; every field is required,
 * and billCyclePeriod is an Int here, unlike the String in AssociatedLine.
 */
package com.valsaro.ras.sdk.models.profile

data class ExtendedLine(
    val billCyclePeriod: Int,
    val billingAccountCode: String,
    val billingAccountType: String,
    val businessLine: String,
    val contracts: List<Contract>,
    val contractsPagingFromIndex: Int,
    val contractsPagingToIndex: Int,
    val customers: List<Customer>,
    val numberOfContractsOnBA: Int,
    val paymentOption: String,
    val status: String,
    val totalContractsPerQuery: Int
)
