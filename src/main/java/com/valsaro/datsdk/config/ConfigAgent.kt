/*
 * Fetches a signed feature configuration from a server endpoint chosen by the runtime environment,
 * checks the token's RSA signature against certificates cached in encrypted shared preferences,
 * and returns the decoded feature config as a JSON string, logging each network step into REM
 * report flows. getConfiguration sends a POST whose headers carry the authorization token and a
 * PoP signature, then looks up the certificate named by the token header's kid. If no certificate
 * is cached, or the signature check fails, makeVerificationCall fetches the key set and
 * parsePublicKeyData stores each certificate under its kid before verification is tried again. The
 * companion's sessionActionBuilder is shared state: createSessionAction replaces it before each
 * call, and the response and error handlers read it. Network and parse errors reach onErrorReturn,
 * which emits an empty string instead of an error.
 */
package com.valsaro.datsdk.config

import android.content.Context
import android.util.Base64
import androidx.annotation.Keep
import com.valsaro.commonssdk.models.GeneralRequest
import com.valsaro.commonssdk.models.RunTimeVariables
import com.valsaro.commonssdk.ntp.NetworkTime
import com.valsaro.commonssdk.sessionaction.SessionAction
import com.valsaro.commonssdk.utils.AppLocale
import com.valsaro.commonssdk.utils.DeviceUtils
import com.valsaro.datsdk.config.model.ConfigRequest
import com.valsaro.environmentsdk.EnvironmentSdkImpl
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import com.valsaro.networkhandler.operations.NetworkCallable
import com.valsaro.popsigning.CryptoUtils
import com.valsaro.popsigning.PopImpl
import com.valsaro.popsigning.RsaKeyPairHelper
import com.valsaro.remmodule.GenerateRemReport
import com.valsaro.remmodule.PrimaryAppParams
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import okhttp3.Response
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.security.Signature
import java.security.SignatureException
import java.security.cert.CertificateFactory
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Used as a process-wide singleton through getInstance; the class and getBody are open so a
 * subclass can change the request body.
 */
@Keep
open class ConfigAgent {

    /**
     * Counts key refetches started by failed verification; reset to 0 only by a successful
     * verification, so at most one refetch happens between successes.
     */
    private var count = 0

    var useRefactor = false

    @Keep
    companion object {

        private const val NETWORK_PROCESS: String = "Config call"
        private const val CONFIG_VERIFICATION_CALL: String = "Config Verification call"
        /**
         * Both PATH and VERIFICATION_API are keys passed to EnvironmentSdkImpl to resolve the real
         * URL for the current environment.
         */
        private const val PATH: String = "API_CONFIGURATION_SERVICE"
        private const val VERIFICATION_API: String = "API_VERIFICATION_CONFIGURATION_SERVICE"
        private const val OS_VERSION = "os_version"
        private const val SECURE_STORAGE_PREF = "sdk_rsakeykpair"
        private const val KID = "kid"
        private const val KEY_FEATURE_CONFIG = "feature_config"
        private const val KEYS = "keys"
        private const val X5C = "x5c"
        private const val SDK_VERSION = "sdk_version"
        /**
         * PLATFORM goes into the request body; KEY_FEATURE_CONFIG_RESPONSE is both the key read
         * from the token payload and the single key of the JSON that processJWTData returns.
         */
        const val PLATFORM = "Android"
        const val KEY_FEATURE_CONFIG_RESPONSE = "featureconfig"

        /**
         * Volatile so the double-checked locking in getInstance sees a fully constructed instance
         * from any thread.
         */
        @Volatile
        private var agent : ConfigAgent? = null

        @Keep
        @JvmStatic
        fun getInstance(): ConfigAgent {
            return agent ?: synchronized(this){
                agent ?: ConfigAgent().also { agent = it }
            }
        }
        /**
         * Lives in the companion, so every ConfigAgent shares one builder; reading it before the
         * first createSessionAction throws UninitializedPropertyAccessException, which is why the
         * error path checks isSessionActionBuilderReady first.
         */
        lateinit var sessionActionBuilder: SessionAction.Builder

        private fun isSessionActionBuilderReady() = ::sessionActionBuilder.isInitialized
    }

