package com.valsaro.ras.sdk.models

import androidx.annotation.Keep

/**
 * Represents a response containing a list of user-specific URLs for the Sprint user flow.
 *
 * @property statusCode The status code of the response.
 * @property urls A list of URL strings.
 *
 * @see RasResponse
 */
@Keep
data class SprintUserResponse(
    val statusCode:Int=0,
    val urls:List<String>
) : RasResponse()
