/*
 * Holds an OAuth access token parsed from JSON and turns it back into JSON. The companion's
 * fromJsonString and fromGenericErrorException both lead into fromJsonObject, the only place that
 * builds an instance through the private constructor and fills the privately set fields. The
 * secret is kept only in encrypted form and decrypted on each read, both using the application
 * context taken at construction. Parse failures are logged and returned as null rather than
 * thrown.
 */
package com.evdaro.ms.smf.oauth

import android.content.Context

import com.evdaro.ms.smf.exceptions.GenericErrorException
import com.evdaro.ms.smf.internal.util.decrypt
import com.evdaro.ms.smf.internal.util.encrypt
import com.evdaro.ms.smf.internal.util.logException

import s.a.a

import org.json.JSONException
import org.json.JSONObject

class OAuthTokenImpl private constructor(context: Context) : OAuthToken {
    private val appContext: Context

    /**
     * Decrypted from encryptedSecret on every read, so it reflects the latest setTokenSecret call;
     * the class keeps no plain copy.
     */
    override val tokenSecret: String?
        get() = decrypt(appContext, encryptedSecret)

    override var tokenKey: String? = null
        /**
         * A null or empty key is logged and rejected with IllegalArgumentException, which
         * fromJsonObject catches in its own block.
         */
        private set(value) {
            if (value.isNullOrEmpty()) {
                a.a_4.c("Trying to set an empty token key")
                throw IllegalArgumentException("Token key cannot be empty")
            }
            field = value
        }

    override var tokenAlgorithm: String? = null
        private set

    override var expiresIn: Long = 0
        private set

    override var grantType = ""

    override var issuedAt: Long = 0
        private set

    override var refreshToken: String? = null
        private set

    override var scopes: List<String?> = emptyList()
        private set

    // Stores the secret encrypted with the application context
    private fun setTokenSecret(value: String?) {
        encryptedSecret = encrypt(appContext, value)
    }

    /**
     * Same rule as tokenKey: an empty type stops parsing in fromJsonObject.
     */
    override var tokenType: String? = null
        private set(value) {
            if (value.isNullOrEmpty()) {
                a.a_4.c("Trying to set an empty token type")
                throw IllegalArgumentException("Token type cannot be empty")
            }
            field = value
        }
    /**
     * Written only by setTokenSecret, and stays null until fromJsonObject calls it.
     */
    private var encryptedSecret: String? = null

    override val isValid: Boolean
        get() = issuedAt + expiresIn > System.currentTimeMillis() / 1000

    override fun toJsonString(): String? {
        return toJsonObject(this)?.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (other !is OAuthToken) {
            return false
        }
        val otherToken = other
        // Accepts any OAuthToken implementation and compares its eight public fields; the secret
        // and the context play no part.
        return otherToken.issuedAt == this.issuedAt && otherToken.scopes == this.scopes &&
            otherToken.expiresIn == this.expiresIn && otherToken.grantType == this.grantType &&
            otherToken.refreshToken == this.refreshToken &&
            otherToken.tokenAlgorithm == this.tokenAlgorithm && otherToken.tokenType == tokenType &&
            otherToken.tokenKey == tokenKey
    }

    override fun hasScope(scope: String): Boolean {
        return scopes.contains(scope)
    }

    override fun hasRefreshToken(): Boolean {
        return !refreshToken.isNullOrEmpty()
    }

    override fun hashCode(): Int {
        // Starts from the context's hash and folds in the same eight fields with the usual
        // multiply-by-31 step; nullable fields use Kotlin's null-safe hashCode, which gives 0 for
        // null.
        var hash = appContext.hashCode()
        hash = 31 * hash + issuedAt.hashCode()
        hash = 31 * hash + scopes.hashCode()
        hash = 31 * hash + expiresIn.hashCode()
        hash = 31 * hash + grantType.hashCode()
        hash = 31 * hash + refreshToken.hashCode()
        hash = 31 * hash + tokenAlgorithm.hashCode()
        hash = 31 * hash + tokenKey.hashCode()
        hash = 31 * hash + tokenType.hashCode()
        return hash
    }