    /**
     * Separate callables for the config and verification requests, so configuring the verification
     * call while the config response is handled does not change the config call's settings.
     */
    private val networkCallable: NetworkCallable<Any> = NetworkCallable()
    private val verificationNetworkCallable: NetworkCallable<Any> = NetworkCallable()

    /**
     * Emits one string: the feature config JSON when the token verified against an already cached
     * key, otherwise an empty string. When no key is cached, the verification call and its retry
     * run on their own subscription, and this emission stays empty.
     */
    fun getConfiguration(context: Context, dat: String, userId: String? = null, sessionTTL : String? = null): Observable<String> {
        // The REM flow starts with status success before the request; sendErrorREMReport switches
        // it to failed if anything later throws.
        val primaryAppParamsBuilder = getPrimaryAppParamsBuilder("config_service", userId, sessionTTL)
        val primaryAppParams =  primaryAppParamsBuilder?.status("success")?.build()
        GenerateRemReport.startNewRemReportFlow(context, "config_service", primaryAppParams)
        return Observable.create<GeneralRequest> {
                    // Building the request inside create defers header signing and device-ID work
                    // to subscription on the io scheduler. If the endpoint cannot be resolved,
                    // createRequest throws and onErrorReturn handles it.
                    it.onNext(createRequest(context, DeviceUtils.buildDeviceJson(context), dat, PATH))
                    it.onComplete()
                }
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .compose<String> {
                    it.flatMap { request: GeneralRequest ->
                        networkCallable.name = NETWORK_PROCESS
                        // Rebuilding the shared builder right before the request makes
                        // apiStartTime belong to this call.
                        createSessionAction(context, request.url)
                        networkCallable.applyRequestMethod("POST")
                                .applyUrl(request.url)
                                .applyPayload(request.body)
                                .applyHeaders(request.headers)
                                .asObservable()
                                .cast(Response::class.java).toObservable()
                                .map { response: Response ->
                                    val jwtConfigResponse = response.body!!.string()
                                    AsdkLog.v("ConfigAgent jwtConfigResponse : $jwtConfigResponse")
                                    sessionActionBuilder.addExtraAction(Pair("apiHttpStatus", "" + response.code))
                                    GenerateRemReport.getPrimaryAppParams("config_service").setStatus("success")
                                    // Builds the session action from the response text, request
                                    // body, status code and end time taken from getCurrentTime.
                                    val sessionAction = GenerateRemReport.processConfigServiceREM(sessionActionBuilder, jwtConfigResponse, request.body, response.code.toString(), getCurrentTime(context), "configserviceasdk/v1/configService", "config_service")
                                    GenerateRemReport.addSessionAction(context, sessionAction, "config_service")
                                    // A non-JSON body throws JSONException here, which ends in
                                    // onErrorReturn and a failed REM report.
                                    val jsonObject = JSONObject(jwtConfigResponse)
                                    var featureConfigJsonStr = ""
                                    if (jsonObject.has(KEY_FEATURE_CONFIG)) {
                                        val jsonWebToken = jsonObject.getString(KEY_FEATURE_CONFIG)
                                        val publicKey = getPublicKey(jwtConfigResponse)
                                        var verified = false

                                        if (publicKey.isNullOrEmpty()) {
                                            // makeVerificationCall returns null when the
                                            // verification endpoint is not resolved, and then
                                            // nothing runs. Otherwise doOnNext runs after
                                            // parsePublicKeyData has stored the keys, so
                                            // getPublicKey reads the store again.
                                            makeVerificationCall(context, dat, userId, sessionTTL)?.doOnNext {
                                                val publicKeyRetry = getPublicKey(jwtConfigResponse)

                                                if (!publicKeyRetry.isNullOrEmpty()) {
                                                    verifyJWT(context, publicKeyRetry, jsonWebToken, jwtConfigResponse, dat, userId, sessionTTL)
                                                }
                                            }?.subscribe()
                                        } else {
                                            verified = verifyJWT(context, publicKey, jsonWebToken, jwtConfigResponse, dat, userId, sessionTTL)
                                        }
                                        // Runs whether or not verification passed, so the
                                        // config_service REM report is always sent; the decoded
                                        // config is only emitted when verified is true.
                                        val processedConfig = processJWTData(context, jwtConfigResponse, dat, userId, sessionTTL)
                                        if (verified) featureConfigJsonStr = processedConfig
                                    }

                                    featureConfigJsonStr
                                }
                    }
                }.onErrorReturn { throwable: Throwable ->
                    sendErrorREMReport(context, throwable, "config_service", dat, userId, sessionTTL)
                    ""
                }
    }

