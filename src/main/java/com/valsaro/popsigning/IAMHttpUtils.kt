/*
 * Builds signed tokens for HTTP requests. Each public build method joins the header names with ';'
 * into ehts and concatenates the header values into a source string. It then appends either the
 * URL's encoded query or the request body, adding "query" or "body" to the names, and hashes the
 * source with SHA-256. Both strings go to PopJwtBuilder, and the method returns its Flow, logging
 * each token it emits. Both strings come from the same map, so the value order follows the name
 * order; popTokenTtl sets each token's lifetime.
 */
package com.valsaro.popsigning

import android.net.Uri
import android.util.Pair
import com.valsaro.commonssdk.models.RunTimeVariables
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onEach
import java.security.PrivateKey

class IAMHttpUtils(
    private val popTokenTtl: Long = RunTimeVariables.getInstance().popTokenTTL
) {

    /**
     * Keys are joined with ';' and no trailing separator, so {"a":"1","b":"2"} gives "a;b" and an
     * empty map gives "".
     */
    fun buildEhts(headers: Map<String, String>): String {
        var first = true
        return buildString {
            headers.keys.forEach { key ->
                if (!first) {
                    append(';')
                }
                append(key)
                first = false
            }
        }
    }

    /**
     * Values are joined with no separator, in the same iteration order as buildEhts, so
     * {"a":"1","b":"2"} gives "12".
     */
    fun buildMd5Source(headers: Map<String, String>): String {
        val md5SourceBuilder = StringBuilder()
        headers.values.forEach { value ->
            md5SourceBuilder.append(value)
        }

        return md5SourceBuilder.toString()
    }

    fun buildPopForGet(
        url: String?,
        headers: Map<String, String>?,
        privateKey: PrivateKey? = null
    ): Flow<String> {
        // When headers are null, both strings start empty before the query step.
        var ehts = headers?.let { buildEhts(it) } ?: ""
        var md5Source = headers?.let { buildMd5Source(headers) } ?: ""
        // A null url skips the query step, and a url without a query leaves both strings
        // unchanged.
        if (url != null) {
            val pair = buildQueryPair(ehts, md5Source, url)
            ehts = pair.first
            md5Source = pair.second
        }
        val hashValue = ShieldSignature.getHash(ShieldSignature.HashAlgorithm.SHA256, md5Source)
        val ehtsValue = ehts
        // privateKey, which may be null, is passed straight to getJwt.
        return PopJwtBuilder(ehts = ehtsValue, edts = hashValue, lifetimeSeconds = popTokenTtl)
            .getJwt(privateKey)
            .onEach {
                AsdkLog.d("jwt : %s", it)
            }
    }

    fun buildPopForGetWithBase64(
        url: String?,
        headers: Map<String, String>,
        key: PrivateKey
    ): Flow<String> {
        // Unlike buildPopForGet, this method requires headers and key, and it uses the Base64 hash
        // and JWT calls.
        var ehts = buildEhts(headers)
        var md5Source = buildMd5Source(headers)
        if (url != null) {
            val pair = buildQueryPair(ehts, md5Source, url)
            ehts = pair.first
            md5Source = pair.second
        }
        val jwt = PopJwtBuilder(
            ehts = ehts,
            edts = ShieldSignature.getHashWithBase64(ShieldSignature.HashAlgorithm.SHA256, md5Source),
            lifetimeSeconds = popTokenTtl
        ).getJwtBase64(key).onEach {
            AsdkLog.d("jwt : %s", it)
        }
        return jwt
    }

    // Appends the encoded query of the url, if any, to the signed header names and values.
    private fun buildQueryPair(
        ehts: String,
        md5Source: String,
        url: String
    ): Pair<String, String> {
        val query = Uri.parse(url).encodedQuery

        val queryPair = query?.let {
            Pair("$ehts;query", "$md5Source$it")
        }
        val pair = queryPair ?: Pair(ehts, md5Source)
        AsdkLog.d("ehts : ${pair.first}")
        AsdkLog.d("md5Source : ${pair.second}")
        return pair
    }

    fun buildPopForPost(
        headers: Map<String, String>?,
        postBody: String?,
        privateKey: PrivateKey? = null
    ): Flow<String> {
        var ehts = headers?.let { buildEhts(it) } ?: ""
        var md5Source = headers?.let { buildMd5Source(headers) } ?: ""
        // A null body leaves "body" out of the names, while an empty body still adds ";body".
        if (postBody != null) {
            val pair = buildBodyPair(ehts, md5Source, postBody, false)
            ehts = pair.first
            md5Source = pair.second
        }
        return PopJwtBuilder(
            ehts = ehts,
            edts = ShieldSignature.getHash(ShieldSignature.HashAlgorithm.SHA256, md5Source),
            lifetimeSeconds = popTokenTtl
        ).getJwt(privateKey).onEach {
            AsdkLog.d("jwt : %s", it)
        }
    }

    // Appends the body to the signed values; backslashes are stripped unless the body is kept as is.
    private fun buildBodyPair(
        ehts: String,
        md5Source: String,
        postBody: String,
        forPqForPost: Boolean
    ): Pair<String, String> {
        // When forPqForPost is false, every backslash is removed, so a\b hashes as ab; when it is
        // true, the body is used verbatim. Only buildPopForPost passes false.
        val md5SourceWithBody = md5Source + if (forPqForPost) postBody else postBody.replace("\\", "")
        // "body" is appended even when the names are empty, which gives ";body".
        val ehtsWithBody = "$ehts;body"
        return Pair(ehtsWithBody, md5SourceWithBody)
    }

    fun buildPopForPostWithBase64(
        headers: Map<String, String>,
        postBody: String,
        key: PrivateKey
    ): Flow<String> {
        val ehtsStr = buildEhts(headers)
        val md5SourceStr = buildMd5Source(headers)
        // The body is always appended here, and it is kept verbatim.
        val pair = buildBodyPair(ehtsStr, md5SourceStr, postBody, true)
        val ehtsWithBody = pair.first
        val md5SourceWithBody = pair.second
        val hash = ShieldSignature.getHashWithBase64(ShieldSignature.HashAlgorithm.SHA256, md5SourceWithBody)
        val jwtBuilder = PopJwtBuilder(
            ehts = ehtsWithBody,
            edts = hash,
            lifetimeSeconds = popTokenTtl
        )
        return jwtBuilder.getJwtBase64(key).onEach {
            // The token is logged at verbose level rather than debug.
            AsdkLog.v("jwt : %s", it)
        }
    }

    /**
     * This method takes no key, and getJwtBase64 is called without one; a body that is present is
     * kept verbatim.
     */
    fun buildPopWithBase64(
        headers: Map<String, String>,
        postBody: String?
    ): Flow<String> {
        var ehts = buildEhts(headers)
        var md5Source = buildMd5Source(headers)
        if (postBody != null) {
            val pair = buildBodyPair(ehts, md5Source, postBody, true)
            ehts = pair.first
            md5Source = pair.second
        }
        AsdkLog.d("ehts : $ehts")
        AsdkLog.d("md5Source : $md5Source")
        return PopJwtBuilder(
            ehts = ehts,
            edts = ShieldSignature.getHashWithBase64(ShieldSignature.HashAlgorithm.SHA256, md5Source),
            lifetimeSeconds = popTokenTtl
        ).getJwtBase64().onEach { AsdkLog.v("jwt : %s", it) }
    }
}
