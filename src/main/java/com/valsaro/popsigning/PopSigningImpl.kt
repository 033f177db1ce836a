/*
 * Turns an HTTP request into a proof-of-possession signature string. Headers come from an
 * HttpURLConnection or from a caller's map, may gain an http-method and a uri entry, and are
 * passed with the body (or null) to one shared IAMHttpUtils. Each signing method suspends on
 * first() of the flow that IAMHttpUtils returns, so it yields only the first value emitted. The
 * plain variants sign the headers as given, while the Base64 variants go through
 * addExtraHeadersForBase64. The connection-based variants read request properties, so they must
 * run before the connection is opened.
 */
package com.valsaro.popsigning

import android.net.Uri
import androidx.annotation.Keep
import com.valsaro.commonssdk.models.RunTimeVariables
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import kotlinx.coroutines.flow.first
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.security.PrivateKey

@Keep
class PopSigningImpl @JvmOverloads constructor(ttl:Long = RunTimeVariables.getInstance().popTokenTTL) : PopSigning {
    /**
     * There is one helper per instance, so every signature from this object uses the same ttl.
     */
    private val iamHttpUtils: IAMHttpUtils = IAMHttpUtils(ttl)
    /**
     * Mutates and returns the same map. The uri entry is the percent-decoded URL with everything
     * up to and including the first occurrence of its authority cut off. For an authority of
     * host:8443 followed by /a/b?x=1, the entry is /a/b?x=1, query included. A malformed URL is
     * logged and rethrown as an ILLEGAL_STATE system exception.
     */
    private fun addExtraHeadersForBase64(
        headers: MutableMap<String, String>,
        httpMethode: String?,
        uri: String?
    ): Map<String, String> {
        httpMethode?.let {
            headers["http-method"] = it
        }
        // Callers that sign a body pass null here, so only the method entry, if any, is added.
        if (uri == null) return headers
        var head = uri
        try {
            head = Uri.decode(uri)
            val urlObj = URL(head)
            val authority = urlObj.authority
            val index = head.indexOf(authority)
            head = head.substring(index + authority.length)
            headers["uri"] = head
        } catch (e: MalformedURLException) {
            AsdkLog.e(e, "while trying to create URL object for %s", head)
            throw ExceptionHandler.getInstance()
                .getSystemException(ExceptionCode.ILLEGAL_STATE, e.message)
        }
        return headers
    }
    /**
     * The extra entries go in first, then request properties are merged. A property listed with
     * values a and b becomes "a, b", and a property with the same name as an extra entry is
     * appended to it with the same separator.
     */
    private suspend fun getHeaders(
        connection: HttpURLConnection,
        forBase64: Boolean,
        onlyMethod: Boolean
    ): Map<String, String> {
        val headers = mutableMapOf<String, String>()
        if (forBase64) {
            addExtraHeadersForBase64(
                headers,
                if (onlyMethod) connection.requestMethod else null,
                connection.url.toString()
            )
        }
        for (entry in connection.requestProperties) {
            val key = entry.key
            for (value in entry.value) {
                val existingValue = headers[key]
                if (existingValue == null) {
                    headers[key] = value
                } else {
                    headers[key] = "$existingValue, $value"
                }
            }
        }
        return headers
    }
    /**
     * Reading this may generate and store a new device key pair when none is stored.
     */
    override val devicePublicKeyString: String
        get() = RsaKeyPairHelper.devicePublicKeyString

    /**
     * Signs only the connection's request properties; no method or uri entry is added, and no
     * private key is passed.
     */
    @Throws(Exception::class)
    override suspend fun signPostWithPop(connection: HttpURLConnection, body: String): String = iamHttpUtils.buildPopForPost(getHeaders(connection, false, false), body).first()

    @Throws(Exception::class)
    override suspend fun signPostWithPop(
        headers: Map<String, String>,
        body: String,
        devicePrivateKey: PrivateKey?,
    ): String {
        // Only header names and the body size are logged, so no credentials end up in the log
        AsdkLog.v(POST_POP_SIGN_HEADER + headers.keys)
        AsdkLog.v(POST_POP_SIGN_BODY + body.length)
        return iamHttpUtils.buildPopForPost(headers, body, devicePrivateKey).first()
    }

