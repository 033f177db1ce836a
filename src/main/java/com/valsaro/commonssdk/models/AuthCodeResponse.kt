/*
 * Holds an authorization-code result and its session actions; the caller sets the HTTP code and
 * error fields afterward, and success hinges on that code alone.
 */
package com.valsaro.commonssdk.models

import android.os.Parcelable

import androidx.annotation.Keep

import com.valsaro.commonssdk.sessionaction.SessionAction

import java.net.HttpURLConnection

import kotlinx.parcelize.Parcelize

@Parcelize
@Keep
data class AuthCodeResponse(
        var authCode: AuthCode? = null,
        val sessionActions: List<SessionAction> = ArrayList(),
        val action: String? = null
) : Parcelable {
    var sprintUserCallBackData: SprintUserCallBackData? = null
    /**
     * -1 never equals 200, so an unset code reads as failure.
     */
    var responseCode: Int = -1
    var errorMessage: String? = null
    var errorDescription: String? = null
    var userIsBioRegistered: Boolean =false

    // Call this method only after initializing the responseCode from caller
    fun failed(): Boolean = !isSuccess()

    fun isSuccess(): Boolean = responseCode == HttpURLConnection.HTTP_OK

    fun toErrorString(): String {
        return ("Error: ${errorMessage} Description: ${errorDescription}")
    }


    fun getSessionActionsString(): String {
        val sb = StringBuilder()
        if (sessionActions.size > 0) {

            for (sessionAction in sessionActions) {
                // trimIndent strips the surrounding blank lines and the indent, so a one-line
                // value "A" becomes "A\n".
                sb.append("\n            ${sessionAction.getRemStringObject()}\n    \n    ".trimIndent())
            }
        }
        return sb.toString()
    }
}
