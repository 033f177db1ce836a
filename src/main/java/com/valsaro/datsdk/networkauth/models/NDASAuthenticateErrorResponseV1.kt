/*
 * Gson model of an authenticate error body. error_code and error_description accept both
 * hyphenated and underscored keys through alternate. usn has no annotation, so Gson matches it by
 * its field name. @Keep preserves these names under shrinking.
 */
package com.valsaro.datsdk.networkauth.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class NDASAuthenticateErrorResponseV1(
    @SerializedName("error-code", alternate = ["error_code"]) val error_code: String,
    @SerializedName("error-description", alternate = ["error_description"]) val error_description: String?,
    @SerializedName("sys_error_code") val sys_error_code: String?,
    @SerializedName("sys_error_detail") val sys_error_detail: String?,
    @SerializedName("correlation_id") val correlation_id: String?,
    @SerializedName("apg_txn_id") val apg_txn_id: String,
    @SerializedName("sys_txn_id") val sys_txn_id: String,
    @SerializedName("session_id") val session_id: String?,
    val usn: String?,
    @SerializedName("iam_raw_response") val iam_raw_response: String?,
) {
    /**
     * trimMargin drops everything up to the "|" on each continued line and removes the trailing
     * blank line, giving three lines of field values.
     */
    override fun toString(): String {
        return ("error_code: $error_code, error_description: $error_description, sys_error_code: $sys_error_code, sys_error_detail: $sys_error_detail,\n" +
                "         | correlation_id: $correlation_id, apg_txn_id: $apg_txn_id, sys_txn_id: $sys_txn_id, session_id: $session_id\n" +
                "         | usn: $usn, iam_raw_response: $iam_raw_response\n" +
                "      ").trimMargin()
    }
}
