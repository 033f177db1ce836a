/*
 * Wraps a ProfileV1Response as a RasResult that callers can identify by type.
 */
package com.valsaro.ras.sdk

import androidx.annotation.Keep
import com.valsaro.ras.sdk.models.profile.ProfileV1Response

@Keep
class ProfileV1Result(val profileV1Response: ProfileV1Response): RasResult()
