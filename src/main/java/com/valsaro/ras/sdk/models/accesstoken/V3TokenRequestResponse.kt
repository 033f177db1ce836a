/*
 * Parses a reply string once, in the constructor, into one of three outcomes: a statusCode 203
 * flag, an actions response or an access token. Callers should check isValid first, then the
 * matching accessor; the other accessors return null.
 */
package com.valsaro.ras.sdk.models.accesstoken

import androidx.annotation.Keep

import com.valsaro.commonssdk.utils.JsonUtils
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import com.valsaro.ras.sdk.models.AccessToken

import com.google.gson.JsonElement
import com.google.gson.JsonObject

@Keep
class V3TokenRequestResponse(jsonStr: String) {

    private var accessToken: AccessToken? = null
    private var actionTokenResponse: ActionTokenResponse? = null
    var isRebellion: Boolean = false
    /**
     * Stays false, with exception null, when the input is valid JSON but not an object.
     */
    var isValid: Boolean = false
        private set
    var exception: Exception? = null

    init {
        try {
            val gson = JsonUtils.gson
            val json = gson.fromJson(jsonStr, JsonElement::class.java)
            if (json is JsonObject) {
                val statusCode = json.get(STATUS_CODE)
                // Checked first, so a 203 reply that also has actions is still flagged; a numeric
                // 203 matches too, but 203.0 does not.
                if (statusCode != null && statusCode.isJsonPrimitive && statusCode.asString == "203") {
                    isRebellion = true
                    isValid = true
                } else if (json.has("actions")) {
                    actionTokenResponse = gson.fromJson(jsonStr, ActionTokenResponse::class.java)
                    isValid = true
                } else {
                    accessToken = gson.fromJson(jsonStr, AccessToken::class.java)
                    isValid = true
                }
            }
        } catch (e: Exception) {
            AsdkLog.e(e)
            exception = e
            isValid = false
        }
    }

    fun accessTokenResponse() = accessToken

    fun actionTokenResponse() = actionTokenResponse

    companion object {
        private const val STATUS_CODE = "statusCode"
    }
}
