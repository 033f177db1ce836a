package com.valsaro.commonssdk.models

import android.os.Parcelable

import androidx.annotation.Keep

import kotlinx.parcelize.Parcelize

import org.json.JSONArray

/**
 * Parcelable through Parcelize; sprintUrls may be null, and statusCode defaults to 0 when omitted.
 */
@Parcelize
@Keep
data class SprintUserCallBackData (
    val statusCode: Int = 0,
    val sprintUrls: JSONArray?
) : Parcelable
