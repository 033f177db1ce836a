/*
 * Top-level request body combining device, app and free-form OAuth parameters.
 */
package com.valsaro.datsdk.networkauthentication.model

import androidx.annotation.Keep

@Keep
internal data class NDASAuthenticateRequestV1(
    val device: Device,
    val app: App,
    val oauth_params: Map<String, String>
)
