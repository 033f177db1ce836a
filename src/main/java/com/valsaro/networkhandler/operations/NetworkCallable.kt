/*
 * Runs one HTTP request through OkHttp and retries it under a Backoff policy until a returnable
 * response arrives, the call is terminated, or the retries run out. Builder-style apply and set
 * methods fill in the url, headers, payload, method, backoff and client before call() runs. call()
 * then loops over makeCall, which builds the request through rewriteUrl and prepare and maps
 * transport errors to SDK exceptions. Within that loop, handleException decides whether an error
 * ends the call, and backOffCall sleeps between attempts. Each instance uses the companion's
 * shared OkHttpClient unless it holds its own substituteClient, and its headers map and backoff
 * state persist across attempts.
 */
package com.valsaro.networkhandler.operations

import android.net.Network
import android.net.Uri
import androidx.annotation.Keep
import com.valsaro.commonssdk.models.RunTimeVariables
import com.valsaro.commonssdk.ntp.NetworkUtils
import com.valsaro.commonssdk.ntp.TimeManagerRepo
import com.valsaro.commonssdk.utils.toPrettyJsonStr
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider
import com.valsaro.exceptionhandlersdk.utils.AsdkFileLogger
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import com.valsaro.networkhandler.TmoCallable
import com.google.gson.GsonBuilder
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertPathValidatorException
import java.time.Duration
import java.util.Arrays
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLHandshakeException

@Keep
@Suppress("UnnecessaryVariable")
class NetworkCallable<T> : TmoCallable<Any> {
    /**
     * Written by asObservable with the duplicate tracker's result, and false until that runs.
     */
    override var isAdded: Boolean = false
    /**
     * Read after each backoff sleep and at the end of every loop pass in call(). Setting it stops
     * further retries but does not cancel a request that is already executing.
     */
    var terminate: Boolean = false
    private var keepAlive: Boolean = false
    override var name: String? = null
    /**
     * Holds the last HTTP status, or -1 after an exception from makeCall.
     */
    private var responseCode: Int = 0

    /**
     * When non-null, call() uses this client instead of the shared companion client;
     * setFollowRedirects fills it.
     */
    var substituteClient: OkHttpClient? = null
    override var preventDuplicates: Boolean = false

    /**
     * When non-null, makeCall sends it as an application/json body for every method except GET.
     */
    var payload: String? = null
    var url: String? = null // Base request url
    /**
     * prepare copies this map onto every request and also stores the client id here under
     * asdkReqId, so that entry stays in the map after the request.
     */
    val headers: MutableMap<String, String> = HashMap()

    private var connectTimeout: Long = CONNECT_TIMEOUT_MS
    private var readTimeout: Long = READ_TIMEOUT_MS
    /**
     * Holds the retry count and wait policy that call(), handleException and backOffCall all read;
     * applyBackoff replaces it as a whole.
     */
    private var backoff: Backoff = Backoff(maxRetries = DEFAULT_RETRY_COUNT, maxToleranceWait = DEF_RETRY_PERCENT)
    /**
     * makeCall compares this case-insensitively; any method other than POST, PUT or GET is sent
     * uppercased.
     */
    var requestMethod: String = HTTP_GET_METHOD
    private var chunkSize: Int = -1

    /**
     * Sleeps for the policy's next wait between attempts. nextBackoffInMills is asked on every
     * call, even when no retries are left, but the sleep only happens while retries is positive.
     * The latch is never counted down, so await always runs the full wait unless the thread is
     * interrupted. An interrupt restores the thread's interrupt flag and zeroes retries, which
     * ends the loop in call().
     */
    private fun backOffCall(currentResponse: Response?) {
        backoff.nextBackoffInMills().let { backoffWait ->
            try {
                if (backoff.retries > 0) {
                    AsdkLog.d("There are ${backoff.retries} retries left for $url. Sleeping for ${backoffWait}ms")

                    val latch = CountDownLatch(1)
                    latch.await(backoffWait, TimeUnit.MILLISECONDS)
                    // If terminate was set during the sleep, the passed response, if any, is
                    // closed before returning.
                    if (terminate) {
                        currentResponse?.close()
                        return
                    }
                }
            } catch (ie: InterruptedException) {
                AsdkLog.d(ie.toString())
                Thread.currentThread().interrupt()
                backoff.retries = 0
            }
        }
    }

