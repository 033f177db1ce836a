package com.valsaro.actions.domain.model

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.android.parcel.Parcelize
import x9.c_2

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
    @c_2("sq_id") val sqId: String,
    @c_2("sq_text") val sqText: String,
    val state: String,
) : Parcelable
