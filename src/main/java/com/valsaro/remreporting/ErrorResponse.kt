/*
 * Gson model of an error body in which every field is nullable and defaults to null. The alternate
 * names accept both spellings, so "error_code" and "errorCode" both fill errorCode.
 */
package com.valsaro.remreporting

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ErrorResponse(
    @field:SerializedName(value = "error_description", alternate = ["errorDescription"])
    val errorDescription: String? = null,
    @field:SerializedName(value = "errorCode", alternate = ["error_code"])
    val errorCode: String? = null,
    @field:SerializedName(value = "error")
    val error: String? = null,
    @field:SerializedName(value = "statusCode")
    val statusCode: String? = null,
    @field:SerializedName(value = "session_number")
    val sessionNumber: String? = null,
    @field:SerializedName(value = "uuid", alternate = ["user_id"])
    val uuid: String? = null,
    )
