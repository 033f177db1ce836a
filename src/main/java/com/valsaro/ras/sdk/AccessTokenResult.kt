/*
 * Wraps an AccessToken so it can be returned as a RasResult.
 */
package com.valsaro.ras.sdk

import androidx.annotation.Keep
import com.valsaro.ras.sdk.models.AccessToken

@Keep
class AccessTokenResult(val accessToken: AccessToken): RasResult()