    /**
     * Copies the caller's map so it is left untouched. Only the method entry can be added, since
     * there is no URL.
     */
    @Throws(Exception::class)
    override suspend fun signPutWithPopWithBase64(
        requestHeaders: Map<String, String>,
        body: String,
        doUseHttpMethod: Boolean
    ): String {
        val headers = addExtraHeadersForBase64(
            requestHeaders.toMutableMap(),
            if (doUseHttpMethod) METHOD_PUT else null,
            null
        )
        return iamHttpUtils.buildPopWithBase64(headers, body).first()
    }

    @Throws(Exception::class)
    override suspend fun signDeleteWithPopWithBase64(
        requestHeaders: Map<String, String>,
        body: String,
        doUseHttpMethod: Boolean
    ): String {
        val headers = addExtraHeadersForBase64(
            requestHeaders.toMutableMap(),
            if (doUseHttpMethod) METHOD_DELETE else null,
            null
        )
        return iamHttpUtils.buildPopWithBase64(headers, body).first()
    }

    @Throws(Exception::class)
    override suspend fun signPostWithPopWithBase64(
        requestHeaders: Map<String, String>,
        body: String,
        doUseHttpMethod: Boolean
    ): String {
        val headers = addExtraHeadersForBase64(
            requestHeaders.toMutableMap(),
            if (doUseHttpMethod) METHOD_POST else null,
            null
        )
        return iamHttpUtils.buildPopWithBase64(headers, body).first()
    }

    /**
     * Unlike the body variants, the uri entry here comes from url, and the body passed on is null.
     */
    @Throws(Exception::class)
    override suspend fun signDeleteWithPopWithBase64(
        url: String,
        requestHeaders: Map<String, String>,
        doUseHttpMethod: Boolean
    ): String {
        val headers = addExtraHeadersForBase64(
            requestHeaders.toMutableMap(),
            if (doUseHttpMethod) METHOD_DELETE else null,
            url
        )
        return iamHttpUtils.buildPopWithBase64(headers, null).first()
    }

    @Throws(Exception::class)
    override suspend fun signGetWithPop(
        urlStr: String,
        headers: Map<String, String>,
        devicePrivateKey: PrivateKey?
    ): String = iamHttpUtils.buildPopForGet(urlStr, headers, devicePrivateKey).first()

    /**
     * The full URL goes to buildPopForGet as its own argument instead of as a uri header.
     */
    @Throws(Exception::class)
    override suspend fun signGetWithPop(connection: HttpURLConnection): String = iamHttpUtils.buildPopForGet(connection.url.toString(), getHeaders(connection, false, false)).first()

    @Throws(Exception::class)
    override suspend fun signGetWithPopWithBase64(
        connection: HttpURLConnection,
        doUseHttpMethod: Boolean
    ): String = iamHttpUtils.buildPopWithBase64(getHeaders(connection, true, doUseHttpMethod), null).first()

    @Throws(Exception::class)
    override suspend fun signGetWithPopWithBase64(
        url: String,
        requestHeaders: Map<String, String>,
        doUseHttpMethod: Boolean
    ): String {
        val headers = addExtraHeadersForBase64(
            requestHeaders.toMutableMap(),
            if (doUseHttpMethod) METHOD_GET else null,
            url
        )
        return iamHttpUtils.buildPopWithBase64(headers, null).first()
    }

    @Throws(Exception::class)
    override suspend fun signPostWithPopWithBase64(
        connection: HttpURLConnection,
        body: String,
        doUseHttpMethod: Boolean
    ): String = iamHttpUtils.buildPopWithBase64(getHeaders(connection, true, doUseHttpMethod), body).first()

    companion object {
        private const val GET_POP_SIGN_HEADER = "GET pop_sign headers : "
        private const val POST_POP_SIGN_HEADER = "POST pop_sign headers : "
        private const val POST_POP_SIGN_BODY = "POST pop_sign body : "
        // Values written to the http-method entry when a caller sets doUseHttpMethod.
        private const val METHOD_GET = "GET"
        private const val METHOD_POST = "POST"
        private const val METHOD_PUT = "PUT"
        private const val METHOD_DELETE = "DELETE"
    }
}