    /**
     * Marks the flow failed and attaches exception details only when no apiErrorCode has been
     * recorded yet. It adds the session action only if a builder exists, then sends the report
     * either way.
     */
    private fun sendErrorREMReport(context: Context, throwable: Throwable, datConfig: String, dat:String, userId: String?, sessionTTL: String?) {
        GenerateRemReport.getPrimaryAppParams("config_service").setStatus("failed")
        if (isSessionActionBuilderReady()) {
            if(!sessionActionBuilder.isAvailable("apiErrorCode"))
                GenerateRemReport.handleCheckedException(sessionActionBuilder, throwable, getCurrentTime(context), "config_service")
            GenerateRemReport.addSessionAction(context, sessionActionBuilder.build(), datConfig)
        }
        sendRemReport(context, datConfig, dat, userId, sessionTTL)
    }

    internal fun createSessionAction(context: Context, path: String) {
        sessionActionBuilder = SessionAction.Builder()
        sessionActionBuilder.addExtraAction(Pair("apiRoute", path), Pair("apiProvider", "ras"))
                .addTimestamp("apiStartTime", getCurrentTime(context))
    }

    /**
     * Returns 0 when NetworkTime throws ASDKException, so timestamps in REM actions can be 0.
     */
    internal fun getCurrentTime(context: Context?): Long {
        var currentTime: Long = 0
        try {
            currentTime = NetworkTime.getInstance().getSystemOrCachedTime()
        } catch (e: ASDKException) {
            AsdkLog.e("NetworkTime error" + e.message)
        }
        return currentTime
    }

    /**
     * Returns null when no environment is set or the endpoint does not resolve, even though the
     * dat_certificate REM flow has already been started. Otherwise it emits an empty string on
     * both success and error, so callers only use its emission as a signal that the key store may
     * have changed.
     */
    internal fun makeVerificationCall(context: Context, dat: String, userId: String?, sessionTTL: String?): Observable<String>? {
        val primaryAppParamsBuilder = getPrimaryAppParamsBuilder("dat_certificate", userId, sessionTTL)
        val primaryAppParams =  primaryAppParamsBuilder?.status("success")?.build()
        GenerateRemReport.startNewRemReportFlow(context, "dat_certificate", primaryAppParams)
        val path = getEndpoint(VERIFICATION_API) ?: return null
        return Observable.create<String> {
                    it.onNext(path)
                    it.onComplete()
                }
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .compose<String> {
                    it.flatMap { url: String ->
                        verificationNetworkCallable.name = CONFIG_VERIFICATION_CALL
                        createSessionAction(context, url)
                        verificationNetworkCallable.applyRequestMethod("GET")
                                .applyUrl(url)
                                .asObservable()
                                .cast(Response::class.java).toObservable()
                                .map { response: Response ->
                                    val string = response.body!!.string()
                                    AsdkLog.v("Config Verification Response : $string")
                                    sessionActionBuilder.addExtraAction(Pair("apiHttpStatus", "" + response.code))
                                    val sessionAction = GenerateRemReport.processConfigServiceREM(sessionActionBuilder, string, url, response.code.toString(), getCurrentTime(context), "dat/v1/openid/certs", "dat_certificate")
                                    GenerateRemReport.addSessionAction(context, sessionAction, "dat_certificate")
                                    // The success report is sent before the keys are parsed; a
                                    // parse failure afterwards goes to onErrorReturn, which sends
                                    // a failed report for the same flow.
                                    sendRemReport(context, "dat_certificate", dat, userId, sessionTTL)
                                    parsePublicKeyData(string)
                                }
                    }
                }.onErrorReturn {
                    sendErrorREMReport(context, it, "dat_certificate", dat, userId, sessionTTL)
                    ""
                }
    }

