/*
 * Obtains, refreshes and revokes OAuth access tokens by POSTing form-encoded bodies to the
 * "/token" and "/revoke" paths under a configured endpoint, and builds Authorization header values
 * from tokens. Callers set the endpoint, client ID and client secret through the chaining setters
 * before any request. The credentials are kept encrypted and are decrypted only while a form body
 * is built. When manageStorage is true, tokens returned by the token endpoint are saved to
 * OAuthTokenStore, lookups by grant or scope return a stored valid token or refresh it, and
 * refresh or revoke remove the old token; otherwise lookups return null and the store is never
 * touched.
 */
package com.evdaro.ms.smf.oauth

import android.content.Context
import android.os.Bundle
import com.evdaro.ms.smf.internal.http.HttpRequest
import com.evdaro.ms.smf.internal.util.decrypt
import com.evdaro.ms.smf.internal.util.encrypt
import com.evdaro.ms.smf.internal.util.generateNonce
import com.evdaro.ms.smf.internal.util.hmac
import com.evdaro.ms.smf.internal.util.logException
import com.evdaro.ms.smf.internal.util.spwsNormalize
import s.a.a
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

/**
 * manageStorage is fixed at construction and decides whether tokenStore is ever assigned.
 */
class OAuthClient(context: Context, private val manageStorage: Boolean) {
    /**
     * Only the application context is kept, so the client does not hold on to a shorter-lived
     * context such as an activity.
     */
    private val appContext: Context = context.applicationContext

    /**
     * Base URL; request URLs are built as this value followed by "/token" or "/revoke".
     */
    private var oauthEndpoint: String? = null

    /**
     * These hold the output of encrypt, not the raw values; each request body passes them through
     * decrypt again.
     */
    private var clientId: String? = null
    private var clientSecret: String? = null

    /**
     * Stays null when manageStorage is false, so every tokenStore?. call below is skipped in that
     * mode.
     */
    private var tokenStore: OAuthTokenStore? = null

    init {
        if (manageStorage) {
            tokenStore = OAuthTokenStore.get(appContext)
        }
    }

    /**
     * Each setter returns this for chaining and rejects an empty value with
     * IllegalArgumentException.
     */
    fun setOAuthEndpoint(endpoint: String): OAuthClient {
        if (endpoint.isEmpty()) {
            throw IllegalArgumentException("OAuth endpoint cannot be empty")
        }
        oauthEndpoint = endpoint
        return this
    }

    fun setClientId(clientId: String): OAuthClient {
        if (clientId.isEmpty()) {
            throw IllegalArgumentException("Client ID cannot be empty")
        }
        this.clientId = encrypt(appContext, clientId)
        return this
    }

    fun setClientSecret(clientSecret: String): OAuthClient {
        if (clientSecret.isEmpty()) {
            throw IllegalArgumentException("Client secret cannot be empty")
        }
        this.clientSecret = encrypt(appContext, clientSecret)
        return this
    }

    /**
     * Shared by the refresh and request flows: posts the prepared body and turns the JSON reply
     * into a token. It returns null on a null response, a non-success status, unparsable JSON or a
     * null result from fromJsonObject.
     */
    private fun sendTokenRequest(query: String, grantType: String?, subscriptionId: Int?): OAuthToken? {
        val request = HttpRequest(appContext, "$oauthEndpoint/token", subscriptionId)
        request.addHeader("Content-Type", "application/x-www-form-urlencoded")
        request.addHeader("x-spr-date", HttpRequest.SPR_DATE_FORMATTER.format(Date()))
        request.method = "POST"

        request.body = (query)

        val response = request.send()
        if (response == null) {
            a.c("Response came back as null")
            return null
        }
        if (!response.isSuccessful) {
            a.c("Bad response (%s): %s", response.code, response.body)
            return null
        }

        try {
            // A missing body becomes "", which JSONObject rejects with JSONException; the catch
            // below then leads to a null return.
            val json = response.body ?: ""
            val result = JSONObject(json)
            val token = OAuthTokenImpl.fromJsonObject(appContext, result)
            if (token == null) {
                a.c("Couldn't parse token from json object")
                return null
            }
            // The grant type is stamped onto the token because refreshAccessToken later checks it.
            // On refresh the old token's grant type is carried forward rather than
            // "refresh_token", so the new token stays refreshable.
            token.grantType = grantType
            if (manageStorage) {
                tokenStore?.saveAccessToken(token)
            }
            return token
        } catch (e: JSONException) {
            a.d(e, "sendTokenRequest(): Error: %s Failed to save token", "1080")
            logException(LOG_TAG, e, "1080")
        }

        return null
    }

