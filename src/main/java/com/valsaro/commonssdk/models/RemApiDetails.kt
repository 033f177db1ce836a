/*
 * Records one API call's request, response, provider, timing and flow.
 */
package com.valsaro.commonssdk.models

import androidx.annotation.Keep

/**
 * flowComponent defaults to null, so callers may omit it.
 */
@Keep
data class RemApiDetails (
	val generalRequest: GeneralRequest,
	val apiResponse: ApiResponse,
	val apiProvider: String,
	val apiStartTime: Long,
	val apiEndTime: Long,
	val flowName: String,
	val flowComponent: String? = null
)