    /**
     * Counts as authenticated only when both userId and sessionTTL are present. Then it uses the
     * stored OAuth params and flow component "login"; otherwise it uses an empty map and
     * "network_auth".
     */
    private fun getPrimaryAppParamsBuilder(flow: String, userId: String?, sessionTTL: String?) : PrimaryAppParams.Builder? {
        val isAuthenticated = userId != null && sessionTTL != null
        return PrimaryAppParams.Builder().flow(flow)
            .authparams(if(isAuthenticated) RunTimeVariables.getInstance().oauthParams else LinkedHashMap())
            .flowcomponent(if(isAuthenticated) "login" else "network_auth")
            .loginid(userId)
            .ssottlremaining(if(sessionTTL != null) getSsoSessionTTL(sessionTTL) else "0")
            .transid(RunTimeVariables.getInstance().transId)
    }

    /**
     * Returns whole seconds from now until the HTTP-date in sessionTTL. For example, an expiry of
     * 10:00:00 GMT with a current time of 09:58:20 gives 100000 ms / 1000 = "100"; an expiry in
     * the past gives a negative value. An unparseable date or unavailable time gives "0", while
     * any other exception propagates.
     */
    private fun getSsoSessionTTL(sessionTTL : String): String {
        var expiry = 0L
        try {
            val currentTime =  NetworkTime.getInstance("time.google.com").getSystemOrCachedTime()
            val expiryDate = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(sessionTTL)
            expiry = (expiryDate.time.minus(currentTime)).div(1000)
        } catch (e: CustomException.TimeNotAvailableException) {
        } catch (e: ParseException) {}
        return expiry.toString()
    }

    /**
     * Reads a "keys" array and, for each entry with non-empty kid and x5c, Base64-decodes x5c to
     * text. It keeps the text from the first "-----BEGIN" so CertificateFactory can read it as
     * PEM, and stores it under kid, overwriting any earlier value. A missing kid or x5c field, or
     * text without "-----BEGIN", throws and stops the loop. The result is always an empty string.
     */
    internal fun parsePublicKeyData(response: String): String {
        val jsonObject = JSONObject(response)
        val jsonArray = jsonObject.getJSONArray("keys")

        for (i in 0 until jsonArray.length()) {
            val responseJson = jsonArray.get(i) as JSONObject

            if (responseJson.getString(ConfigAgent.KID).isNotEmpty() && responseJson.getString(ConfigAgent.X5C).isNotEmpty()) {
                val publicKey = String(android.util.Base64.decode(responseJson.getString(ConfigAgent.X5C), android.util.Base64.DEFAULT))
                val publicKeyReformatted = publicKey.substring(publicKey.indexOf("-----BEGIN"))
                RsaKeyPairHelper.encryptedSharedPreferences.write(responseJson.getString(ConfigAgent.KID), publicKeyReformatted.toByteArray())
            }
        }

        return ""
    }

    /**
     * Decodes the token payload without checking the signature and returns {"featureconfig":
     * {...}}. The payload value is read with getString and parsed again as an object, so it must
     * hold JSON object text. Any failure is logged and gives an empty string, and the
     * config_service report is sent in every case.
     */
    internal fun processJWTData(context: Context, response: String, dat: String, userId: String?, sessionTTL: String?): String {
        var featureConfigResponse: String = ""

        try {
            val jsonObject = JSONObject(response)
            if (jsonObject.has(ConfigAgent.KEY_FEATURE_CONFIG)) {
                val jsonWebToken = jsonObject.getString(ConfigAgent.KEY_FEATURE_CONFIG)
                //only need payload
                val ticket = CryptoUtils.JWT(jsonWebToken)
                ticket.parse()
                val payloadJsonString = ticket.payloadString
                val jsonPayload = JSONObject(payloadJsonString)
                if (jsonPayload.has(ConfigAgent.KEY_FEATURE_CONFIG_RESPONSE)) {
                    featureConfigResponse = JSONObject()
                            .put(ConfigAgent.KEY_FEATURE_CONFIG_RESPONSE, JSONObject(jsonPayload.getString(ConfigAgent.KEY_FEATURE_CONFIG_RESPONSE)))
                            .toString()
                }
            }
        } catch (ex: Exception) {
            AsdkLog.e(ex.message ?: ex.javaClass.simpleName)
        }
        sendRemReport(context, "config_service", dat, userId, sessionTTL)

        return featureConfigResponse
    }