    /**
     * Builds and executes a single request and returns OkHttp's response unclosed, so the caller
     * must close it. Transport errors are rethrown as SDK exceptions, which leaves the retry
     * decision to call() and handleException.
     */
    @Throws(Exception::class)
    private fun makeCall(url: String, client: OkHttpClient): Response? {
        var response: Response?
        val body = payload?.toRequestBody(JSON)
        val startMs = TimeManagerRepo.getCurrentTime()
        this.url = url
        val requestBuilder = Request.Builder()
        // The request goes out with its query parameters sorted, while logs and error messages use
        // the url exactly as given.
        val uri = rewriteUrl(url)

        if (body != null) {
            // With a body, GET ignores the body and any other method sends it.
            when (requestMethod.lowercase(Locale.getDefault())) {
                "post" -> {
                    prepare(requestBuilder, url, payload)
                    requestBuilder.url(uri.toString()).post(body)
                }
                "put" -> {
                    prepare(requestBuilder, url, payload)
                    requestBuilder.url(uri.toString()).put(body)
                }
                "get" -> {
                    prepare(requestBuilder, url, null)
                    requestBuilder.url(uri.toString())
                }
                else -> {
                    prepare(requestBuilder, url, payload)
                    // Example: requestMethod "patch" with a payload sends PATCH with the JSON
                    // body.
                    requestBuilder.url(uri.toString()).method(requestMethod.uppercase(Locale.ROOT), body)
                }
            }
        } else {
            // Without a body, GET and HEAD are sent as is and other methods carry an empty body.
            prepare(requestBuilder, url, null)
            val method = requestMethod.uppercase(Locale.ROOT)
            // Example: "delete" without a payload becomes DELETE with a zero-length body that has
            // no content type. OkHttp rejects a null body for methods that require one, such as
            // POST.
            requestBuilder.url(uri.toString()).method(method, if (method == "GET" || method == "HEAD") null else "".toRequestBody(null))
        }
        val request = requestBuilder.build()
        // The two specific catches must come before the IOException branch, because both are
        // IOException subclasses and would otherwise be caught there.
        try {
            response = client.newCall(request).execute()
        } catch (e: SocketTimeoutException) {
            ExceptionHandler.getInstance()
                .getCustomException(ExceptionCode.TMO_ERROR_NETWORK_TIMEOUT, ExceptionCode.TMO_ERROR_NETWORK_TIMEOUT.errorDescription + " '$url'")
                .let { throw it }
        } catch (e: UnknownHostException) {
            // The message carries NetworkUtils' dump of the current DNS table.
            val message = "DNS failed in NetworkCallable '$url' ${NetworkUtils.dumpDNSTableToString()}."
            ExceptionHandler.getInstance()
                .getSystemException(ExceptionCode.DNS_LOOKUP_EXCEPTION, message)
                .let { throw it }
        } catch (e: IOException) {
            // A TLS handshake failure zeroes retries, so handleException rethrows it instead of
            // retrying.
            if ((e as Any) is CertPathValidatorException || e is SSLHandshakeException) {
                backoff.retries = 0
            }
            ExceptionHandler.getInstance().getIOException(e, e.message ?: "NetworkCallable.makeCall: Unknown ioException").let { throw it }
        }
        responseCode = if (response != null) {
            response.code
        } else {
            -1
        }
        if (AsdkLog.isDebug) {
            // Elapsed time uses TimeManagerRepo's clock at both ends and is measured only when
            // AsdkLog.isDebug is set.
            val requestTime = TimeManagerRepo.getCurrentTime() - startMs
            printNetworkCall(url, request.headers, payload, response, requestTime)
        }

        return response
    }

    /**
     * Logs one debug block with the url, request headers, masked request JSON, status, masked
     * response body and duration.
     */
    private fun printNetworkCall(url: String, headers: Headers, reqbody: String?, response: Response?, time: Long) {
        StringBuilder("\n<----------------- Network Call: ----------------->\n")
            .append("Url:  " + url + "\n")
            .append(headers.toString()).apply {
                reqbody?.let {
                    append("Req Body: " + AsdkLog.parseAndMaskJson(it).toPrettyJsonStr() + "\n")
                }
                append("\nRes Code: ${response?.code} ")
                response?.let { resp ->
                    val body = resp.peekBody(65536L)
                    try {
                        body.string().also { bodyStr ->
                            val masked = AsdkLog.parseAndMaskJson(bodyStr)
                            // Falls back to the masked string when pretty-printing yields null.
                            append("\nRes Body: ".plus(masked.toPrettyJsonStr() ?: masked))
                        }
                    } catch (e: Exception) {
                        // If reading or masking throws, the ResponseBody object's toString is
                        // logged instead of its content.
                        append("\nRes Body: ".plus(body))
                    }
                }
            }.append("\nReq Time: ${time}ms").append("\n<----------------- End Call:     ----------------->\n").toString().let {
                AsdkLog.d(message = it)
            }
    }

