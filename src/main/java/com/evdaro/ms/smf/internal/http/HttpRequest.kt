package com.evdaro.ms.smf.internal.http

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import android.webkit.URLUtil
import com.evdaro.ms.smf.internal.util.Carrier
import com.evdaro.ms.smf.internal.util.NetworkManager
import com.evdaro.ms.smf.internal.util.md5
import s.a.a
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection

/**
 * This class represents an HttpRequest
 */
internal class HttpRequest(
    private val context: Context,
    private var url: String,
    subscriptionId: Int?
) {

    companion object {
        // custom headers
        const val HTTP_HEADER_APP_ID = "X-App-ID"
        const val HTTP_HEADER_BRAND = "X-Brand"
        const val HTTP_HEADER_CLIENT_ID = "X-Client-ID"
        const val HTTP_HEADER_CLIENT_VERSION = "X-Client-Version"
        const val HTTP_HEADER_CORRELATION_ID = "X-Correlation-ID"

        // SPR header fields
        const val HTTP_HEADER_X_SPR_LOC = "x-spr-loc"
        const val HTTP_HEADER_X_SPR_DATE = "x-spr-date"
        const val HTTP_HEADER_X_SPR_DID = "x-spr-did"
        
        const val HTTP_HEADER_MSISDN = "msisdn"
        const val HTTP_HEADER_PIN = "pin"
        const val HTTP_HEADER_DATE = "Date"
        const val HTTP_HEADER_COOKIE = "Cookie"
        const val HTTP_HEADER_SET_COOKIE = "Set-Cookie"
        const val HTTP_HEADER_USER_AGENT = "User-Agent"
        const val HTTP_HEADER_AUTHORIZATION = "Authorization"
        const val HTTP_HEADER_CONTENT_TYPE = "Content-Type"
        const val HTTP_HEADER_CONTENT_MD5 = "Content-MD5"
        const val HTTP_HEADER_X_SPRINT_BUCKET = "X-Sprint-Bkt"
        const val HTTP_HEADER_ACTIVITY_ID = "activity-id"
        const val HTTP_HEADER_X_SPRINT_DEVICEID = "X-Sprint-DeviceId"

        // rate limiting
        const val HTTP_HEADER_X_RATE_LIMIT_LIMIT = "X-Rate-Limit-Limit"
        const val HTTP_HEADER_X_RATE_LIMIT_REMAINING = "X-Rate-Limit-Remaining"
        const val HTTP_HEADER_X_RATE_LIMIT_RESET = "X-Rate-Limit-Reset"
        
        const val HTTP_HEADER_APPLICATION_ID = "applicationId"

        // 429 Too many requests
        const val HTTP_TOO_MANY_REQUESTS = 429

        // 511 Network authentication required
        const val HTTP_NETWORK_AUTHENTICATION_REQUIRED = 511

        // SPR Date
        val SPR_DATE_FORMATTER: DateFormat = SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US)

        // http methods
        const val HTTP_METHOD_DELETE = "DELETE"
        const val HTTP_METHOD_GET = "GET"
        const val HTTP_METHOD_POST = "POST"
        const val HTTP_METHOD_PUT = "PUT"

        const val CONTENT_TYPE_FORM_URLENCODED = "application/x-www-form-urlencoded"
        const val CONTENT_TYPE_APPLICATION_JSON = "application/json"

        private const val READ_TIMEOUT_MILLIS = 1000 * 65
        private const val CONNECT_TIMEOUT_MILLIS = 1000 * 65

        val DEFAULT_USER_AGENT =
                ("Mozilla/5.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + " Build/" + Build.ID +
                        "; SMF/6.7.0; M/" + Build.MANUFACTURER +
                        ") AppleWebkit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30")

        val NO_TOUCH_USER_AGENT =
                ("Mozilla/5.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + " Build/" + Build.ID +
                        "; SMF/6.7.0; M/" + Build.MANUFACTURER +
                        ") AppleWebkit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30 noTouch")

        /**
         * Returns null on any failure, including an unreadable stream, so callers cannot tell a
         * failed read from a failed connection. Error codes are still returned as a response with
         * the error body.
         */
        private fun parseResponse(connection: HttpURLConnection): HttpResponse? {
            try {
                val response = HttpResponse()

                // retrieve the response code
                val respCode = connection.responseCode
                response.code = respCode
                a.a("Response code: %s", respCode)

                // retrieve the response headers
                for (headers in connection.headerFields) {
                    // Skips the status-line entry, whose key is null in HttpURLConnection's header
                    // map, and fields with no values.
                    if (headers.value != null && !headers.value.isNullOrEmpty() && !headers.key.isNullOrEmpty()) {
                        response.addResponseHeader(headers.key, headers.value)
                        a.a("Response header: field=%s", headers.key)
                    }
                }

                val contentLength = connection.contentLength
                a.a("Response content-length: %s", contentLength)

                // error responses are read from the error stream, all others from the input stream
                val inputStream = if (respCode >= 400) {
                    // errorStream can be null when the server sends no error body; the response
                    // then carries the error code with an empty body.
                    connection.errorStream
                } else {
                    connection.inputStream
                }

                // get the raw string back from HTTP response data
                val result = inputStream?.bufferedReader()?.use { it.readText() } ?: ""
                a.a("Response body: %s", result)
                response.body = result

                return response
            } catch (e: Exception) {
                a.d(e, "Failed to make http request")
                return null
            }
        }

        /**
         * Returns an encoded version of the requestor information
         */
        fun getEncodedDeviceRequestor(context: Context, subscriptionId: Int?): String {

            // Logs only the subscription id; the device identifier itself is never logged here.
            a.a("subscriptionId=%s", subscriptionId)

            // get the carrier information
            val carrier = Carrier.get(context, subscriptionId)

            // precedence to use IMEI, MEID, LTE IMSI, then the Android ID
            val imeiOrMeid = if (carrier.imei.isNotEmpty()) {
                "IMEI/" + carrier.imei
            } else if (carrier.meid.isNotEmpty()) {
                "MEID/" + carrier.meid
            } else if (carrier.lteImsi.isNotEmpty()) {
                "IMSI/" + carrier.lteImsi
            } else {
                // On this path the result is "ASN/" plus the Android ID, for example "ASN/abc"
                // becomes "QVNOL2FiYw==" after encoding.
                val id = Settings.Secure.getString(context.contentResolver, "android_id")
                if (id.isNotEmpty()) {
                    "ASN/$id"
                } else {
                    null
                }
            }

            // An empty string means no identifier was found; the init block then adds no device-id
            // header.
            return if (imeiOrMeid.isNullOrEmpty()) {
                ""
            } else {
                // convert the requestor to base 64 encoding with no newlines
                Base64.encodeToString(imeiOrMeid.toByteArray(Charset.forName("UTF-8")), Base64.NO_WRAP)
            }
        }

        fun buildUserAgentHeader(sdkVersionName: String, applicationVersionName: String): String {
            var modelName = Build.MODEL
            // Handle whitespaces in the model name
            try {
                // URL-encoding turns spaces into "+", so a model such as "Pixel 7" appears as
                // "Pixel+7" and does not break the space-separated agent tokens.
                modelName = URLEncoder.encode(Build.MODEL, "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                // keep the raw model name
            }

            return ("Mozilla/5.0 (Linux; U; Android " + Build.VERSION.RELEASE +
                    "; " + modelName + " Build/" + Build.ID +
                    "; SMF/6.7.0; M/" + Build.MANUFACTURER + "; S/"
                    + sdkVersionName + "; A/" + applicationVersionName +
                    ") AppleWebkit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30")
        }
    }

    /**
     * Returns the method, default is [HTTP_METHOD_GET]
     */
    var method: String = HTTP_METHOD_GET
        set(value) {
            // Any non-empty string is accepted; the connection rejects unknown methods only when
            // send() runs.
            if (value.isEmpty()) {
                throw IllegalArgumentException("HTTP method cannot be empty")
            }
            field = value
        }

    /**
     * Returns the headers
     */
    val headers: MutableMap<String, MutableList<String>> = mutableMapOf()

    /**
     * Returns the query parameters to be added to the HTTP request
     */
    val queryParameters: HashMap<String, String> = HashMap()

    /**
     * Returns the body
     */
    var body: String = ""
        set(value) {

            // An empty body is rejected, so a POST or PUT without a body keeps the default "" and
            // writes nothing.
            if (value.isEmpty()) {
                throw IllegalArgumentException("Body cannot be empty")
            }

            // add Content MD5 to the body
            addHeader(HTTP_HEADER_CONTENT_MD5, md5(value, false), true)
            field = value
        }

    private var hostnameVerifier: HostnameVerifier? = null

    var useOta = false

    init {

        if (url.isEmpty()) {
            throw IllegalArgumentException("URL cannot be empty")
        }

        // Only http and https URLs are accepted, so later URL parsing in getHostname, getPort and
        // getPath normally succeeds.
        if (!URLUtil.isValidUrl(url) || !(URLUtil.isHttpsUrl(url) || URLUtil.isHttpUrl(url))) {
            throw IllegalArgumentException("Illegal URL")
        }

        // add default headers
        addHeader(HTTP_HEADER_USER_AGENT, DEFAULT_USER_AGENT)
        // The device-id header is added only when an identifier was found, since addHeader ignores
        // empty values anyway.
        getEncodedDeviceRequestor(context, subscriptionId)
            .takeIf { it.isNotEmpty() }
            ?.let {
                addHeader(HTTP_HEADER_X_SPRINT_DEVICEID, it)
            }
    }

    /**
     * @see addHeader
     */
    fun addHeader(key: String, value: String?) = addHeader(key, value, false)

    /**
     * Adds an HTTP header with the specified field and value
     *
     * @param key The HTTP headers field
     * @param value The HTTP headers value
     * @param replace True if this header should override any existing. False other wise (default)
     */
    fun addHeader(
        key: String,
        value: String?,
        replace: Boolean = false
    ): HttpRequest {

        a.a("adding header: %s", key)

        if (key.isEmpty()) {
            throw IllegalArgumentException("Header key and value cannot be empty")
        }

        // headers with a missing value are silently ignored
        if (value.isNullOrEmpty()) {
            // Returns without change so optional values can be passed straight through; the key is
            // still checked first.
            return this
        }

        var headerValues = mutableListOf<String>()

        when {
            // With replace, the old list is dropped and a fresh one holds only the new value.
            replace -> headers.remove(key)
            // Appends to the existing list in place, so repeated calls build a multivalued header.
            headers.containsKey(key) -> headerValues = headers[key]!!
        }

        headerValues.add(value)
        headers[key] = headerValues

        return this
    }

    /**
     * Adds HTTP headers in bulk
     *
     * @param headersList A map of header/value list to be added
     */
    fun addHeaders(headersList: Map<String, List<String>>): HttpRequest {

        // An empty map throws, unlike addHeader, which tolerates empty values.
        if (headersList.isEmpty()) {
            throw IllegalArgumentException("Header key and value cannot be empty")
        }

        for ((headerName, headerValues) in headersList) {

            // retrieve any existing headers with the same name
            val values: MutableList<String>
            when {
                // Values are appended to the existing list without checking for empty strings or
                // duplicates.
                headers.containsKey(headerName) -> values = headers[headerName]!!
                else -> values = ArrayList(headerValues.size)
            }

            values.addAll(headerValues)
            headers[headerName] = values
        }

        return this
    }

    /**
     * Adds the given key/value parameter to the request query
     *
     * @param key
     * @param value
     */
    fun addQueryParameter(key: String, value: String?): HttpRequest {

        // sanity checks
        if (key.isEmpty()) {
            a.a("Key/value were empty, key=%s, value=%s", key, value)
            throw IllegalArgumentException("Parameter key and value cannot be empty")
        }

        // safety sanity check
        if (value.isNullOrEmpty()) {
            // Null or empty values are dropped rather than sent as "key=".
            return this
        }

        // encode the parameters
        try {
            val keyEncoded = URLEncoder.encode(key, "UTF-8")
            val valEncoded = URLEncoder.encode(value, "UTF-8")
            // The encoded key is the map key, so adding the same key again overwrites the earlier
            // value.
            queryParameters[keyEncoded] = valEncoded
        } catch (uee: UnsupportedEncodingException) {
            a.d(uee, "addQueryParameter(): Failed to encode parameter")
        }

        return this
    }

    /**
     * Adds parameters to be appended to the URL into StringBuilder
     *
     * @param parameters Bundle containing query parameters
     * @return Builder
     */
    fun addQueryParameters(parameters: Bundle): HttpRequest {
        for (parameterKey in parameters.keySet()) {
            // getString returns null for non-string entries, so those parameters are silently
            // skipped.
            addQueryParameter(parameterKey, parameters.getString(parameterKey))
        }
        return this
    }

    private fun buildQueryString(): String {
        val queryParams = StringBuilder()

        // build query url, if needed
        if (queryParameters.isNotEmpty()) {
            var first = true
            queryParams.append("?")
            // HashMap order is unspecified, so parameter order in the query string can vary
            // between runs.
            for ((key, value) in queryParameters) {
                if (first) {
                    first = false
                } else {
                    queryParams.append("&")
                }
                queryParams.append(key).append("=").append(value)
            }
        }

        return queryParams.toString()
    }

    /**
     * Returns the host name
     *
     * @return The host name
     */
    fun getHostname(): String? {
        try {
            return URL(url).host
        } catch (mue: MalformedURLException) {
            a.d(mue, "getHostname(): malformed url: %s", url)
        }

        return null
    }

    /**
     * Returns the port, will return a default value should we not be able to determine what the port
     * is specifically to be used
     */
    fun getPort(): Int {
        try {
            val parsedUrl = URL(url)
            // check to see if we have an explicit port
            val port = parsedUrl.port

            return if (port == -1) {
                // -1 here means that no explicit port was specified so we use the default
                // 80 for http, 443 for https
                parsedUrl.defaultPort
            } else {
                port
            }
        } catch (mue: MalformedURLException) {
            a.d(mue, "getHostname(): malformed url: %s", url)
        }

        // inspect the url and see if it contains https since that is the likeliness
        return if (url.contains("https")) {
            443
        } else {
            80
        }
    }

    /**
     * Return the url path if applicable
     */
    fun getPath(): String =
            try {
                val urlObj = URL(url)
                urlObj.path
            } catch (mue: MalformedURLException) {
                a.d(mue, "getHostname(): malformed url: %s", url)
                ""
            }

    /**
     * Gets the query string from the url concatenated with query parameters
     *
     * @return String representing the url starting from path and given query parameters
     */
    fun getPathAndQueryString(): String {
        return getPath() + buildQueryString()
    }

    /**
     * Makes an HTTP request to the configured endpoint
     */
    fun send(): HttpResponse? {

        // get an instance of the network manager
        val nm = NetworkManager.getInstance(context)

        try {
            // setup the connection and endpoint
            val requestUrl = url + buildQueryString()
            a.a("Request url: %s", requestUrl)
            a.a("Use OTA: %s", useOta)

            if (useOta) {
                // request a data session; the request is not made if none could be obtained
                if (!nm.requestDataSession()) {
                    // Returning here still runs the finally block, which releases a session that
                    // was never obtained.
                    return null
                }
            }

            val connection = NetworkManager.getInstance(context).openConnection(requestUrl, useOta)

            // set timeouts and network config
            connection.connectTimeout = CONNECT_TIMEOUT_MILLIS
            connection.readTimeout = READ_TIMEOUT_MILLIS

            // follow redirects
            connection.instanceFollowRedirects = true

            // do not use cache
            connection.useCaches = false

            connection.requestMethod = method
            // Set the hostname verifier
            hostnameVerifier?.let { if (connection is HttpsURLConnection) connection.hostnameVerifier = it }

            // add the final configured headers
            for (headers in this.headers) {
                a.a("Request header: key=%s", headers.key)

                // Multiple values use addRequestProperty so that each value is kept;
                // setRequestProperty would keep only the last one.
                if (headers.value.size > 1) {
                    // we have a multivalued header. This should be handled differently
                    for (v in headers.value) {
                        connection.addRequestProperty(headers.key, v)
                    }
                } else if (headers.value.size == 1) {
                    // we have a single header value, use normal set
                    connection.setRequestProperty(headers.key, headers.value[0])
                }
            }

            // need to enable writing to the stream
            if (method == HTTP_METHOD_POST || method == HTTP_METHOD_PUT) {
                connection.doInput = true
                connection.doOutput = true

                // this way we handle posts and puts
                if (body.isNotEmpty()) {
                    a.a("Request body: %s", body)
                    val os = connection.outputStream
                    val writer = BufferedWriter(
                        OutputStreamWriter(os, Charset.forName("UTF-8"))
                    )
                    writer.write(body)
                    writer.flush()
                    // Closing the writer also closes os; the second close has no further effect.
                    writer.close()
                    os.close()
                }
            } else {
                // all other methods, go normal without OutputStream
                connection.doInput = true
                connection.doOutput = false
            }

            connection.connect()

            // check to see how it went and parse the reply
            return parseResponse(connection)
        } catch (e: Exception) {
            a.d(e, "Failed to open a connection:")
            // All failures, including timeouts after 65 seconds, come back as null with no
            // exception raised.
            return null
        } finally {
            // only if this enabled do we have to release the data session
            if (useOta) {
                // release the data connection
                nm.releaseDataSession()
            }
        }
    }
}
