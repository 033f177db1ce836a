/*
 * Maps an authentication error body from JSON, with a multi-line toString for logging.
 */
package com.valsaro.datsdk.networkauthentication.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
internal data class NDASAuthenticateErrorResponseV1(
    @SerializedName(value = "error-code", alternate = ["error_code"])
    val error_code: String,
    @SerializedName(value = "error-description", alternate = ["error_description"])
    val error_description: String?,
    @SerializedName(value = "sys_error_code")
    val sys_error_code: String?,
    @SerializedName(value = "sys_error_detail")
    val sys_error_detail: String?,
    @SerializedName(value = "correlation_id")
    val correlation_id: String?,
    @SerializedName(value = "apg_txn_id")
    val apg_txn_id: String,
    @SerializedName(value = "sys_txn_id")
    val sys_txn_id: String,
    @SerializedName(value = "session_id")
    val session_id: String?,
    val usn: String?,
    @SerializedName(value = "iam_raw_response")
    val iam_raw_response: String?
) {
    override fun toString(): String {
        // trimMargin removes the indentation up to each leading '|' and drops the blank last line,
        // leaving three lines of output.
        return """error_code: $error_code, error_description: $error_description, sys_error_code: $sys_error_code, sys_error_detail: $sys_error_detail,
         | correlation_id: $correlation_id, apg_txn_id: $apg_txn_id, sys_txn_id: $sys_txn_id, session_id: $session_id
         | usn: $usn, iam_raw_response: $iam_raw_response
      """.trimMargin()
    }
}
