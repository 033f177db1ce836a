/*
 * Bundles the result of a token request: the token or auth code, any session actions, and error
 * and status fields set after construction. The session actions can be flattened into one text
 * block through sessionActionsString.
 */
package com.valsaro.commonssdk.models

import android.os.Parcelable

import androidx.annotation.Keep

import com.valsaro.commonssdk.sessionaction.SessionAction

import kotlinx.parcelize.Parcelize

@Parcelize
@Keep
data class AccessTokenResponse(
        val accessToken: AccessToken? = null,
        val authCode: AuthCode? = null,
        val sessionActions: List<SessionAction> = arrayListOf(),
        val action: String? = null
) : Parcelable {
    /**
     * These body properties sit outside the Parcelize constructor, so they are not written to the
     * parcel; responseCode stays -1 until set.
     */
    var errorMessage: String? = null
    var responseCode: Int = -1
    var errorDescription: String? = null
    var sprintUserCallBackData: SprintUserCallBackData? = null
    var userIsBioRegistered: Boolean = false

    val sessionActionsString: String
        get() {
            val finalString = StringBuilder()
            if (sessionActions.isNotEmpty()) {
                for (sa in sessionActions) {
                    // trimIndent drops the literal's first and last blank lines, leaving each
                    // action's text followed by two line breaks, so actions a and b give
                    // "a\n\nb\n\n"; an empty list yields an empty string.
                    finalString.append(
                            """
            ${sa.getRemStringObject()}
    
    
    """.trimIndent()
                    )
                }
            }
            return finalString.toString()
        }
}
