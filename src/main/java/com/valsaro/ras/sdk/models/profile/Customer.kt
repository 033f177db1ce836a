/*
 * Six nullable customer properties; any may be null, including both role lists.
 */
package com.valsaro.ras.sdk.models.profile

data class Customer(
    val businessUnit: String?,
    val customerNumber: String?,
    val customerToBARoles: List<String>?,
    val status: String?,
    val userId: String?,
    val userRoles: List<String>?
)
