package com.valsaro.actions.domain.model

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.android.parcel.Parcelize
import com.google.gson.annotations.SerializedName

/**
 * The data object for security question.
 * @param language - Language in which question is returned
 * @param sqId - Id of the security question
 * @param sqText - Text of the security question
 * @param state - State of the security question
 */
@Keep
@Parcelize
data class SecurityQuestion(
    val language: String,
    @SerializedName("sq_id") val sqId: String,
    @SerializedName("sq_text") val sqText: String,
    val state: String,
) : Parcelable
