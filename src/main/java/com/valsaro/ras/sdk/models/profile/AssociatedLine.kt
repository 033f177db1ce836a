/*
 * Immutable holder of non-null text, counts and a string list; equality compares every property.
 */
package com.valsaro.ras.sdk.models.profile

data class AssociatedLine(
    val billCyclePeriod: String,
    val customersPagingFromIndex: Int,
    val customersPagingToIndex: Int,
    val linkTypes: List<String>,
    val numberOfCustomersOnContract: Int,
    val totalCustomersPerQuery: Int
)
