/*
 * Four required string properties; copy() changes one while keeping the rest.
 */
package com.valsaro.ras.sdk.models.profile

data class IamProfile(
    val email: String,
    val impi1: String,
    val impu1: String,
    val impu2: String
)