    private fun recordResponse(response: Response) {
        StringBuilder().append("HTTP Code: ")
            .append("" + response.code)
            .append(" - Timing: ")
            .append("" + (response.receivedResponseAtMillis - response.sentRequestAtMillis) + "ms\n")
            .append("Url: ")
            .append(response.request.url.toString() + "\n")
            .append("  Request body: ")
            .append(payload)
            .append("\n")
            .append("  Response body: ")
            .append(response.peekBody(4096).string())
            .append("\n")
            .toString().let {
                AsdkFileLogger.getTmoFileLogger(AsdkContextProvider.context, javaClass.simpleName)?.appendString(it)
            }
    }

    /**
     * Puts the url into a canonical form in which the query parameters are sorted alphabetically.
     */
    private fun rewriteUrl(urlString: String): Uri {
        return Uri.parse(urlString)?.let { uri ->
            uri.queryParameterNames.let { names ->
                val builder = Uri.EMPTY.buildUpon()
                if (names.isNotEmpty()) {
                    builder.scheme(uri.scheme)
                    builder.authority(uri.authority)
                    uri.pathSegments.forEach {
                        builder.appendPath(it)
                    }
                    names.toTypedArray().let { nameArray ->
                        Arrays.sort(nameArray)
                        nameArray.forEach { name ->
                            uri.getQueryParameters(name).forEach { value ->
                                builder.appendQueryParameter(name, value)
                            }
                        }
                    }
                    builder.build()
                } else {
                    uri
                }
            }
        }!!
    }

    /**
     * Returns the first response whose status is 2xx or at least 400, unclosed for the caller; 1xx
     * and 3xx responses are closed and retried. An exception from makeCall propagates once retries
     * is 1 or less; otherwise it counts as a failed attempt. Returns null when the loop ends
     * without such a response.
     */
    @Throws(ASDKException::class)
    override fun call(): Any? {
        // Network availability is checked once before the loop, not before each retry.
        if (NetworkUtils.isNetworkAvailable) {
            AsdkLog.d("Will try ${backoff.retries} times for $url")
            while (true) {
                url?.let { tempUrl ->
                    (substituteClient ?: client).let { netClient ->
                        var response: Response?
                        try {
                            response = makeCall(tempUrl, netClient)
                        } catch (e: java.lang.Exception) {
                            handleException(e)
                            response = null
                        }
                        response?.apply {
                            // Example: a 404 or 500 is returned at once with no retry, while a 304
                            // is closed and retried.
                            if (this.isSuccessful || this.code >= 400) {
                                return this
                            } else {
                                close()
                                backOffCall(this)
                                // Leaves the let block and skips the second backOffCall below, so
                                // each pass sleeps only once.
                                return@let
                            }
                        }
                        // client call failed
                        backOffCall(response)
                    }
                } ?: run {
                    // A null url is caught on the first pass, so MISSING_INPUT is thrown before
                    // any request is sent.
                    AsdkLog.e("Network calls cannot have a null url.")
                    ExceptionHandler.getInstance()
                        .getCustomException(ExceptionCode.MISSING_INPUT, "url cannot be null")
                        .let { throw it }
                }
                // Loop exit relies on terminate or backoff.retries dropping; the shown code only
                // zeroes it on certificate or handshake errors or an interrupt.
                if (terminate || backoff.retries <= 0) break
            }
        } else {
            ExceptionCode.NO_NETWORK.let { throw CustomException.NoNetworkException(it.errorCode, it.errorDescription) }
        }

        // Reached when retries are used up or the call is terminated without a returnable response.
        return null
    }

    /**
     * Records the failure and rethrows when retries is 1 or less. With more retries left it
     * returns, so call() backs off and tries again.
     */
    private fun handleException(e: java.lang.Exception) {
        responseCode = -1
        if (backoff.retries <= 1) {
            throw e
        }
    }

