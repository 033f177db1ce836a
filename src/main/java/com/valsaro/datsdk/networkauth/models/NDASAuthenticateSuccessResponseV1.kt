/*
 * Gson model of a successful authenticate body, carrying the authorization code with its
 * transaction and session ids. Only correlation_id is nullable.
 */
package com.valsaro.datsdk.networkauth.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class NDASAuthenticateSuccessResponseV1(
    @SerializedName("authorization_code") val authorization_code: String,
    @SerializedName("correlation_id") val correlation_id: String?,
    @SerializedName("apg_txn_id") val apg_txn_id: String,
    @SerializedName("sys_txn_id") val sys_txn_id: String,
    @SerializedName("session_id") val session_id: String,
    @SerializedName("usn") val usn: String,
)
