/*
 * Wraps one required string; @Keep protects it from code shrinking.
 */
package com.valsaro.commonssdk.models

import androidx.annotation.Keep

@Keep
data class Key(
    val test: String
)
