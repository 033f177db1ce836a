/*
 * Holds one required status string, which copy() can replace without mutation.
 */
package com.valsaro.ras.sdk.models.authtoken

data class Dat(
    val status: String
)