    /**
     * Only headers are applied to the builder. When RunTimeVariables has a client id, it is first
     * written into this instance's headers map, where it stays for later attempts.
     */
    fun prepare(requestBuilder: Request.Builder, url: String, payload: String?) {
        RunTimeVariables.getInstance().clientId?.let {
            headers["asdkReqId"] = it
        }
        headers.forEach {
            requestBuilder.addHeader(it.key, it.value)
        }
    }

    @Keep
    fun setFollowRedirects(followRedirects: Boolean): NetworkCallable<T> {
        // Builds from substituteClient when set, else from the shared companion client, and keeps
        // the result as this callable's substituteClient, so other NetworkCallables are unchanged.
        val newClient = (substituteClient?.newBuilder() ?: client.newBuilder()).apply {
            // Plain redirects and redirects between HTTP and HTTPS are both set to the same value.
            followRedirects(followRedirects)
            followSslRedirects(followRedirects)
        }
        substituteClient = newClient.build()
        return this
    }

    fun setTimeouts(connectTimeout: Long, readTimeout: Long): NetworkCallable<T> {
        this.connectTimeout = connectTimeout
        this.readTimeout = readTimeout
        return this
    }

    fun setChunkedMode(chunkSize: Int): NetworkCallable<T> {
        this.chunkSize = chunkSize
        return this
    }

    /**
     * Replaces the whole map, including any asdkReqId stored by an earlier prepare; prepare adds
     * it back on the next attempt.
     */
    fun applyHeaders(pHeaders: Map<String, String>): NetworkCallable<T> {
        this.headers.clear()
        this.headers.putAll(pHeaders)
        return this
    }

    /**
     * Adds or overwrites one header and keeps the rest.
     */
    fun applyHeaders(key: String, value: String) = apply {
        this.headers[key] = value
    }

    /**
     * A count set earlier with applyNumberOfRetries is lost here, since it changed the Backoff
     * being replaced.
     */
    fun applyBackoff(backoff: Backoff): NetworkCallable<T> {
        this.backoff = backoff
        return this
    }

    fun applyPayload(payload: String) = apply { this.payload = payload }
    fun applyUrl(url: String) = apply { this.url = url }
    fun applyRequestMethod(reqMethod: String) = apply { this.requestMethod = reqMethod }
    fun applyKeepAlive(keepAlive: Boolean) = apply { this.keepAlive = keepAlive }
    /**
     * Changes the current Backoff in place, so it must be called after applyBackoff to take
     * effect.
     */
    fun applyNumberOfRetries(numOfRetries: Int) = apply { this.backoff.retries = numOfRetries }

    @Throws(ASDKException::class)
    fun addHeader(key: String, value: String) {
        headers.put(key, value)
    }

    companion object {
        private const val TAG = "NetworkCallable"
        private val DEBUG = false
        const val HTTP_POST_METHOD = "POST"
        const val HTTP_GET_METHOD = "GET"
        private val ERR_CODES = intArrayOf(502, 405, 408, 400, 413, 403, 200, 410, 301, 408, 204, 504, 411, 414, 404, 205)
        private const val DEF_RETRY_PERCENT = 0.25
        private const val DEFAULT_RETRY_COUNT = 3
        private const val CONNECT_TIMEOUT_MS: Long = 15000
        private const val READ_TIMEOUT_MS: Long = 15000
        private const val TOO_FING_LONG_MS: Long = 60000
        private val JSON = "application/json".toMediaTypeOrNull()
        private lateinit var client: OkHttpClient
        private val gson = if (AsdkLog.isDebug) GsonBuilder().setPrettyPrinting().create() else null

        @Keep
        fun createNewClientFromNetwork(network: Network): OkHttpClient? {
            return try {
                client.newBuilder().also {
                    it.socketFactory(network.socketFactory)
                    it.retryOnConnectionFailure(true)
                    it.connectTimeout(Duration.ofSeconds(2L))
                    it.callTimeout(Duration.ofSeconds(2L))
                }.build()
            } catch (e: Exception) {
                (e.message ?: e.javaClass.simpleName).also { message ->
                    AsdkLog.d(message)
                }
                null
            }
        }

        /**
         * Runs when the class is initialized, so client is set before any instance or
         * createNewClientFromNetwork reads it. Connect, read and write each time out after 15000
         * ms.
         */
        init {
            client = OkHttpClient().newBuilder().apply {
                connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                writeTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            }.build()
        }
    }
}
