/*
 * Models one available action as a Parcelable, Gson-mapped object: SerializedName maps snake_case
 * JSON keys to these properties, and the list fields default to empty so Kotlin callers may omit
 * them.
 */
package com.valsaro.actions.domain.model

import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Keep
@Parcelize
data class Action(
    val action: String,
    @SerializedName("auth_methods")
    val authMethods: List<String> = listOf(),
    val email: String,
    @SerializedName("is_captcha_required")
    val isCaptchaRequired: String,
    val msisdns: List<Msisdn> = listOf(),
    @SerializedName("security_questions")
    val securityQuestions: List<SecurityQuestion> = listOf(),
    @SerializedName("user_preferred_auth_methods")
    val userPreferredAuthMethods: List<String> = listOf()
) : Parcelable
