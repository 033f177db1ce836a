/*
 * RasResult carrying an AuthCodeResponse, which is null unless supplied, so readers must
 * null-check.
 */
package com.valsaro.ras.sdk

import androidx.annotation.Keep
import com.valsaro.ras.sdk.models.authtoken.AuthCodeResponse

@Keep
class AuthCodeResult(val authCode: AuthCodeResponse? = null): RasResult()