    /**
     * Keeps only the major part of the OS version, e.g. "13.1.2" becomes "13"; a missing key gives
     * "".
     */
    private fun getDeviceOSVersion(jsonObject: JSONObject): String {
        var version = ""
        if (jsonObject.has(OS_VERSION)) {
            version = jsonObject.getString(OS_VERSION)
            if (version.contains(".")) {
                try {
                    val end = StringBuilder(version)
                    version = end.substring(0, end.indexOf("."))
                } catch (e: Exception) {
                    AsdkLog.e(e)
                }

            }
        }
        return version
    }

    /**
     * Drops only the last segment of the SDK version, e.g. "2.5.1" becomes "2.5" and "3.0" becomes
     * "3".
     */
    private fun getSDKVersion(jsonObject: JSONObject): String {
        var version = ""
        if (jsonObject.has(SDK_VERSION)) {
            version = jsonObject.getString(SDK_VERSION)
            try {
                if (version.contains(".")) {
                    val end = StringBuilder(version)
                    version = end.substring(0, end.lastIndexOf("."))
                }
            } catch (e: Exception) {
                AsdkLog.e(e)
            }

        }
        return version
    }

    open fun getBody(deviceUtils: JSONObject): String {
        return ConfigRequest(getEnvironmentMapping(), RunTimeVariables.getInstance().clientId,
                RunTimeVariables.getInstance().transId,PLATFORM,getDeviceOSVersion(deviceUtils),
                getSDKVersion(deviceUtils)).toJson()
    }

    /**
     * getEndpoint returns null when no environment is set, and the !! then throws inside the
     * Observable, so the error goes to onErrorReturn.
     */
    private fun createRequest(context: Context, jsonObject: JSONObject, dat: String, apiPath: String): GeneralRequest {
        val body = getBody(jsonObject)
        val path = getEndpoint(apiPath)
        val headers = getHeaders(context, body, dat)
        return GeneralRequest(path!!, headers.toMutableMap(),body)
    }

    /**
     * The header order matters: x-authorization is computed from the four headers set above and
     * the body, so a header added after that line is not passed to signPostWithPop.
     */
    private fun getHeaders(context: Context, body: String, dat: String): Map<String, String> {
        val headers = HashMap<String, String>()
        headers["content-type"] = "application/json; charset=utf-8"
        headers["authorization"] = dat
        headers["accept-language"] = AppLocale.getValue(RunTimeVariables.getInstance().language)
        headers["x-device-id"] = DeviceUtils.getDeviceIdEncrypted(context)
        headers["x-authorization"] = getPostWithPopToken(headers, body)
        return headers
    }

    private fun getPostWithPopToken(headers: Map<String, String>, body: String?): String {
        val ttl = RunTimeVariables.getInstance().popTokenTTL
        return PopImpl(ttl).signPostWithPop(headers, body)
    }

    private fun getEnvironment(): String? {
        return RunTimeVariables.getInstance().environment
    }

    /**
     * Looks up the PEM text stored by parsePublicKeyData under the token header's kid; it returns
     * null when the token has no kid or no certificate was stored for it.
     */
    internal fun getPublicKey(jwtConfigResponse: String): String? {
        val kid = processJWTHeader(jwtConfigResponse)
        if (kid != null) {
            val byteArray = RsaKeyPairHelper.encryptedSharedPreferences.read(kid)
            if (byteArray != null)
                return String(byteArray)
        }
        return null
    }

    /**
     * Returns the token header's kid. A missing feature_config, a malformed token or a missing kid
     * (getString throws) all give null after logging.
     */
    private fun processJWTHeader(jwtConfigResponse: String): String? {
        try {
            val jsonObject = JSONObject(jwtConfigResponse)
            if (jsonObject.has(ConfigAgent.KEY_FEATURE_CONFIG)) {
                val jsonWebToken = jsonObject.getString(ConfigAgent.KEY_FEATURE_CONFIG)
                //only need header
                val ticket = CryptoUtils.JWT(jsonWebToken)
                ticket.parse()
                val headerJsonString = ticket.header
                val jsonPayload = JSONObject(headerJsonString)
                return jsonPayload.getString("kid")
            }
        } catch (ex: Exception) {
            AsdkLog.e(ex.message ?: ex.javaClass.simpleName)
        }

        return null
    }

