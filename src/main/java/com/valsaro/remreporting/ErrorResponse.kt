package com.valsaro.remreporting

import androidx.annotation.Keep
import x9.c_2

@Keep
data class ErrorResponse(
    @field:c_2(value = "error_description", alternate = ["errorDescription"])
    val errorDescription: String? = null,
    @field:c_2(value = "errorCode", alternate = ["error_code"])
    val errorCode: String? = null,
    @field:c_2(value = "error")
    val error: String? = null,
    @field:c_2(value = "statusCode")
    val statusCode: String? = null,
    @field:c_2(value = "session_number")
    val sessionNumber: String? = null,
    @field:c_2(value = "uuid", alternate = ["user_id"])
    val uuid: String? = null,
    )
