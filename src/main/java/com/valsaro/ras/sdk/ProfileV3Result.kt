/*
 * Wraps a ProfileV3Response as a RasResult that callers can identify by type.
 */
package com.valsaro.ras.sdk

import androidx.annotation.Keep
import com.valsaro.ras.sdk.models.profile.ProfileV3Response

@Keep
class ProfileV3Result(val profileV3Response: ProfileV3Response): RasResult()
