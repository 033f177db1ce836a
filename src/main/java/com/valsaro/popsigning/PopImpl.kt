/*
 * PopImpl implements PopAgent by turning request data (a URL, a header map, a body, or an
 * HttpURLConnection) into a proof-of-possession signature string built by IAMHttpUtils. The public
 * methods gather headers, and in the Base64 variants may add "http-method" and "uri" entries
 * through addExtraHeadersForBase64. They then block the caller with runBlocking until the flow
 * from IAMHttpUtils yields its single value. Plain variants call buildPopForGet or
 * buildPopForPost, optionally with a caller-supplied PrivateKey, while Base64 variants call
 * buildPopWithBase64. The only state is httpUtils, fixed at construction and shared by all calls
 * on the instance.
 */
package com.valsaro.popsigning

import android.content.Context
import android.net.Uri

import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler
import com.valsaro.exceptionhandlersdk.utils.AsdkLog

import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.security.PrivateKey

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.single

class PopImpl : PopAgent {
    /**
     * Assigned once by whichever constructor runs; the pracrId overload only forwards its argument
     * to IAMHttpUtils.
     */
    private val httpUtils: IAMHttpUtils

    constructor() : super() {
        httpUtils = IAMHttpUtils()
    }

    constructor(pracrId: Long) : super() {
        httpUtils = IAMHttpUtils(pracrId)
    }

    /**
     * @param client the HTTP connection to extract headers from.  It is returned as an instance
     * of LinkedHashMap to preserve order.
     */
    private fun getHeaders(
        client: HttpURLConnection,
        isBase64: Boolean,
        includeHttpMethod: Boolean
    ): LinkedHashMap<String, String> {
        // Insertion order matters: the "http-method" and "uri" entries added for Base64 come
        // first, followed by the connection's request properties in their iteration order.
        val headers = LinkedHashMap<String, String>()
        if (isBase64) {
            // Passing null as the method suppresses the "http-method" entry, so includeHttpMethod
            // false yields only "uri" plus the connection's properties.
            addExtraHeadersForBase64(
                headers,
                if (includeHttpMethod) client.requestMethod else null,
                client.url.toString()
            )
        }
        // A header may carry several values; they are joined with ", "
        for ((key, value) in client.requestProperties)
        {
            for (subval in value) {
                // Example: a property "Accept" with values ["a", "b"] takes the null branch for
                // "a", then becomes "a, b".
                val existingVal = headers[key]
                if (existingVal == null) {
                    headers[key] = subval
                } else {
                    headers[key] = "$existingVal, $subval"
                }
            }
        }
        return headers
    }

    /**
     * Mutates the supplied map in place and returns that same instance, so callers pass a copy
     * when the original must stay untouched.
     */
    fun addExtraHeadersForBase64(
        headers: MutableMap<String, String>,
        httpMethod: String?,
        url: String?
    ): Map<String, String> {
        // Shadows the parameter so the decoded form can be kept and reused for the substring
        // below.
        var url = url
        if (httpMethod != null) {
            headers["http-method"] = httpMethod
        }
        if (url != null) {
            val uriObj: URL
            try {
                url = Uri.decode(url)
                uriObj = URL(url)
            } catch (e: MalformedURLException) {
                AsdkLog.e(e, "while trying to create URL object for %s", url)
                // A malformed URL is logged and rethrown as an ILLEGAL_STATE system exception from
                // ExceptionHandler, so callers never see MalformedURLException.
                throw ExceptionHandler.getInstance().getSystemException(ExceptionCode.ILLEGAL_STATE, e.message)
            }
            val authority = uriObj.authority
            val authStartPos = url.indexOf(authority)
            // Everything after the authority is kept, including any query string, not just the
            // path component.
            val path = url.substring(authStartPos + authority.length)
            headers["uri"] = path
        }
        return headers
    }

    override fun signGetWithPop(url: String?, additionalHeaders: Map<String, String>?): String {
        AsdkLog.v("GET pop_sign url : $url")
        AsdkLog.v("GET pop_sign headers : $additionalHeaders")
        // runBlocking holds the calling thread until the flow completes; single() throws if the
        // flow emits no value or more than one.
        return runBlocking {
            httpUtils.buildPopForGet(url, additionalHeaders).single()
        }
    }

    override fun signGetWithPop(
        url: String?,
        additionalHeaders: Map<String, String>?,
        context: Context,
        privateKey: PrivateKey
    ): String {
        AsdkLog.v("POST pop_sign url : $url")
        AsdkLog.v("GET pop_sign headers : $additionalHeaders")
        // Same as the two-argument GET form, but signs with the given privateKey instead of the
        // default chosen inside IAMHttpUtils.
        return runBlocking {
            httpUtils.buildPopForGet(url, additionalHeaders, privateKey).single()
        }
    }

    override fun signPostWithPop(additionalHeaders: Map<String, String>?, postBody: String?): String {
        AsdkLog.v("POST pop_sign headers : $additionalHeaders")
        AsdkLog.logV("POST pop_sign body : ", postBody)
        return runBlocking {
            // toMutableMap hands buildPopForPost a new map, so the caller's headers are never
            // altered; a null header map stays null.
            httpUtils.buildPopForPost(additionalHeaders?.toMutableMap(), postBody).single()
        }
    }

    override fun signPostWithPop(
        additionalHeaders: Map<String, String>?,
        postBody: String?,
        context: Context,
        privateKey: PrivateKey
    ): String {
        AsdkLog.v("POST pop_sign headers : $additionalHeaders")
        AsdkLog.logV("POST pop_sign body : ", postBody)
        return runBlocking {
            httpUtils.buildPopForPost(additionalHeaders?.toMutableMap(), postBody, privateKey).single()
        }
    }

