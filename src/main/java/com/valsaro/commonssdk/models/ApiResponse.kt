/*
 * Wraps a reply as a nullable data payload plus a required status.
 */
package com.valsaro.commonssdk.models

import androidx.annotation.Keep

@Keep
data class ApiResponse(
    val data: ResponseData?,
    val status: Status
)