    /**
     * Returns the stored token for this grant if it is valid. An invalid token that has a refresh
     * token is exchanged through a network refresh, which also replaces it in the store. Otherwise
     * the result is null.
     */
    fun getAccessTokenForGrant(grantType: String): OAuthToken? {
        if (!manageStorage) {
            return null
        }
        if (grantType.isEmpty()) {
            a.c("Grant type cannot be empty")
            return null
        }

        val token = tokenStore?.getAccessTokenForGrant(grantType) ?: return null // not found
        if (token.isValid) {
            return token
        }

        a.a("Token was invalid, look for a refresh")
        if (token.hasRefreshToken()) {
            a.a("Attempting refresh")
            return refreshAccessToken(token)
        }

        return null
    }

    fun getAccessTokenForScope(scope: String): OAuthToken? {
        if (!manageStorage) {
            return null
        }
        if (scope.isEmpty()) {
            a.c("Scope cannot be empty")
            return null
        }

        // The run block logs and then returns null from the whole function when the store has no
        // token for the scope.
        val token: OAuthToken = tokenStore?.getAccessTokenForScope(scope) ?: run {
            a.a("Unable to find an access token")
            return null
        }

        if (token.isValid) {
            return token
        }
        a.a("Token was invalid, look for a refresh")
        if (token.hasRefreshToken()) {
            a.a("Attempting refresh")
            return refreshAccessToken(token)
        }

        return null
    }

    /**
     * Overload without a subscription ID; it passes null through to the two-argument form.
     */
    fun refreshAccessToken(oldToken: OAuthToken): OAuthToken? {
        return refreshAccessToken(oldToken, null)
    }

    fun refreshAccessToken(oldToken: OAuthToken, subscriptionId: Int? = null): OAuthToken? {
        val grantType = oldToken.grantType

        // Only authorization_code and password tokens are refreshed. A client_credentials token,
        // for example, returns null here without any network call.
        if ("authorization_code" != grantType && "password" != grantType) {
            a.c("Grant type is not eligible for a refresh token")
            return null
        }
        val refreshToken = oldToken.refreshToken ?: return null

        // Builds client_id=…&client_secret=…&grant_type=refresh_token&refresh_token=…, with each
        // value URL-encoded. For example, a refresh token "a b" is sent as "a+b".
        val query = StringBuilder()
        try {
            query.append("client_id").append("=").append(URLEncoder.encode(decrypt(appContext, clientId), "UTF-8"))
            query.append("&").append("client_secret").append("=").append(URLEncoder.encode(decrypt(appContext, clientSecret), "UTF-8"))
            query.append("&").append("grant_type").append("=").append("refresh_token")
            query.append("&").append("refresh_token").append("=").append(URLEncoder.encode(refreshToken, "UTF-8"))
        } catch (e: UnsupportedEncodingException) {
            a.d(e, "refreshAccessToken(): Error: %s Failed to encode a parameter", "1014")
            logException(LOG_TAG, e, "1014")
        }

        // sendTokenRequest has already saved the new token at this point, so the store briefly
        // holds both. If the request fails, the old token is left in place.
        val token = sendTokenRequest(query.toString(), grantType, subscriptionId)

        // We received a new token, get rid of the old one
        if (manageStorage && token != null) {
            tokenStore?.removeAccessToken(oldToken)
        }

        return token
    }

    fun requestAccessToken(parameters: Bundle): OAuthToken? {
        return requestAccessToken(parameters, null)
    }