    /**
     * Rebuilds the X.509 certificate from the stored PEM and verifies the RSA signature over
     * "header.payload" with the hash named by the header's alg. A token with fewer than two parts
     * throws at the update step and counts as a failure.
     */
    internal fun verifyJWT(context: Context, publicKeyString: String, jsonWebToken: String,
                           jwtConfigResponse: String, dat: String, userId: String?, sessionTTL: String?): Boolean {
        return try {
            val certFactory = CertificateFactory.getInstance("X.509")
            val publicKey = certFactory.generateCertificate(ByteArrayInputStream(publicKeyString.toByteArray())).publicKey
            val parts = jsonWebToken.split(".")
            val ticket = CryptoUtils.JWT(jsonWebToken)
            ticket.parse()
            val alg = JSONObject(ticket.header).getString("alg")
            // Maps alg to a JCA name, e.g. "RS256" becomes "SHA" + "256" + "withRSA" =
            // "SHA256withRSA".
            val verifier = Signature.getInstance("SHA" + alg.removePrefix("RS") + "withRSA")
            verifier.initVerify(publicKey)
            verifier.update((parts[0] + "." + parts[1]).toByteArray())
            // The signature part is base64url text, so it is decoded with URL_SAFE.
            if (parts.size != 3 || !verifier.verify(Base64.decode(parts[2], Base64.URL_SAFE)))
                throw SignatureException("jwt signature mismatch")
            count = 0
            AsdkLog.v("ConfigAgent: jwt verified")
            true
        } catch (e: Exception) {
            AsdkLog.e("ConfigAgent: jwt verification failed: " + e.message)
            // fetch the verification keys again, only once, and retry
            if (count < 1) {
                ++count
                makeVerificationCall(context, dat, userId, sessionTTL)?.doOnNext {
                    AsdkLog.v("makeVerificationCall $it")
                    val publicKey = getPublicKey(jwtConfigResponse)

                    if (!publicKey.isNullOrEmpty()) {
                        verifyJWT(context, publicKey, jsonWebToken, jwtConfigResponse, dat, userId, sessionTTL)
                    }
                }?.subscribe()
            }
            false
        }
    }

    /**
     * Returns null without an environment; otherwise EnvironmentSdkImpl resolves the key for that
     * environment.
     */
    private fun getEndpoint(path: String): String? {
        return if (getEnvironment() != null)
            EnvironmentSdkImpl.getEnvironmentConfig(getEnvironment()!!, path)
        else
            null
    }

    /**
     * Translates the runtime environment name into the name sent in the request body, e.g.
     * "STAGING" becomes "QLAB03" and "PPD" becomes "PREPRODUCTION". A null or unknown environment
     * falls back to "PRODUCTION".
     */
    fun getEnvironmentMapping(): String {
        return when(getEnvironment()){
            "ILAB01" -> "ILAB01"
            "PLAB01" -> "PLAB01"
            "QLAB01" -> "QLAB01"
            "QLAB06" -> "QLAB06"
            "QLAB07" -> "QLAB07"
            "STAGING" -> "QLAB03"
            "PPD" -> "PREPRODUCTION"
            "PPD2" -> "PREPRODUCTION2"
            "QLAB02", "QA2", "STAGING2" -> "QLAB02"
            "PROD" -> "PRODUCTION"
            else -> "PRODUCTION"
        }
    }

    /**
     * Does nothing if no flow was started under datConfig. It refreshes the TTL and login ID at
     * send time, and an ASDKException from sending is logged rather than thrown.
     */
    internal fun sendRemReport(context: Context, datConfig: String, dat: String, userId: String?, sessionTTL: String?) {
        val primaryAppParams = GenerateRemReport.getPrimaryAppParams(datConfig)
        primaryAppParams?.let {
            it.setSSOTTLREMAINING(if(sessionTTL != null) getSsoSessionTTL(sessionTTL) else "0")
            it.setLOGINID(userId)
            try {
                GenerateRemReport.generateRemReport(context, it, dat, datConfig)
            } catch (e: ASDKException) {
                AsdkLog.e(e)
            }
        }
    }
}