    override fun signGetWithPop(client: HttpURLConnection, context: Context): String {
        return runBlocking {
            // Only the connection's request properties are signed here, with no "http-method" or
            // "uri" entries; the URL is passed separately.
            httpUtils.buildPopForGet(client.url.toString(), getHeaders(client, false, false)).single()
        }
    }

    override fun signGetWithPopWithBase64(client: HttpURLConnection): String {
        // Defaults to including the request method in the signed headers.
        return signGetWithPopWithBase64(client, true)
    }

    override fun signGetWithPopWithBase64(client: HttpURLConnection, includeMethod: Boolean): String {
        return runBlocking {
            // A GET has no body, so null is passed for it.
            httpUtils.buildPopWithBase64(getHeaders(client, true, includeMethod), null).single()
        }
    }

    override fun signPostWithPop(client: HttpURLConnection, postBody: String?, context: Context): String {
        return runBlocking {
            httpUtils.buildPopForPost(getHeaders(client, false, false), postBody).single()
        }
    }

    override fun signPostWithPopWithBase64(client: HttpURLConnection, postBody: String?): String {
        // Defaults to including the request method, as in the GET form.
        return signPostWithPopWithBase64(client, postBody, true)
    }

    override fun signPostWithPopWithBase64(client: HttpURLConnection, postBody: String?, includeMethod: Boolean): String {
        return runBlocking {
            httpUtils.buildPopWithBase64(getHeaders(client, true, includeMethod), postBody).single()
        }
    }

    override fun signGetWithPopWithBase64(url: String?, headers: Map<String, String>): String {
        return signGetWithPopWithBase64(url, headers, true)
    }

    override fun signPostWithPopWithBase64(headers: Map<String, String>, body: String?): String {
        return signPostWithPopWithBase64(headers, body, true)
    }

    /**
     * Returns a Base64 string of the GET headers
     */
    override fun signGetWithPopWithBase64(url: String?, additionalHeaders: Map<String, String>, addHttpMethod: Boolean): String {
        // The caller's map is copied first because addExtraHeadersForBase64 writes into whatever
        // map it receives.
        val headers = addExtraHeadersForBase64(additionalHeaders.toMutableMap(), if (addHttpMethod) "GET" else null, url)
        AsdkLog.v("GET pop_sign url : ${url}")
        AsdkLog.v("GET pop_sign headers : $headers")
        return runBlocking {
            // A second copy is made before handing the headers to buildPopWithBase64.
            httpUtils.buildPopWithBase64(headers.toMutableMap(), null).single()
        }
    }

    /**
     * Returns a Base64 string of the POST headers
     */
    override fun signPostWithPopWithBase64(
        additionalHeaders: Map<String, String>,
        postBody: String?,
        addHttpMethod: Boolean
    ): String {
        // No URL is available here, so only "http-method" can be added and no "uri" entry appears.
        val headers = addExtraHeadersForBase64(additionalHeaders.toMutableMap(), if (addHttpMethod) "POST" else null, null)
        AsdkLog.v("POST pop_sign headers : $headers")
        AsdkLog.logV("POST pop_sign body : ", postBody)
        return runBlocking {
            httpUtils.buildPopWithBase64(headers.toMutableMap(), postBody).single()
        }
    }

    /**
     * Returns a Base64 string of the PUT headers
     */
    override fun signPutWithPopWithBase64(
        additionalHeaders: Map<String, String>,
        postBody: String?,
        addHttpMethod: Boolean
    ): String {
        // As with POST, no URL is passed, so the signed headers carry no "uri" entry.
        val headers = addExtraHeadersForBase64(additionalHeaders.toMutableMap(), if (addHttpMethod) "PUT" else null, null)
        AsdkLog.v("PUT pop_sign headers : $headers")
        AsdkLog.logV("PUT pop_sign body", postBody)
        return runBlocking {
            httpUtils.buildPopWithBase64(headers.toMutableMap(), postBody).single()
        }
    }

    /**
     * Returns a Base64 string of the DELETE headers
     */
    override fun signDeleteWithPopWithBase64(url: String?, additionalHeaders: Map<String, String>, addHttpMethod: Boolean): String {
        // Unlike the body-carrying DELETE overload, this one derives a "uri" entry from the URL.
        val headers = addExtraHeadersForBase64(additionalHeaders.toMutableMap(), if (addHttpMethod) "DELETE" else null, url)
        AsdkLog.v("DELETE pop_sign url : ${url}")
        AsdkLog.v("DELETE pop_sign headers : $headers")
        return runBlocking {
            httpUtils.buildPopWithBase64(headers.toMutableMap(), null).single()
        }
    }

    /**
     * Returns a Base64 string of the DELETE headers
     */
    override fun signDeleteWithPopWithBase64(
        additionalHeaders: Map<String, String>,
        postBody: String?,
        addHttpMethod: Boolean
    ): String {
        // With a null URL, only the optional "http-method" of "DELETE" is added to the copied
        // headers before the body is signed.
        val headers = addExtraHeadersForBase64(additionalHeaders.toMutableMap(), if (addHttpMethod) "DELETE" else null, null)
        AsdkLog.v("DELETE pop_sign headers : $headers")
        AsdkLog.logV("DELETE pop_sign body", postBody)
        return runBlocking {
            httpUtils.buildPopWithBase64(headers.toMutableMap(), postBody).single()
        }
    }

    companion object
}