    /**
     * grant_type must be present and must not be "refresh_token"; refreshes go through
     * refreshAccessToken instead.
     */
    fun requestAccessToken(parameters: Bundle, subscriptionId: Int? = null): OAuthToken? {
        val grantType = parameters.getString("grant_type")
        if (grantType.isNullOrEmpty()) {
            a.c("Grant type cannot be empty")
            return null
        } else if ("refresh_token" == grantType) {
            a.c("Cannot request a refresh token, look at using refreshToken() instead")
            return null
        }

        val query = StringBuilder()
        try {
            query.append("client_id").append("=").append(URLEncoder.encode(decrypt(appContext, clientId), "UTF-8"))
            query.append("&").append("client_secret").append("=").append(URLEncoder.encode(decrypt(appContext, clientSecret), "UTF-8"))
            // The app's package name is sent as app_identifier alongside the grant type.
            query.append("&").append("grant_type").append("=").append(URLEncoder.encode(grantType, "UTF-8"))
            query.append("&").append("app_identifier").append("=").append(URLEncoder.encode(appContext.packageName, "UTF-8"))
        } catch (e: UnsupportedEncodingException) {
            a.d(e, "requestAccessToken(): Error: %s Failed to encode a parameter", "1015")
            logException(LOG_TAG, e, "1015")
        }

        // authorization_code also needs "code", and password needs both "username" and "password".
        // Any other grant type is sent with only the four common fields.
        if ("authorization_code" == grantType) {
            val code = parameters.getString("code")
            if (code.isNullOrEmpty()) {
                a.c("Code is required when requesting an authorization code grant")
                return null
            }
            try {
                query.append("&").append("code").append("=").append(URLEncoder.encode(code, "UTF-8"))
            } catch (e: UnsupportedEncodingException) {
                a.d(e, "requestAccessToken(): Error: %s Failed to encode a parameter", "1016")
                logException(LOG_TAG, e, "1016")
            }
        } else if ("password" == grantType) {
            val username = parameters.getString("username")
            val password = parameters.getString("password")
            if (username.isNullOrEmpty() || password.isNullOrEmpty()) {
                a.c("Username and password cannot be empty when requesting a resource owner credentials grant")
                return null
            }
            try {
                query.append("&").append("username").append("=").append(URLEncoder.encode(username, "UTF-8"))
                query.append("&").append("password").append("=").append(URLEncoder.encode(password, "UTF-8"))
            } catch (e: UnsupportedEncodingException) {
                a.d(e, "requestAccessToken(): Error: %s Failed to encode a parameter", "1017")
                logException(LOG_TAG, e, "1017")
            }
        }

        return sendTokenRequest(query.toString(), grantType, subscriptionId)
    }

    fun revokeToken(token: OAuthToken): Boolean {
        return revokeToken(token, null)
    }

    /**
     * Posts the token key to "/revoke". The token is removed from the store, and true is returned,
     * only after a successful response.
     */
    fun revokeToken(token: OAuthToken, subscriptionId: Int? = null): Boolean {
        val key = token.tokenKey
        if (key.isNullOrEmpty()) {
            a.c("Provided token does not have a refresh key")
            return false
        }

        val query = StringBuilder()
        try {
            query.append("client_id").append("=").append(URLEncoder.encode(decrypt(appContext, clientId), "UTF-8"))
            query.append("&").append("client_secret").append("=").append(URLEncoder.encode(decrypt(appContext, clientSecret), "UTF-8"))
            query.append("&").append("token").append("=").append(URLEncoder.encode(key, "UTF-8"))
        } catch (e: UnsupportedEncodingException) {
            a.d(e, "revokeToken(): Error: %s Failed to encode a parameter", "1018")
            logException(LOG_TAG, e, "1018")
        }

        val request = HttpRequest(appContext, "$oauthEndpoint/revoke", subscriptionId)
        request.addHeader("Content-Type", "application/x-www-form-urlencoded")
        request.addHeader("x-spr-date", HttpRequest.SPR_DATE_FORMATTER.format(Date()))
        request.method = "POST"
        request.body = (query.toString())

        val response = request.send()
        if (response == null) {
            a.c("Response came back as null")
            return false
        }
        if (!response.isSuccessful) {
            a.c("Bad response (%s): %s", response.code, response.body)
            return false
        }

        if (manageStorage) {
            tokenStore?.removeAccessToken(token)
        }

        return true
    }

