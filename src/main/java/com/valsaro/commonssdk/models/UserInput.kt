/*
 * Holds a user's msisdn and email, with getUserId choosing which one identifies the user.
 */
package com.valsaro.commonssdk.models

import android.os.Parcelable

import androidx.annotation.Keep

import kotlinx.parcelize.Parcelize

@Parcelize
@Keep
data class UserInput(
    val msisdn: String? = null,
    val email: String? = null
): Parcelable {
    fun getUserId(isEmail: Boolean): String? {
        return if (isEmail) {
            // Falls back to msisdn only when email is null.
            email ?: msisdn
        } else {
            msisdn
        }
    }
}
