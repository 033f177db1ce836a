/*
 * Bundles a URL, a mutable header map and a string body.
 */
package com.valsaro.commonssdk.models

import androidx.annotation.Keep

@Keep
data class GeneralRequest(
    val url: String,
    val headers: MutableMap<String, String>,
    val body: String
)