    companion object {

        /**
         * Tag passed to logException in every catch block.
         */
        private val LOG_TAG = "SMF_" + "OAuthClient"

        /**
         * Separator placed after each field of the Hawk string that gets signed.
         */
        private const val NEWLINE = "\n"

        /**
         * Accepts only the exact type "Bearer", while createOAuthHeader also accepts "bearer". It
         * passes a null request, which the bearer branch never reads.
         */
        @JvmStatic
        fun createOAuthHeaderForBearer(token: OAuthToken): String? {
            if ("Bearer" != token.tokenType) {
                a.c("Token type must be bearer")
                return null
            }
            return createOAuthHeader(token, null)
        }

        @JvmStatic
        fun createOAuthHeader(token: OAuthToken, request: HttpRequest?): String? {
            val header = StringBuilder()

            // Matches "bearer" or "Bearer" exactly; any other unknown type falls through this
            // when and yields an empty header string, not null.
            when (token.tokenType) {
                "bearer", "Bearer" -> {
                    // Produces "Bearer <tokenKey>".
                    header.append("Bearer").append(" ").append(token.tokenKey)
                }
                "hawk" -> {
                    // Hawk signing needs the request: a null request throws
                    // IllegalArgumentException, and a missing tokenSecret makes the function
                    // return null.
                    request?.let {
                        val key = token.tokenSecret
                        if (key.isNullOrEmpty()) {
                            return null
                        }
                        // The timestamp is the current time in milliseconds, written as a decimal
                        // string.
                        val ts = System.currentTimeMillis().toString()
                        val nonce = generateNonce()
                        // Each of ts, nonce, method, path with query, host and port is followed by
                        // a newline, and then two more newlines are added. For example, ts 123,
                        // nonce n, GET /a?b=1 on host h port 443 gives
                        // "123\nn\nGET\n/a?b=1\nh\n443\n\n\n".
                        val signature = StringBuilder()
                                .append(ts).append(NEWLINE)
                                .append(nonce).append(NEWLINE)
                                .append(request.method).append(NEWLINE)
                                .append(request.pathAndQueryString).append(NEWLINE)
                                .append(request.hostname).append(NEWLINE)
                                .append(request.port).append(NEWLINE)
                                .append(NEWLINE)
                                .append(NEWLINE)
                                .toString()

                        // The result looks like "Hawk
                        // id=<tokenKey>,ts=<ts>,nonce=<nonce>,mac=<hmac>". The HMAC algorithm is
                        // mapped from the token's algorithm by OAuthConstants.
                        header.append("Hawk").append(" ")
                                .append("id").append("=").append(token.tokenKey).append(",")
                                .append("ts").append("=").append(ts).append(",")
                                .append("nonce").append("=").append(nonce).append(",")
                                .append("mac").append("=")
                                .append(hmac(OAuthConstants.algorithmToJavaName(token.tokenAlgorithm), key, signature))
                    } ?: run {
                        a.c("Did not include HTTP Request information for Hawk token")
                        throw IllegalArgumentException("Information about the HTTP Request is required")
                    }
                }
                "spws" -> {
                    request?.let {
                        val key = token.tokenSecret
                        if (key.isNullOrEmpty()) {
                            return null
                        }
                        // SPWS signs the string produced by spwsNormalize with the token secret.
                        // The same null-request and missing-secret rules as Hawk apply here.
                        val normalizedSignature = spwsNormalize(request)
                        a.a("Normalized %s", normalizedSignature)
                        val signature = hmac(OAuthConstants.algorithmToJavaName(token.tokenAlgorithm), key, normalizedSignature)
                        a.a("Signature %s", signature)

                        // An empty or null signature gives a null header rather than an incomplete
                        // one.
                        if (signature.isNullOrEmpty()) {
                            return null
                        }

                        // Produces "SPWS2 token=<tokenKey>,signature=<signature>".
                        header.append("SPWS2").append(" ")
                                .append("token").append("=").append(token.tokenKey).append(",")
                                .append("signature").append("=").append(signature)
                    } ?: run {
                        a.c("Did not include HTTP Request information for SPWS token")
                        throw IllegalArgumentException("Information about the HTTP Request is required")
                    }
                }
            }

            // A token type matching no branch leaves the builder empty, so "" is returned.
            return header.toString()
        }
    }
}
