/*
 * A status code with an optional list of errors, null unless given.
 */
package com.valsaro.commonssdk.models

import androidx.annotation.Keep

import java.util.ArrayList

@Keep
data class Status (
    val code: Int,
    val error: ArrayList<Error>? = null,
)
