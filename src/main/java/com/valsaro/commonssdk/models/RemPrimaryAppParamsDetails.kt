/*
 * Groups a flow name and component with OAuth parameters held as string pairs.
 */
package com.valsaro.commonssdk.models

import androidx.annotation.Keep

@Keep
data class RemPrimaryAppParamsDetails (
	val flowName: String,
	val flowComponent: String,
	val oAuthParams: Map<String, String>
)