    companion object {
        private val LOG_TAG = "SMF_" + "OAuthTokenImpl"

        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_TOKEN_TYPE = "token_type"
        private const val KEY_EXPIRES_IN = "expires_in"
        private const val KEY_SCOPE = "scope"
        private const val KEY_SECRET = "secret"
        private const val KEY_ALGORITHM = "algorithm"
        private const val KEY_ISSUED_AT = "issued_at"
        private const val KEY_GRANT_TYPE = "grant_type"
        private const val KEY_REFRESH_TOKEN = "refresh_token"

        @JvmStatic
        fun fromGenericErrorException(context: Context, e: GenericErrorException?): OAuthToken? {
            // Returns null when there is no exception or it has no errorResponse. Otherwise the
            // first error with code 13 has its message parsed as token JSON, and a failed parse
            // still returns null without trying later errors.
            e?.errorResponse ?: return null
            for (error in e.errorResponse!!.errors) {
                if (error.code == 13) {
                    return fromJsonString(context, error.message)
                }
            }
            return null
        }

        @JvmStatic
        fun fromJsonObject(context: Context, jsonObject: JSONObject?): OAuthToken? {
            jsonObject ?: run {
                a.a_4.c("JSONObject was null")
                return null
            }

            return try {
                val output = OAuthTokenImpl(context.applicationContext)
                // Required fields use getLong or getString, which throw JSONException when the key
                // is absent. Optional ones fall back to defaults, and a missing issued_at becomes
                // the current Unix time in seconds.
                output.expiresIn = jsonObject.getLong(KEY_EXPIRES_IN)
                output.grantType = jsonObject.optString(KEY_GRANT_TYPE, "")
                output.issuedAt = jsonObject.optLong(KEY_ISSUED_AT, System.currentTimeMillis() / 1000)
                output.tokenAlgorithm = jsonObject.optString(KEY_ALGORITHM, "")
                output.tokenKey = jsonObject.getString(KEY_ACCESS_TOKEN)
                output.setTokenSecret(jsonObject.optString(KEY_SECRET, ""))
                output.tokenType = jsonObject.getString(KEY_TOKEN_TYPE)
                output.refreshToken = jsonObject.optString(KEY_REFRESH_TOKEN, "")
                val scopeString = jsonObject.optString(KEY_SCOPE)
                if (!scopeString.isNullOrEmpty()) {
                    // Scopes are space separated. "read write " splits to [read, write, ""], and
                    // the trailing empty entry is dropped, giving [read, write]. An absent or
                    // empty scope keeps the empty list.
                    output.scopes = scopeString.split(" ".toRegex()).dropLastWhile { element -> element.isEmpty() }
                }
                output
            } catch (e: JSONException) {
                a.a_4.d(e, "fromJsonObject(): Error: %s Failed to parse token from json", "1034")
                logException(LOG_TAG, e, "1034")
                null
            } catch (e: IllegalArgumentException) {
                a.a_4.d(e, "fromJsonObject(): Error: %s Failed to parse token from json", "1034")
                logException(LOG_TAG, e, "1034")
                null
            }
        }

        @JvmStatic
        fun fromJsonString(context: Context, token: String?): OAuthToken? {
            return if (token.isNullOrEmpty()) {
                a.a_4.c("Token string was empty")
                null
            } else try {
                // The catch covers JSONObject's constructor rejecting malformed text;
                // fromJsonObject reports its own failures as null.
                fromJsonObject(context, JSONObject(token))
            } catch (e: Exception) {
                a.a_4.d(e, "fromJsonString(): Error: %s Failed to create token from JSON string", "1035")
                logException(LOG_TAG, e, "1035")
                null
            }
        }

        @JvmStatic
        fun toJsonObject(token: OAuthToken?): JSONObject? {
            token ?: run {
                a.a_4.c("OAuthToken was null")
                return null
            }

            return try {
                // Uses the same keys that fromJsonObject reads, so the output can be parsed back.
                // Scopes are joined with single spaces to match the split there, and the secret
                // comes through the tokenSecret getter.
                val `object` = JSONObject()
                `object`.put(KEY_ALGORITHM, token.tokenAlgorithm)
                `object`.put(KEY_EXPIRES_IN, token.expiresIn)
                `object`.put(KEY_GRANT_TYPE, token.grantType)
                `object`.put(KEY_ISSUED_AT, token.issuedAt)
                `object`.put(KEY_SECRET, token.tokenSecret)
                `object`.put(KEY_ACCESS_TOKEN, token.tokenKey)
                `object`.put(KEY_TOKEN_TYPE, token.tokenType)
                `object`.put(KEY_REFRESH_TOKEN, token.refreshToken)
                `object`.put(KEY_SCOPE, token.scopes.joinToString(" "))
                `object`
            } catch (e: JSONException) {
                a.a_4.d(e, "Failed to condense token to JSON")
                null
            }
        }
    }

    init {
        appContext = context.applicationContext
    }
}
