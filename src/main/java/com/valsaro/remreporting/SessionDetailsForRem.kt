/*
 * Holds the optional session number and UUID given to updateSessionDetailsRemAction.
 */
package com.valsaro.remreporting

import androidx.annotation.Keep

@Keep
data class SessionDetailsForRem(
    val sessionNumber: String? = null,
    val uuid: String? = null
)
