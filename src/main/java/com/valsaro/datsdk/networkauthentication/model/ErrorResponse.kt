/*
 * Plain error holder with no Gson annotations, so keys match field names.
 */
package com.valsaro.datsdk.networkauthentication.model

import androidx.annotation.Keep

@Keep
data class ErrorResponse(val error: String, val error_description: String, val errorReason: String)
