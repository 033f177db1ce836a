/*
 * Holds the six string fields of a successful authenticate response, each read by Gson from the
 * JSON key named in its annotation; only correlation_id may be null.
 */
package com.valsaro.datsdk.networkauthentication.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Keep stops code shrinking from removing or renaming this class, so Gson can still find its
 * fields by reflection.
 */
@Keep
data class NDASAuthenticateSuccessResponseV1(
    @SerializedName("authorization_code")
    val authorization_code: String,
    @SerializedName("correlation_id")
    val correlation_id: String?,
    @SerializedName("apg_txn_id")
    val apg_txn_id: String,
    @SerializedName("sys_txn_id")
    val sys_txn_id: String,
    @SerializedName("session_id")
    val session_id: String,
    @SerializedName("usn")
    val usn: String
)
