/*
 * Receives request Messages from client apps, checks the caller and its OAuth token, then reads
 * device identifiers, changes or reports the global proxy, reads usage data, or forwards an HTTP
 * call, and sends the outcome to the message's replyTo Messenger. One instance, created through
 * get, owns a HandlerThread whose MainHandler calls process. process copies each message and hands
 * it to a thread pool: category 0 goes to the local pool, and every other category goes to the
 * remote pool, where msg.what picks the companion handler. Handlers remove the transport keys they
 * use from the request Bundle, check tokens against the server through validateTokenScopes, and
 * finish by calling reply with a success JSON from buildSuccessResponse, a server body, or an
 * ErrorResponse string. Proxy lock state that must last from setGlobalProxy, through
 * getGlobalProxy, to clearGlobalProxy is kept in Preferences.
 */
package com.evdaro.ms.smf

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.ProxyInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.os.RemoteException
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.evdaro.ms.smf.SmfContract.Responses
import com.evdaro.ms.smf.configuration.ConfigurationWork
import com.evdaro.ms.smf.device.parseMdn
import com.evdaro.ms.smf.exceptions.MissingParameterException
import com.evdaro.ms.smf.internal.deg.DegRequest
import com.evdaro.ms.smf.internal.http.HttpRequest
import com.evdaro.ms.smf.internal.http.HttpResponse
import com.evdaro.ms.smf.internal.util.Carrier
import com.evdaro.ms.smf.internal.util.PackageUtils
import com.evdaro.ms.smf.internal.util.SprintExtensionInterface
import com.evdaro.ms.smf.internal.util.buildEndpoint
import com.evdaro.ms.smf.internal.util.getProxy
import com.evdaro.ms.smf.internal.util.logException
import com.evdaro.ms.smf.internal.util.setProxy
import com.evdaro.ms.smf.oauth.OAuthClient
import com.evdaro.ms.smf.oauth.OAuthToken
import com.evdaro.ms.smf.oauth.OAuthTokenImpl
import com.evdaro.ms.smf.usage.UsageManager
import com.evdaro.ms.smf.usage.UsageStatsInfo
import com.evdaro.ms.smf.usage.UsageStorageStatsInfo
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from get, which keeps one per process and
 * holds the handler thread and both worker pools for the life of the process.
 */
class ServiceHandler private constructor(context: Context) {
    /**
     * Only the application context is stored, so a handler that lives for the whole process does
     * not keep alive an Activity or Service whose context was passed to get.
     */
    private val context: Context = context.applicationContext
    /**
     * Category 0 requests (device properties, proxy, usage, stored values) run here on six
     * threads, so they never wait in the queue behind the network calls of the remote pool.
     */
    private val localExecutor: ExecutorService = Executors.newFixedThreadPool(LOCAL_POOL_SIZE)
    /**
     * OAuth, DEG and all HTTP forwarding categories share four threads. At most four such requests
     * run at once, and later ones wait in the pool's unbounded queue.
     */
    private val remoteExecutor: ExecutorService = Executors.newFixedThreadPool(DEG_POOL_SIZE)
    private val mMainHandler: MainHandler

    init {
        // The thread is named after LOG_TAG. Every message for this instance is processed on it in
        // arrival order before being handed to a pool.
        val sht = HandlerThread(LOG_TAG)
        // The thread is started before its looper is read, because getLooper returns null for a
        // thread that is not alive, and MainHandler would then have no looper.
        sht.start()
        mMainHandler = MainHandler(sht.looper)
        // Each new instance enqueues one ConfigurationWork run under a unique name. Because get
        // keeps a single instance, this happens once per process unless the instance is lost.
        val request = OneTimeWorkRequest.Builder(ConfigurationWork::class.java)
            .build()
        // APPEND_OR_REPLACE chains this run after an unfinished earlier run with the same name, or
        // starts a new chain when the earlier one failed or was cancelled.
        WorkManager.getInstance(context).enqueueUniqueWork("smf_config_work", ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }

    /**
     * Runs on the handler thread. A message without replyTo is dropped, since no answer can be
     * delivered. A message without data gets request_not_found. Anything else is copied and passed
     * to a pool by msg.what.
     */
    private fun process(msg: Message) {
        if (msg.replyTo == null) {
            s.a.a.a_4.c("process(): did not provide a reply-to (within %s)", context.packageName)
            return
        }
        if (msg.data == null) {
            s.a.a.a_4.c("process(): did not provide any data (within %s)", context.packageName)
            // The original request is passed as null here, so the client's reply carries no
            // smf_original_request entry.
            reply(msg.replyTo, null, Responses.ErrorResponse().addError(9, ERR_REQUEST_NOT_FOUND).toString())
            return
        }
        val category = msg.what
        // The Looper recycles msg once handleMessage returns. The worker threads therefore get a
        // separate Message filled by copyFrom, not the one being dispatched.
        val toForward = Message.obtain()
        toForward.copyFrom(msg)
        s.a.a.a_4.a("process(): processing message for category: %s (within %s)", category, context.packageName)
        // Only category 0 uses the local pool. Every other value, including unknown ones, goes to
        // the remote pool below.
        if (category == MSG_CATEGORY_LOCAL) {
            localExecutor.execute { handleLocalMessage(context, toForward) }
            return
        }
        // Categories 3 and 6 and any unknown value reach handleRemoteMessage. That handler serves
        // only 3 and answers the rest with invalid_request_category, so category 6 is always
        // refused there.
        remoteExecutor.execute {
            when (category) {
                MSG_CATEGORY_OAUTH -> handleOAuthMessage(context, toForward)
                MSG_CATEGORY_DEG -> handleDegMessage(context, toForward)
                MSG_CATEGORY_REMOTE_CHUB -> handleTmoMessage(context, toForward)
                MSG_CATEGORY_REMOTE_MY_ACCOUNT -> handleMyAccountMessage(context, toForward)
                else -> handleRemoteMessage(context, toForward)
            }
        }
    }

    /**
     * Entry point for users of this class. The Message is bound to the internal handler and must
     * be given what, data and replyTo before it is passed to sendMessage, or process drops it or
     * answers with an error.
     */
    fun obtainMessage(what: Int): Message {
        return mMainHandler.obtainMessage(what)
    }

    /**
     * Queues the message on the handler thread and returns at once. Processing and the reply
     * happen later on a pool thread.
     */
    fun sendMessage(m: Message) {
        mMainHandler.sendMessage(m)
    }

    /**
     * Only forwards each message to process. All dispatch rules live in the outer class and its
     * companion.
     */
    inner class MainHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            // Sets background priority on the handler thread each time a message arrives, before
            // the message is processed.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            process(msg)
        }
    }

    companion object {
        /**
         * Fixed hosts that setGlobalProxy adds to every proxy exclusion list it installs.
         * getGlobalProxy hides them again while the live proxy still equals the stored lock.
         * Comparisons with caller entries ignore case.
         */
        private val SPRINT_HOSTS = arrayOf(
            "deviceservices.evdaro.com",
            "devicesb.evdaro.com",
            "deviceselfservice.evdaro.com",
            "dsa.ssprov.evdaro.com",
            "dsa.spcsdns.net",
            "deg.spcsdns.net",
            "degn.deg.spcsdns.net",
            "degi.deg.spcsdns.net"
        )

        /**
         * Serves as the handler thread name and as the tag passed to logException.
         */
        private val LOG_TAG = "SMF_" + "ServiceHandler"

        @Volatile
        private var instance: ServiceHandler? = null

        private const val CONFIG_WORK_NAME = "smf_configuration_work"

        /**
         * Key set to true at the top of every JSON object built by buildSuccessResponse.
         */
        private const val RESULT_SUCCESS = "success"

        /**
         * Set as what on every Message sent by reply, whatever the request category was.
         */
        private const val REPLY_MESSAGE_WHAT = 10000

        /**
         * Error names passed to ErrorResponse.addError together with a numeric code, and shown to
         * the client as the error text.
         */
        private const val ERR_MISSING_PARAMETER = "missing_parameter"
        private const val ERR_ACCESS_DENIED = "access_denied"
        private const val ERR_INVALID_TOKEN = "invalid_token"
        private const val ERR_CALLING_PACKAGE = "calling_package_error"
        private const val ERR_CALLING_PACKAGE_SIGNATURE = "calling_package_signature_error"
        private const val ERR_CALLING_PACKAGE_NOT_AUTHORIZED = "calling_package_not_authorized_error"
        private const val ERR_INVALID_REQUEST_CATEGORY = "invalid_request_category"
        private const val ERR_REQUEST_NOT_FOUND = "request_not_found"
        private const val ERR_INVALID_REQUEST_PROCESSOR = "invalid_request_processor"
        private const val ERR_INVALID_TRANSACTION_ID = "invalid_transaction_id"
        private const val ERR_CONNECTIVITY_FAILURE = "connectivity_failure"
        private const val ERR_HTTP_FAILURE = "http_failure"
        private const val ERR_DEG_TOKEN_EMPTY = "deg_token_empty"
        private const val ERR_VALIDATION_CHECK_FAILED = "validation_check_failed"
        private const val ERR_DEG_RESPONSE_EMPTY = "deg_response_empty"
        private const val ERR_INTERNAL = "internal_error"
        private const val ERR_PACKAGE_NOT_INSTALLED = "package_not_installed"
        private const val ERR_COMPONENT_MISSING_INTENT_FILTER = "component_missing_intent_filter"
        private const val ERR_MISSING_APP_USAGE_PERMISSION = "missing_app_usage_permission"
        private const val ERR_GLOBAL_PROXY_SET_ERROR = "global_proxy_set_error"
        private const val ERR_GLOBAL_PROXY_NOT_RESET = "global_proxy_not_reset"
        private const val ERR_GLOBAL_PROXY_ALREADY_SET = "global_proxy_already_set"
        private const val ERR_GLOBAL_PROXY_CALLER_MISMATCH = "global_proxy_caller_mismatch"
        private const val ERR_RATE_LIMIT_REACHED = "rate_limit_reached"

        /**
         * Values of Message.what that pick the handler in process. Only 0 runs on the local pool,
         * 1, 2, 4 and 5 have their own handlers, and 3, 6 and unknown values all go to
         * handleRemoteMessage.
         */
        const val MSG_CATEGORY_LOCAL = 0
        const val MSG_CATEGORY_OAUTH = 1
        const val MSG_CATEGORY_DEG = 2
        const val MSG_CATEGORY_REMOTE = 3
        const val MSG_CATEGORY_REMOTE_CHUB = 4
        const val MSG_CATEGORY_REMOTE_MY_ACCOUNT = 5
        const val MSG_CATEGORY_REMOTE_VASP = 6

        /**
         * Thread counts of the remote and local pools. They limit how many requests of each kind
         * run at once; extra requests queue.
         */
        private const val DEG_POOL_SIZE = 4
        private const val LOCAL_POOL_SIZE = 6

        /**
         * smf_transaction_id values for category 1. Any other value, including a missing id read
         * as -1, is answered with invalid_transaction_id after the client credentials check.
         */
        const val TRANSACTION_RETRIEVE_OAUTH_TOKEN = 0
        const val TRANSACTION_REVOKE_OAUTH_TOKEN = 1

        /**
         * Transactions below TRANSACTION_SEPERATOR are property reads served by getProperty.
         * Values from 101 upward are each dispatched to their own method in handleLocalMessage.
         */
        const val TRANSACTION_LOCAL_GET_CDMA_MDN = 0
        const val TRANSACTION_LOCAL_GET_CDMA_MSID = 1
        const val TRANSACTION_LOCAL_GET_DEVICE_ID = 2
        const val TRANSACTION_LOCAL_GET_ICCID = 3
        const val TRANSACTION_LOCAL_GET_IMSI = 4
        const val TRANSACTION_LOCAL_GET_IDS = 5
        const val TRANSACTION_GET_GID1 = 6
        const val TRANSACTION_GET_GID2 = 7
        const val TRANSACTION_GET_CARRIER_ID = 8
        /**
         * Boundary between property reads and other local transactions. The value 100 itself
         * matches no branch in handleLocalMessage and gets invalid_transaction_id.
         */
        const val TRANSACTION_SEPERATOR = 100
        internal const val TRANSACTION_REQUEST_API_LEVEL = 101
        const val TRANSACTION_SET_GLOBAL_PROXY = 102
        const val TRANSACTION_CLEAR_GLOBAL_PROXY = 103
        const val TRANSACTION_GET_GLOBAL_PROXY = 104
        const val TRANSACTION_GET_USAGE_STATS = 105
        const val TRANSACTION_GET_XP = 106
        const val TRANSACTION_SET_XP = 107
        const val TRANSACTION_GET_SUB_ID = 108
        const val TRANSACTION_SET_SUB_ID = 109
        const val TRANSACTION_GET_USAGE_STORAGE_STATS = 110

        /**
         * Keys used for incoming request extras and for fields of JSON replies. The carrier
         * identifier keys also become parameter names in forwarded HTTP requests when a caller
         * asks for those identifiers.
         */
        const val PARAM_API_LEVEL = "api_level"
        const val PARAM_MDN = "mdn"
        const val PARAM_MESSAGE = "message"
        const val PARAM_MSID = "msid"
        const val PARAM_IMSI = "imsi"
        const val PARAM_ICCID = "iccid"
        const val PARAM_DEVICE_ID = "deviceId"
        const val PARAM_CDMA_NAI = "cdma_nai"
        const val PARAM_EUIMID = "euimid"
        const val PARAM_IMEI = "imei"
        const val PARAM_MEID = "meid"
        const val PARAM_MSISDN = "msisdn"
        const val PARAM_IMPU = "impu"
        const val PARAM_IMPI = "impi"
        const val PARAM_GID1 = "gid1"
        const val PARAM_GID2 = "gid2"
        const val PARAM_CARRIER_ID = "carrierId"
        const val PARAM_MEID_DECIMAL = "meidDecimal"
        const val PARAM_IMEI_DECIMAL = "imeiDecimal"
        const val PARAM_COMPANY_TO_SEARCH = "companyToSearch"
        const val PARAM_GLOBAL_PROXY = "globalProxy"
        const val PARAM_PROXY_HOST = "proxyHost"
        const val PARAM_PROXY_PORT = "proxyPort"
        const val PARAM_PROXY_EXCL_LIST = "proxyExclList"
        const val PARAM_CALLING_PACKAGE_NAME = "callingPackageName"
        const val PARAM_USAGE_INTERVALTYPE = "intervalType"
        const val PARAM_USAGE_LASTTIMEUSED = "lastTimeUsed"
        const val PARAM_USAGE_TOTALTIMEINFORGROUND = "totalTimeInForeground"
        const val PARAM_USAGE_STATUS = "status"
        const val PARAM_USAGE_BEGINTIME = "begintime"
        const val PARAM_USAGE_ENDTIME = "endtime"
        const val PARAM_USAGE_STATS_LIST = "usageStatsList"
        const val PARAM_USAGE_STORAGE_STATS_LIST = "usageStorageStatsList"
        const val PARAM_USAGE_PACKAGE_BYTES = "packageBytes"
        const val PARAM_USAGE_PACKAGE_CACHE_BYTES = "packageCacheBytes"
        const val PARAM_USAGE_PACKAGE_DATA_BYTES = "packageDataBytes"
        const val PARAM_USAGE_PACKAGE_TOTAL_BYTES = "packageTotalBytes"
        const val PARAM_USAGE_TYPE_OF_REQUEST = "type"
        const val PARAM_XP = "xp"
        const val PARAM_FINGERPRINTS = "fingerprints"
        const val PARAM_SUB_ID = "subId"
        const val PARAM_AUTHENTICATION_TOKEN = "authenticationToken"
        const val PARAM_ID = "id"

        /**
         * Appended to serverHostname and quvPath to form the URL that validateTokenScopes queries.
         */
        const val API_ENDPOINT_VALIDATE = "/smf/2.0/validate"

        const val CLIENT_INVALID = "invalid_client"
        /**
         * Extras attached to each request. Each handler either removes them before building HTTP
         * parameters or skips them through isReservedKey.
         */
        const val EXTRA_UNIQUE_ID = "smf_unique_id"
        const val EXTRA_UID = "smf_uid"
        const val EXTRA_SDK_API_LEVEL = "smf_sdk_api_level"
        const val EXTRA_SDK_VERSION_NAME = "smf_sdk_version_name"
        const val EXTRA_CALLING_APP_VERSION_NAME = "smf_calling_app_version_name"
        const val EXTRA_BUCKET_VALUE = "smf_bucket_value"

        /**
         * Sent as the applicationId header on every forwarded request built for category 4.
         */
        private const val CHUB_APPLICATION_ID = "E10303"

        /**
         * Returns null when PackageUtils reports a framework client package other than this app,
         * so that only the reported package serves requests. Otherwise it creates the instance on
         * first use and returns it.
         */
        @JvmStatic
        @Synchronized
        fun get(c: Context): ServiceHandler? {
            // The check runs on every call, so an existing instance is withheld whenever another
            // package is reported, even after it was created.
            val fwPackage = PackageUtils.getFrameworkClientPackage(c)
            val bHasFwPackage = !fwPackage.isNullOrEmpty()
            val bIsOurPackage = fwPackage == c.packageName
            if (bHasFwPackage && !bIsOurPackage) {
                return null
            }
            if (instance == null) {
                instance = ServiceHandler(c.applicationContext)
            }
            return instance
        }

        /**
         * Returns a new proxy with each fixed host added to the exclusion list unless it is
         * already there, ignoring case. A null or empty host returns p unchanged. Example: a list
         * of two entries, one equal to a fixed host in other case, gives 2 + 7 = 9 entries.
         */
        private fun addSprintExclusionDomains(p: ProxyInfo): ProxyInfo {
            val host = p.host
            if (host.isNullOrEmpty()) {
                s.a.a.a_4.a("addSprintExclusionListDomains(): Global Proxy Host is null or empty, bail...")
                return p
            }
            val exclList = p.exclusionList
            // Convert the array to a list so that we can add values as needed.
            val vExclList: MutableList<String>
            // A null or empty list starts an empty ArrayList, so the result then holds exactly the
            // eight fixed hosts.
            if (exclList != null && exclList.isNotEmpty()) {
                // Copied into an ArrayList because the array read from ProxyInfo has a fixed size
                // and cannot take the added hosts.
                vExclList = ArrayList(listOf(*exclList))
                s.a.a.a_4.a("addSprintExclusionListDomains(): Received Exclusion list values are: %s", vExclList)
            } else {
                vExclList = ArrayList()
            }
            SPRINT_HOSTS.forEach { sprint_host ->
                if (!vExclList.any { sprint_host.equals(it, ignoreCase = true) }) {
                    vExclList.add(sprint_host)
                }
            }
            s.a.a.a_4.a("addSprintExclusionListDomains(): Global Proxy values to returned are, Host: %s Port: %s exclList: %s", p.host, p.port, vExclList)
            // buildDirectProxy creates a new ProxyInfo with the same host and port. The proxy
            // passed in is not changed.
            return ProxyInfo.buildDirectProxy(p.host, p.port, vExclList)
        }

        /**
         * Undoes the exclusion-list additions for reporting. Only when the live proxy still
         * matches the stored lock (host, port and list text) is its list replaced by the original
         * list saved in Preferences; any other case returns p unchanged.
         */
        private fun removeSprintExclusionDomains(c: Context, p: ProxyInfo): ProxyInfo {
            val preferences = Preferences.get(c)
            val jLockProxy = preferences.lockProxy
            var svProxyHost = ""
            var iProxyPort = 0
            var lock_proxy_excl_list: String? = null
            var vSprExclList: List<String>

            // Our lock JSON isn't empty. We'll check the existing proxy contents against it.
            // If they match, return the proxy with the original exclusion list
            if (jLockProxy != null) {
                // When no lock is stored, or a key is missing, the defaults stay: an empty host,
                // port 0 and a null list text. The comparison below then returns p.
                try {
                    svProxyHost = jLockProxy.getString("lock_package_proxy_host")
                    iProxyPort = jLockProxy.getInt("lock_package_proxy_port")
                    lock_proxy_excl_list = jLockProxy.optString("lock_package_proxy_excl_list")
                } catch (e: JSONException) {
                    s.a.a.a_4.d(e, "removeSprintExclusionListDomains(): Error: %s Issue with lock proxy:", "1027")
                    logException(LOG_TAG, e, "1027")
                }
            }

            // The lock stores its list in Arrays.toString form, for example "[x, y]", so the live
            // list is rendered the same way before the two are compared as text.
            if (svProxyHost != p.host || iProxyPort != p.port || lock_proxy_excl_list == null || lock_proxy_excl_list != Arrays.toString(p.exclusionList)) {
                s.a.a.a_4.a("removeSprintExclusionListDomains(): Global Proxy NOT set by SMF, returning supplied values, Host: %s Port: %s exclList: %s", p.host, p.port, Arrays.toString(p.exclusionList))
                return p
            }

            // A live proxy with an empty list has no added hosts to take out, so it is returned as
            // it is.
            if (p.exclusionList != null && p.exclusionList.isNotEmpty()) {
                vSprExclList = ArrayList()

                // Holds the caller's own list, comma-joined, from setGlobalProxy. setGlobalProxy
                // writes it only when that list had entries.
                val sOrigExclusionList = preferences.proxyLockOrigExclusionList
                s.a.a.a_4.a("Original Exclusion List is: %s", sOrigExclusionList)
                /* Use the original list to reset the exclusion list of the system proxy
                 * without any of our extra values. If the original exclusion list was blank,
                 * an empty list is used.
                 */
                if (sOrigExclusionList.isNotEmpty()) {
                    // Splits on commas with any whitespace around them, so "x, y" gives [x, y].
                    // dropLastWhile removes empty trailing items left by a trailing comma.
                    vSprExclList = sOrigExclusionList.split("\\s*,\\s*".toRegex()).dropLastWhile { it.isEmpty() }.toList()
                }

                s.a.a.a_4.a("removeSprintExclusionListDomains(): Global Proxy values to returned are, Host: %s Port: %s exclList: %s", p.host, p.port, vSprExclList)
                return ProxyInfo.buildDirectProxy(p.host, p.port, vSprExclList)
            } else {
                return p
            }
        }

        /**
         * True only when sCallingPackageName is one of the packages the PackageManager lists for
         * callingUid. This ties the package name the caller claims to its real uid. A uid with no
         * packages gives false.
         */
        private fun isCallerSelf(c: Context, callingUid: Int, sCallingPackageName: String?): Boolean {
            val pm = c.packageManager
            val packages = pm.getPackagesForUid(callingUid)

            s.a.a.a_4.a("isCallerSelf(): Calling Package Name: %s", sCallingPackageName)

            if (packages == null) {
                return false
            }

            // Returns true on the first matching package name. Packages that share the uid are all
            // accepted.
            packages.forEach {
                var bIsFound = false
                s.a.a.a_4.a("isCallerSelf(): Processing Package Name: %s", it)
                if (sCallingPackageName == it) {
                    bIsFound = true
                }
                if (bIsFound) {
                    return true
                }
            }

            return false
        }

        /**
         * Keys that carry transport data, not request parameters. Every parameter loop skips them.
         * Any key starting with smf_oauth_ is reserved too, so tokens, client secrets and OAuth
         * credentials never become parameters.
         */
        private fun isReservedKey(key: String): Boolean {
            return EXTRA_UNIQUE_ID == key
                || EXTRA_UID == key
                || EXTRA_SDK_API_LEVEL == key
                || "smf_transaction_id" == key
                || "smf_api_endpoint" == key
                || "smf_request_method" == key
                || "smf_request_body" == key
                || "smf_request_body_type" == key
                || "smf_tracking_id" == key
                || key.isNotEmpty() && key.startsWith("smf_oauth_")
        }

        /**
         * Forwards a general API call for category 3. It resolves the endpoint, gathers the
         * carrier identifiers the caller asked for, maps the method, fills the body or query
         * string, signs the request with the caller's OAuth token and relays the server's answer.
         * Keys are removed from data as they are read, so they neither become parameters nor
         * appear in the echoed request.
         */
        private fun handleRemoteMessage(context: Context, msg: Message) {
            val category = msg.what
            val data = msg.data
            val replyTo = msg.replyTo

            // Test the credentials for the caller.
            if (category != MSG_CATEGORY_REMOTE) {
                s.a.a.a_4.c("doHandleRemoteMessage(): not a remote message: %s (within %s)", category, context.packageName)
                reply(replyTo, data, Responses.ErrorResponse().addError(9, ERR_INVALID_REQUEST_CATEGORY).toString())
                return
            }

            // A missing method defaults to 1, which becomes POST or PUT depending on the SDK
            // level, as shown below.
            val requestMethod = data.getInt("smf_request_method", 1)
            var sEndpoint = data.getString("smf_api_endpoint")
            val sToken = data.getString("smf_oauth_token")

            // Removed right after it is read, so the token is not sent back to the client inside
            // smf_original_request.
            data.remove("smf_oauth_token")
            // Missing uid or SDK level reads as 0. With SDK level 0 the older quv path rewrite and
            // the older method swap apply.
            val uid = data.getInt(EXTRA_UID)
            data.remove(EXTRA_UID)
            val sdkApiLevel = data.getInt(EXTRA_SDK_API_LEVEL)
            data.remove(EXTRA_SDK_API_LEVEL)

            s.a.a.a_4.a("doHandleRemoteMessage(): client_sdk_level=%s", sdkApiLevel)
            // These three extras are not reserved keys, so they are removed here; left in place
            // they would be sent as parameters.
            val sdkVersionName = data.getString(EXTRA_SDK_VERSION_NAME, "")
            val callingAppVersionName = data.getString(EXTRA_CALLING_APP_VERSION_NAME, "")
            val bucketValue = data.getString(EXTRA_BUCKET_VALUE, "")
            data.remove(EXTRA_SDK_VERSION_NAME)
            data.remove(EXTRA_CALLING_APP_VERSION_NAME)
            data.remove(EXTRA_BUCKET_VALUE)
            // A missing key and an explicit -1 both give null, so -1 cannot be passed as a real
            // subscription id.
            val subscriptionId = if (data.getInt("smf_subscription_id", -1) == -1) {
                null
            } else {
                data.getInt("smf_subscription_id")
            }
            data.remove("smf_subscription_id")
            s.a.a.a_4.a("subscriptionId=%s", subscriptionId)

            // An endpoint containing { has placeholders for buildEndpoint to fill. When a needed
            // value is missing, the exception's own errorResponse is sent, or a general
            // missing_parameter error when it has none.
            if (!sEndpoint.isNullOrEmpty() && sEndpoint.contains("{")) {
                try {
                    sEndpoint = buildEndpoint(context, sEndpoint, subscriptionId)
                } catch (e: MissingParameterException) {
                    if (e.errorResponse == null) {
                        s.a.a.a_4.a("doHandleRemoteMessage(): error response is null")
                        reply(replyTo, data, Responses.ErrorResponse().addError(3, ERR_MISSING_PARAMETER).toString())
                    } else {
                        s.a.a.a_4.a("doHandleRemoveMessage(): error response=%s", e.errorResponse)
                        reply(replyTo, data, e.errorResponse.toString())
                    }
                    return
                }
            }

            // Checked after placeholder expansion, so an endpoint that is missing or expands to
            // empty is refused here.
            if (sEndpoint.isNullOrEmpty()) {
                s.a.a.a_4.c("doHandleRemoteMessage(): did not provide API endpoint (within %s)", context.packageName)
                reply(replyTo, data, Responses.ErrorResponse().addError(3, ERR_MISSING_PARAMETER).toString())
                return
            }

            // buildCarrierBundle returns null only after it has already sent an error reply, so
            // this handler just stops.
            val bundle = buildCarrierBundle(context, data, replyTo, subscriptionId) ?: return

            // The endpoint is known to be present here, so this branch depends on the token being
            // present and the method not being negative. Otherwise the reply names smf_oauth_token
            // as missing.
            if (!sToken.isNullOrEmpty() && !sEndpoint.isNullOrEmpty() && requestMethod >= 0) {
                val preferences = Preferences.get(context)
                // For SDK 9 and later the quv path is added to the host. Older SDKs send endpoints
                // that contain /quv, and every occurrence is replaced by quvPath. Example: quvPath
                // "/q2" gives host + "/q2/a" for "/a" from a new SDK and for "/quv/a" from an old
                // one.
                var sHost = preferences.serverHostname
                val sQuv = preferences.quvPath
                // SDK 9 and above use the new URL scheme for QUV.
                if (sdkApiLevel >= 9) {
                    sHost = sHost + sQuv
                } else {
                    // Otherwise we still need to do transformations on the endpoint
                    sEndpoint = sEndpoint.replace("/quv", sQuv, false)
                }
                val sUrl = sHost + sEndpoint
                // A null result means the token JSON could not be turned into a token. It is
                // answered as invalid_token before any network call.
                val token = OAuthTokenImpl.fromJsonString(context, sToken)
                if (token == null) {
                    s.a.a.a_4.c("doHandleRemoteMessage(): did not provide token or transaction (within %s", context.packageName)
                    reply(replyTo, data, Responses.ErrorResponse().addError(1, ERR_INVALID_TOKEN).toString())
                    return
                }

                // The caller's smf_use_ota is honoured only for client, CDM client or platform
                // uids, or when the token holds the OTA scope. Otherwise useOta stays false,
                // whatever the caller asked.
                var useOta = false
                // OTA is only available to specified applications or to OAuth Tokens which
                // indicate an OTA scope, so disregard any client specification otherwise
                if (data.containsKey("smf_use_ota") && (
                        PackageUtils.isCallerClient(context, uid) ||
                            PackageUtils.isCallerCdmClient(context, uid) ||
                            PackageUtils.isCallerPlatformApplication(context, uid) ||
                            token.hasScope("https://deviceservices.evdaro.com/auth/access_ota")
                        )
                    ) {
                    useOta = data.getBoolean("smf_use_ota", false)
                }
                // Removed in every case, so the flag is neither echoed back nor forwarded as a
                // parameter.
                data.remove("smf_use_ota")

                // The subscription id is passed to HttpRequest, the same as every carrier lookup
                // of this request.
                val request = HttpRequest(context, sUrl, subscriptionId)
                request.setUseOta(useOta)
                request.addHeader("x-spr-date", HttpRequest.SPR_DATE_FORMATTER.format(Date()))
                // The User-Agent is built from the caller's SDK and app version names, which are
                // empty when not supplied.
                request.addHeader("User-Agent", HttpRequest.buildUserAgentHeader(sdkVersionName, callingAppVersionName), true)

                // The bucket header is sent only when the caller supplied a non-empty value.
                if (bucketValue.isNotEmpty()) {
                    request.addHeader("X-Sprint-Bkt", bucketValue)
                }

                // Codes 0 and 3 map to GET and DELETE. For SDK level 4 and above, 1 gives POST,
                // and 2 or any other code gives PUT; older SDKs get the reverse. So an SDK 3
                // client sending 1 gets PUT.
                request.setMethod(
                    when (requestMethod) {
                        0 -> "GET"
                        1 -> {
                            if (sdkApiLevel >= 4) "POST" else "PUT"
                        }
                        2 -> {
                            if (sdkApiLevel >= 4) "PUT" else "POST"
                        }
                        3 -> "DELETE"
                        else -> if (sdkApiLevel >= 4) "PUT" else "POST"
                    }
                )

                // There are three ways to carry parameters. A body given with its type is sent as
                // is, and the other extras are not sent. A method other than POST or PUT puts them
                // in the query string. POST or PUT without a body encodes them as the body.
                if (data.containsKey("smf_request_body") && data.containsKey("smf_request_body_type")) {
                    s.a.a.a_4.a("doHandleRemoteMessage(): Body and content-type specified, so adding to request")
                    request.addHeader("Content-Type", data.getString("smf_request_body_type"))
                    val requestBody = data.getString("smf_request_body")
                    if (!requestBody.isNullOrEmpty()) {
                        request.body = requestBody
                    }
                } else if (request.getMethod() != "POST" && request.getMethod() != "PUT") {
                    s.a.a.a_4.a("doHandleRemoteMessage(): Adding parameters to the query string")
                    // data is added first and the carrier bundle second, so a carrier value
                    // replaces a caller extra with the same key.
                    val params = Bundle()
                    params.putAll(data)
                    params.putAll(bundle)

                    params.keySet().forEach {
                        if (isReservedKey(it)) {
                            return@forEach
                        }
                        // getString returns null for entries that are not Strings, so booleans and
                        // numbers left in data are skipped along with empty values.
                        val paramValue = params.getString(it)
                        if (it.isNotEmpty() && !paramValue.isNullOrEmpty()) {
                            request.addQueryParameter(it, paramValue!!)
                        }
                    }
                } else {
                    s.a.a.a_4.a("doHandleRemoteMessage(): Filling in POST parameters from bundle due to lack of a body")
                    // Without a given type the body is form-encoded. Only an exact
                    // application/json type builds a JSON object instead.
                    val contentType = data.getString("smf_request_body_type", "application/x-www-form-urlencoded")
                    request.addHeader("Content-Type", contentType)
                    val jsonBody = "application/json" == contentType

                    // Only one of the two builders is used for a request; which one depends on
                    // jsonBody.
                    val sbList = StringBuilder()
                    val obj = JSONObject()

                    val params = Bundle()

                    params.putAll(data)
                    params.putAll(bundle)
                    var bFirst = true
                    params.keySet().forEach {
                        if (isReservedKey(it)) {
                            return@forEach
                        }
                        val paramValue = params.getString(it)
                        if (it.isNotEmpty() && !paramValue.isNullOrEmpty()) {
                            if (jsonBody) {
                                try {
                                    obj.put(it, paramValue)
                                } catch (e: JSONException) {
                                    s.a.a.a_4.d(e, "doHandleRemoteMessage(): Error: %s Failed to add JSON parameter (within %s)", "1021", context.packageName)
                                    logException(LOG_TAG, e, "1021")
                                }
                            } else {
                                // Puts & between pairs but not before the first. Example: a=1 and
                                // b="x y" in that keySet order give a=1&b=x+y, since URLEncoder
                                // turns spaces into +.
                                if (bFirst) {
                                    bFirst = false
                                } else {
                                    sbList.append("&")
                                }
                                try {
                                    sbList.append(URLEncoder.encode(it, "UTF-8"))
                                    sbList.append("=")
                                    sbList.append(URLEncoder.encode(paramValue, "UTF-8"))
                                } catch (e: UnsupportedEncodingException) {
                                    s.a.a.a_4.d(e, "doHandleRemoteMessage(): Error: %s Failed to encode parameters (within %s)", "1008", context.packageName)
                                    logException(LOG_TAG, e, "1008")
                                }
                            }
                        }
                    }

                    // No body is set when no parameter passed the filters, so the request goes out
                    // with only the Content-Type header.
                    if (jsonBody) {
                        if (obj.length() > 0) {
                            request.body = obj.toString()
                        }
                    } else {
                        if (sbList.isNotEmpty()) {
                            request.body = sbList.toString()
                        }
                    }
                }

                // createOAuthHeader is given the finished request, so it runs after the method,
                // query and body are set. An empty result stops with invalid_token, and no request
                // is sent.
                val header = OAuthClient.createOAuthHeader(token, request)
                if (!header.isNullOrEmpty()) {
                    request.addHeader("Authorization", header)
                } else {
                    s.a.a.a_4.c("doHandleRemoteMessage(): did not provide token or transaction (within %s)", context.packageName)
                    reply(replyTo, data, Responses.ErrorResponse().addError(1, ERR_INVALID_TOKEN).toString())
                    return
                }

                // A null result from send is reported as connectivity_failure. A response that is
                // not successful goes to replyWithHttpError, which maps the status code.
                val response = request.send()
                if (response == null) {
                    s.a.a.a_4.c("doHandleRemoteMessage(): response was empty/null (within %s)", context.packageName)
                    reply(replyTo, data, Responses.ErrorResponse().addError(9, ERR_CONNECTIVITY_FAILURE).toString())
                    return
                }

                if (!response.isSuccessful) {
                    s.a.a.a_4.c("doHandleRemoteMessage(): Ran into an HTTP error so beginning error processing: %s", response.code)
                    replyWithHttpError(replyTo, data, response)
                    return
                }

                // An empty successful body is replaced with {"success": true}, so the client
                // always receives JSON.
                if (response.body.isNullOrEmpty()) {
                    response.body = buildSuccessResponse(null)
                }

                s.a.a.a_4.a("doHandleRemoteMessage(): (within %s) response(%s) = %s", context.packageName, response.code, response.body)
                // The server body is relayed as text without parsing, next to the request Bundle
                // without its removed keys.
                reply(replyTo, data, response.body)
            } else {
                s.a.a.a_4.c("doHandleRemoteMessage(): did not provide token or API endpoint (within %s)", context.packageName)
                reply(replyTo, data, Responses.ErrorResponse().addError(3, "smf_oauth_token").toString())
            }
        }

        /**
         * Same flow as handleRemoteMessage for category 4, with two extra steps. The OAuth token
         * must hold one of four subscriber-info scopes. An access token is then fetched with
         * smf_chub_token as Basic credentials and used as Bearer on the real request. Method codes
         * map without any SDK-level swap.
         */
        private fun handleTmoMessage(context: Context, msg: Message) {
            val category = msg.what
            val data = msg.data
            val replyTo = msg.replyTo

            // Test the credentials for the caller.
            if (category != MSG_CATEGORY_REMOTE_CHUB) {
                s.a.a.a_4.c("doHandleTmoMessage(): not a remote message: %s (within %s)", category, context.packageName)
                reply(replyTo, data, Responses.ErrorResponse().addError(9, ERR_INVALID_REQUEST_CATEGORY).toString())
                return
            }

            // A missing method defaults to 1, which is POST here for every SDK level.
            val requestMethod = data.getInt("smf_request_method", 1)
            val sEndpoint = data.getString("smf_api_endpoint")
            val oauthToken = data.getString("smf_oauth_token")
            val chubToken = data.getString("smf_chub_token")

            // Both tokens are removed before any reply, so neither is echoed back to the client.
            data.remove("smf_oauth_token")
            data.remove("smf_chub_token")
            // Removed without being read, since this handler does not look at the caller's uid.
            data.remove(EXTRA_UID)
            val sdkApiLevel = data.getInt(EXTRA_SDK_API_LEVEL)
            data.remove(EXTRA_SDK_API_LEVEL)

            s.a.a.a_4.a("doHandleTmoMessage(): client_sdk_level=%s", sdkApiLevel)
            data.remove(EXTRA_SDK_VERSION_NAME)
            data.remove(EXTRA_CALLING_APP_VERSION_NAME)
            data.remove(EXTRA_BUCKET_VALUE)
            val subscriptionId = if (data.getInt("smf_subscription_id", -1) == -1) {
                null
            } else {
                data.getInt("smf_subscription_id")
            }
            data.remove("smf_subscription_id")
            s.a.a.a_4.a("subscriptionId=%s", subscriptionId)

            // Checked before the token, so a missing endpoint is reported even when the token is
            // missing too.
            if (sEndpoint.isNullOrEmpty()) {
                s.a.a.a_4.c("doHandleTmoMessage(): did not provide API endpoint (within %s)", context.packageName)
                reply(replyTo, data, Responses.ErrorResponse().addError(3, ERR_MISSING_PARAMETER).toString())
                return
            }

            if (!oauthToken.isNullOrEmpty() && !sEndpoint.isNullOrEmpty() && requestMethod >= 0) {
                val token = OAuthTokenImpl.fromJsonString(context, oauthToken)
                if (token == null) {
                    s.a.a.a_4.c("doHandleTmoMessage(): did not provide token or transaction (within %s", context.packageName)
                    reply(replyTo, data, Responses.ErrorResponse().addError(1, ERR_INVALID_TOKEN).toString())
                    return
                }

                // validateTokenScopes returns true on failure after it has already replied, so the
                // handler only returns. A token holding any one of the four scopes passes.
                if (validateTokenScopes(context, replyTo, data, token, listOf(
                        "https://deviceservices.evdaro.com/auth/access_basic_sub_info",
                        "https://deviceservices.evdaro.com/auth/access_marketing_sub_info",
                        "https://deviceservices.evdaro.com/auth/access_secure_sub_info",
                        "access_secure_sub_info_priv"
                    ), subscriptionId)
                ) {
                    s.a.a.a_4.c("doHandleTmoMessage(): invalid token (within %s", context.packageName)
                    return
                }

                // The same preferences hostname serves both the token exchange and the forwarded
                // request.
                val preferences = Preferences.get(context)
                val chubTokenEndpoint = "/oauth2/v6/tokens"
                // smf_chub_token is placed after "Basic " without any encoding, so the caller must
                // supply it in its final form.
                val basicAuth = "Basic " + chubToken
                val tokenUrl = preferences.chubServerHostname + chubTokenEndpoint
                val tokenRequest = HttpRequest(context, tokenUrl, subscriptionId)
                tokenRequest.setMethod("POST")
                tokenRequest.addHeader("Authorization", basicAuth)
                // The token exchange runs before carrier identifiers are read, so a failed
                // exchange replies without touching Carrier.
                val tokenResponse = tokenRequest.send()
                s.a.a.a_4.a("tokenResponse=%s", tokenResponse)
                if (tokenResponse == null) {
                    s.a.a.a_4.c("doHandleTmoMessage(): response was empty/null (within %s)", context.packageName)
                    reply(replyTo, data, Responses.ErrorResponse().addError(9, ERR_CONNECTIVITY_FAILURE).toString())
                    return
                }
                if (!tokenResponse.isSuccessful) {
                    s.a.a.a_4.c("doHandleTmoMessage(): Ran into an HTTP error on the token request: %s", tokenResponse.code)
                    replyWithHttpError(replyTo, data, tokenResponse)
                    return
                }
                // A missing or unparsable body becomes an empty object. Its empty access_token
                // then leads to the smf_chub_token error below.
                val token_json = try {
                    JSONObject(tokenResponse.body ?: "")
                } catch (e: JSONException) {
                    s.a.a.a_4.d(e, "doHandleTmoMessage(): Could not parse token response")
                    JSONObject()
                }
                // optString gives an empty string when access_token is absent, so the next check
                // covers a missing field and an empty one alike.
                val strAccessToken = token_json.optString("access_token")

                if (strAccessToken.isEmpty()) {
                    reply(replyTo, data, Responses.ErrorResponse().addError(1, "smf_chub_token").toString())
                    return
                }

                if (data.containsKey("smf_use_cdma_mdn") || data.containsKey("smf_use_cdma_mdn_req")) {
                    data.getBoolean("smf_use_cdma_mdn", false)
                    data.getBoolean("smf_use_cdma_mdn_req", false)
                }

                // Runs only after the token exchange has succeeded. An error reply from it ends
                // the handler.
                val bundle = buildCarrierBundle(context, data, replyTo, subscriptionId) ?: return

                val tmoHost = preferences.chubServerHostname
                val baseUrl = tmoHost + sEndpoint
                val request = HttpRequest(context, baseUrl, subscriptionId)
                // The method map has no SDK-level swap here: 1 and any unknown code give POST.
                request.setMethod(
                    when (requestMethod) {
                        0 -> "GET"
                        1 -> "POST"
                        2 -> "PUT"
                        3 -> "DELETE"
                        else -> "POST"
                    }
                )

                val calendar = Calendar.getInstance()
                // Locale.US keeps the day and month names in English, whatever language the device
                // uses. The time zone is the device default, and z prints its short name.
                val dateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)

                // Each request gets a new random activity-id, so no two forwarded calls share one.
                request.addHeader("Authorization", "Bearer " + strAccessToken)
                    .addHeader("applicationId", CHUB_APPLICATION_ID)
                    .addHeader("activity-id", UUID.randomUUID().toString())
                    .addHeader("Date", dateFormat.format(calendar.time))

                // Same three parameter modes as handleRemoteMessage: an explicit body, then a
                // query string for methods other than POST and PUT, then an encoded body.
                if (data.containsKey("smf_request_body") && data.containsKey("smf_request_body_type")) {
                    s.a.a.a_4.a("doHandleTmoMessage(): Body and content-type specified, so adding to request")
                    request.addHeader("Content-Type", data.getString("smf_request_body_type"))
                    val requestBody = data.getString("smf_request_body")
                    if (!requestBody.isNullOrEmpty()) {
                        request.body = requestBody
                    }
                } else if (request.getMethod() != "POST" && request.getMethod() != "PUT") {
                    // Carrier values added second override caller extras with the same key, the
                    // same as in the generic handler.
                    s.a.a.a_4.a("doHandleTmoMessage(): Adding parameters to the query string")
                    val params = Bundle()
                    params.putAll(data)
                    params.putAll(bundle)
                    params.keySet().forEach {
                        if (!isReservedKey(it)) {
                            val paramValue = params.getString(it)
                            if (it.isNotEmpty() && !paramValue.isNullOrEmpty()) {
                                request.addQueryParameter(it, paramValue!!)
                            }
                        }
                    }
                } else {
                    s.a.a.a_4.a("doHandleTmoMessage(): Filling in POST parameters from bundle due to lack of a body")
                    // Without smf_request_body_type the body is form-encoded; only an exact
                    // application/json builds a JSON object.
                    val contentType = data.getString("smf_request_body_type", "application/x-www-form-urlencoded")
                    request.addHeader("Content-Type", contentType)
                    val jsonBody = contentType == "application/json"

                    val sbList = StringBuilder()
                    val obj = JSONObject()

                    val params = Bundle()
                    params.putAll(data)
                    params.putAll(bundle)

                    var bFirst = true
                    // Reserved keys, values that are not Strings and empty values are skipped, the
                    // same as in the other forwarding handlers.
                    params.keySet().forEach {
                        if (!isReservedKey(it)) {
                            val paramValue = params.getString(it)
                            if (it.isNotEmpty() && !paramValue.isNullOrEmpty()) {
                                if (jsonBody) {
                                    try {
                                        obj.put(it, paramValue)
                                    } catch (e: JSONException) {
                                        s.a.a.a_4.d(e, "doHandleTmoMessage(): Error: %s Failed to add JSON parameter (within %s)", "1021", context.packageName)
                                        logException(LOG_TAG, e, "1021")
                                    }
                                } else {
                                    if (bFirst) {
                                        bFirst = false
                                    } else {
                                        sbList.append("&")
                                    }
                                    try {
                                        sbList.append(URLEncoder.encode(it, "UTF-8"))
                                        sbList.append("=")
                                        sbList.append(URLEncoder.encode(paramValue, "UTF-8"))
                                    } catch (e: UnsupportedEncodingException) {
                                        s.a.a.a_4.d(e, "doHandleTmoMessage(): Error: %s Failed to encode parameters (within %s)", "1008", context.packageName)
                                        logException(LOG_TAG, e, "1008")
                                    }
                                }
                            }
                        }
                    }

                    if (jsonBody) {
                        if (obj.length() > 0) {
                            request.body = obj.toString()
                        }
                    } else if (sbList.isNotEmpty()) {
                        request.body = sbList.toString()
                    }
                }

                // Only this second response reaches the client. The token exchange result stays
                // inside this method.
                val chubResponse = request.send()
                if (chubResponse == null) {
                    s.a.a.a_4.c("doHandleTmoMessage(): response was empty/null (within %s)", context.packageName)
                    reply(replyTo, data, Responses.ErrorResponse().addError(9, ERR_CONNECTIVITY_FAILURE).toString())
                    return
                }

                if (!chubResponse.isSuccessful) {
                    s.a.a.a_4.c("doHandleTmoMessage(): Ran into an HTTP error so beginning error processing: %s", chubResponse.code)
                    replyWithHttpError(replyTo, data, chubResponse)
                    return
                }

                if (chubResponse.body.isNullOrEmpty()) {
                    chubResponse.body = buildSuccessResponse(null)
                }

                s.a.a.a_4.a("doHandleTmoMessage(): (within %s) response(%s) = %s", context.packageName, chubResponse.code, chubResponse.body)
                reply(replyTo, data, chubResponse.body)
            } else {
                s.a.a.a_4.c("doHandleTmoMessage(): did not provide token or API endpoint (within %s)", context.packageName)
                reply(replyTo, data, Responses.ErrorResponse().addError(3, "smf_oauth_token").toString())
            }
        }

        /**
         * Sets the device-wide proxy for an app and records a lock, so that only that app, or a
         * client or CDM client, can clear it. Order: framework client check, scope check for other
         * callers, refusal while a lock exists, package and signer proof, capture of the current
         * proxy, then the proxy change, and only after it succeeds, the lock records in
         * Preferences.
         */
        private fun setGlobalProxy(c: Context, replyTo: Messenger, data: Bundle) {
            // Same check as get. When another package is the framework client, proxy requests are
            // refused before any key is read.
            val fwPackage = PackageUtils.getFrameworkClientPackage(c)
            val bHasFwPackage = !fwPackage.isNullOrEmpty()
            val bIsOurPackage = fwPackage == c.packageName
            if (bHasFwPackage && !bIsOurPackage) {
                // Can't set proxies if there's a CMClient, in the case where we're not it.
                reply(replyTo, data, Responses.ErrorResponse().addError(1, ERR_INVALID_REQUEST_PROCESSOR).toString())
                return
            }

            // data is echoed back in every reply, so the uid, SDK level, subscription and token
            // are removed before the replies that follow.
            val InCallingUid = data.getInt(EXTRA_UID)
            data.remove(EXTRA_UID)
            data.remove(EXTRA_SDK_API_LEVEL)
            val subscriptionId = if (data.getInt("smf_subscription_id", -1) == -1) {
                null
            } else {
                data.getInt("smf_subscription_id")
            }
            data.remove("smf_subscription_id")
            val inOAuthToken = data.getString("smf_oauth_token")

            data.remove("smf_oauth_token")

            // A missing or unreadable token gives null. validateTokenScope then replies
            // invalid_token for callers that are not clients.
            val proxyLockToken = OAuthTokenImpl.fromJsonString(c, inOAuthToken)

            val inProxyScope = "https://deviceservices.evdaro.com/auth/modify_device_global_proxy"
            // Client and CDM client uids skip the scope check. Every other caller needs the global
            // proxy scope on a valid token.
            if (!PackageUtils.isCallerClient(c, InCallingUid) && !PackageUtils.isCallerCdmClient(c, InCallingUid)) {
                // If it's not our Clients requesting, then make sure it has the "modify_device_global_proxy" scope.
                if (validateTokenScope(c, replyTo, data, proxyLockToken, inProxyScope, subscriptionId)) {
                    s.a.a.a_4.c("setGlobalProxy(): token not valid for scope: %s (within %s)", inProxyScope, c.packageName)
                    return
                }
            }

            // The lock is checked after the token, so a caller with a bad token gets the token
            // error even when a lock exists.
            val preferences = Preferences.get(c)
            val bProxyLock = preferences.isProxyLocked

            /* If Global Proxy is already locked, we will disallow calling setGlobalProxy again. The
             * only way to reset the lock is to clearGlobalProxy which should reset the original proxy
             */
            if (bProxyLock) {
                val errMsg = ERR_GLOBAL_PROXY_ALREADY_SET
                reply(replyTo, data, Responses.ErrorResponse().addError(1, errMsg).toString())
                return
            }

            val sCallingPackageName = data.getString(PARAM_CALLING_PACKAGE_NAME)
            // The claimed package must belong to the calling uid, so an app cannot lock the proxy
            // under another app's name.
            if (sCallingPackageName.isNullOrEmpty() || !isCallerSelf(c, InCallingUid, sCallingPackageName)) {
                s.a.a.a_4.c("setGlobalProxy(): Invalid Calling Package Name %s", sCallingPackageName)
                reply(replyTo, data, Responses.ErrorResponse().addError(1, ERR_CALLING_PACKAGE).toString())
                return
            }

            // The package's signer is recorded, so clearGlobalProxy can later require the same
            // signer from whoever clears.
            val sCallingPackageNameSignatures: String
            try {
                val pm = c.packageManager
                val pi: PackageInfo
                var signatures: Array<Signature>
                val sdkInt = Build.VERSION.SDK_INT
                // API 28 and later read signers through signingInfo. Older releases use the
                // signatures array.
                if (sdkInt >= Build.VERSION_CODES.P) {
                    pi = pm.getPackageInfo(sCallingPackageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    signatures = pi.signingInfo.apkContentsSigners
                } else {
                    pi = pm.getPackageInfo(sCallingPackageName, PackageManager.GET_SIGNATURES)
                    signatures = pi.signatures
                }

                // A package with zero or several signers is refused by throwing into the catch
                // below, which replies with calling_package_signature_error.
                if (signatures.size != 1) {
                    throw PackageManager.NameNotFoundException()
                }
                sCallingPackageNameSignatures = signatures[0].toCharsString()
            } catch (e: Exception) {
                s.a.a.a_4.d(e, "setGlobalProxy(): Required: %s Issue with the Calling Package Signatures", "1176")
                logException(LOG_TAG, e, "1176")
                reply(replyTo, data, Responses.ErrorResponse().addError(1, ERR_CALLING_PACKAGE_SIGNATURE).toString())
                return
            }

            // The proxy in force before this call is captured first, so clearGlobalProxy can
            // restore it. With no proxy the snapshot stays an empty object.
            val proxy = getProxy(c)
            val jCurrentProxy = JSONObject()
            if (proxy != null) {
                try {
                    // Grab the proxy present prior to setting.
                    jCurrentProxy.put("prev_proxy_host", proxy.host)
                    jCurrentProxy.put("prev_proxy_port", proxy.port)
                    // The exclusion list is stored joined by commas, for example "x,y".
                    // clearGlobalProxy splits it back into entries. A null list leaves the key
                    // out.
                    jCurrentProxy.put("prev_proxy_excl_list", proxy.exclusionList?.joinToString(","))
                } catch (e: JSONException) {
                    s.a.a.a_4.d(e, "setGlobalProxy(): Error: %s Issue with converting current proxy to a JSONObject.", "1025")
                    logException(LOG_TAG, e, "1025")
                }
            }

            // A request without a ProxyInfo under globalProxy passes every check above and is only
            // refused at the end as a missing parameter.
            val globalProxy = data.getParcelable<ProxyInfo>(PARAM_GLOBAL_PROXY)
            if (globalProxy != null) {
                /* At this point, we know our caller is a package we trust. Now we'll get the values of the
                 * proxy we need to set and add the Sprint hosts to the exclusion list if not already included
                 */
                val exclusionList = globalProxy.exclusionList
                // The lock records the proxy after the fixed hosts were added, because that is the
                // value the system reports while the lock holds.
                val sprintPidProxy = addSprintExclusionDomains(globalProxy)
                // When setProxy fails, nothing is written to Preferences, so no lock or snapshot
                // is left behind.
                val bProxySet = setProxy(c, sprintPidProxy)
                if (!bProxySet) {
                    reply(replyTo, data, Responses.ErrorResponse().addError(2, ERR_GLOBAL_PROXY_SET_ERROR).toString())
                    return
                } else {
                    s.a.a.a_4.a("setGlobalProxy(): Proxy successfully SET")
                }

                // Host, port and list text are compared as a group by getGlobalProxy and
                // clearGlobalProxy, so all three must be stored.
                val jLockProxy = JSONObject()
                try {
                    /* We check for valid JSON and the key = "lock_package_proxy_host"
                     * at the time we clearGlobalProxy.
                     */
                    jLockProxy.put("lock_package_proxy_host", sprintPidProxy.host)
                    jLockProxy.put("lock_package_proxy_port", sprintPidProxy.port)
                    // Stored in Arrays.toString form to match how getGlobalProxy and
                    // clearGlobalProxy render the live list before comparing.
                    jLockProxy.put("lock_package_proxy_excl_list", Arrays.toString(sprintPidProxy.exclusionList))
                } catch (e: JSONException) {
                    s.a.a.a_4.d(e, "setGlobalProxy(): Error: %s Issue with converting new proxy to a JSONObject.", "1026")
                    logException(LOG_TAG, e, "1026")
                }

                // Store the lock owner together with the previous and the new proxy.
                preferences.proxyLockPackageName = sCallingPackageName
                preferences.proxyLockPackageNameSignature = sCallingPackageNameSignatures
                // proxyLockState records whether a CDM client set the lock.
                val bIsCdmCall = PackageUtils.isCallerCdmClient(c, InCallingUid)
                preferences.proxyLockState = bIsCdmCall
                preferences.prevProxy = jCurrentProxy
                preferences.lockProxy = jLockProxy

                // Save the original exclusion list so that it can be reset on a clear.
                if (exclusionList.isNotEmpty()) {
                    // Saved only when the caller's list had entries. getGlobalProxy later restores
                    // this text in place of the extended list.
                    val vOrigExclList = exclusionList.joinToString(",")
                    preferences.proxyLockOrigExclusionList = vOrigExclList
                }

                s.a.a.a_4.a("setGlobalProxy(): Calling Package Name: %s", sCallingPackageName)
                s.a.a.a_4.a("setGlobalProxy(): Calling Package Name Signatures: %s", sCallingPackageNameSignatures)
                s.a.a.a_4.a("setGlobalProxy(): Original ExclusionList: %s", Arrays.toString(exclusionList))
                s.a.a.a_4.a("setGlobalProxy(): jCurrentProxy is: %s", jCurrentProxy)
                s.a.a.a_4.a("setGlobalProxy(): jLockProxy is: %s", jLockProxy)
                s.a.a.a_4.a("setGlobalProxy(): Returning data is: %s", data)

                // The success reply echoes data, which still holds callingPackageName and the
                // globalProxy parcelable.
                reply(replyTo, data, buildSuccessResponse(null))
            } else {
                // Reached only after the token, lock, package and signer checks have passed.
                reply(replyTo, data, Responses.ErrorResponse().addError(3, PARAM_GLOBAL_PROXY).toString())
            }
        }

        /**
         * Releases the proxy lock. When the system proxy still matches the lock, it also restores
         * the proxy captured by setGlobalProxy. Callers that are not clients must be the recorded
         * lock owner with the same single signer. No token scope is checked here.
         */
        private fun clearGlobalProxy(c: Context, replyTo: Messenger, data: Bundle) {
            val fwPackage = PackageUtils.getFrameworkClientPackage(c)
            val bHasFwPackage = !fwPackage.isNullOrEmpty()
            val bIsOurPackage = fwPackage == c.packageName
            if (bHasFwPackage && !bIsOurPackage) {
                // Can't clear proxies if there's a CMClient, in the case where we're not it.
                reply(replyTo, data, Responses.ErrorResponse().addError(1, ERR_INVALID_REQUEST_PROCESSOR).toString())
                return
            }

            // The uid stays in data, so unlike the other proxy calls it is echoed back in the
            // reply.
            val InCallingUid = data.getInt(EXTRA_UID)

            val preferences = Preferences.get(c)

            // Client and CDM client uids skip the ownership checks and may clear a lock set by any
            // app.
            if (!PackageUtils.isCallerClient(c, InCallingUid) && !PackageUtils.isCallerCdmClient(c, InCallingUid)) {
                val sCallingPackageName = data.getString(PARAM_CALLING_PACKAGE_NAME)
                if (sCallingPackageName.isNullOrEmpty() || !isCallerSelf(c, InCallingUid, sCallingPackageName)) {
                    reply(replyTo, data, Responses.ErrorResponse().addError(1, ERR_CALLING_PACKAGE).toString())
                    return
                }

                // Only the package recorded as lock owner may clear the lock.
                if (sCallingPackageName != preferences.proxyLockPackageName) {
                    reply(replyTo, data, Responses.ErrorResponse().addError(1, ERR_GLOBAL_PROXY_CALLER_MISMATCH).toString())
                    return
                }

                try {
                    val pm = c.packageManager
                    val pi: PackageInfo
                    var signatures: Array<Signature>
                    val sdkInt = Build.VERSION.SDK_INT
                    if (sdkInt >= Build.VERSION_CODES.P) {
                        pi = pm.getPackageInfo(sCallingPackageName, PackageManager.GET_SIGNING_CERTIFICATES)
                        signatures = pi.signingInfo.apkContentsSigners
                    } else {
                        pi = pm.getPackageInfo(sCallingPackageName, PackageManager.GET_SIGNATURES)
                        signatures = pi.signatures
                    }

                    // The signer count must be one, and its text must equal the signer stored by
                    // setGlobalProxy. A re-signed or replaced package is refused.
                    if (signatures.size != 1 || preferences.proxyLockPackageNameSignature != signatures[0].toCharsString()) {
                        s.a.a.a_4.c("clearGlobalProxy(): Issue with the Calling Package Signatures ")
                        reply(replyTo, data, Responses.ErrorResponse().addError(1, ERR_CALLING_PACKAGE_SIGNATURE).toString())
                        return
                    }
                } catch (e: Exception) {
                    s.a.a.a_4.d(e, "clearGlobalProxy(): Required: %s Calling Package Name not found", "1170")
                    logException(LOG_TAG, e, "1170")
                    reply(replyTo, data, Responses.ErrorResponse().addError(1, ERR_CALLING_PACKAGE_SIGNATURE).toString())
                    return
                }
            }

            // With no lock there is nothing to restore, so the call succeeds without touching the
            // proxy.
            val bProxyLock = preferences.isProxyLocked
            if (!bProxyLock) {
                s.a.a.a_4.a("clearGlobalProxy(): Global Proxy is already cleared.")
                reply(replyTo, data, buildSuccessResponse(null))
                return
            }

            /*
             * jLockProxy = the modified proxy we set. It is compared to the proxy on the system;
             * if they match, the previous proxy values are restored. Either way our stored
             * data is cleared so that another proxy can be locked.
             */
            val jLockProxy = preferences.lockProxy
            // A missing lock record or a missing key leaves these defaults, which cannot match a
            // live proxy that has a host.
            var svProxyHost = ""
            var iProxyPort = 0
            var lock_proxy_excl_list: String? = null
            // Stays true when the live proxy no longer matches the lock, so the lock records are
            // still cleared. It turns false only when restoring fails.
            var bShouldReset = true
            if (jLockProxy != null) {
                try {
                    svProxyHost = jLockProxy.getString("lock_package_proxy_host")
                    iProxyPort = jLockProxy.getInt("lock_package_proxy_port")
                    lock_proxy_excl_list = jLockProxy.optString("lock_package_proxy_excl_list")
                } catch (e: JSONException) {
                    s.a.a.a_4.d(e, "clearGlobalProxy(): Error: %s Issue with lock proxy: ", "1023")
                    logException(LOG_TAG, e, "1023")
                }
            }

            // Grab the current proxy for comparison
            var sHost = ""
            var iPort = 0
            var vExcl: String? = null
            // Read in the same Arrays.toString form as the stored lock text, so the two can be
            // compared as strings.
            val proxyInfo = getProxy(c)
            if (proxyInfo != null) {
                sHost = proxyInfo.host
                iPort = proxyInfo.port
                vExcl = Arrays.toString(proxyInfo.exclusionList)
            }

            s.a.a.a_4.a("clearGlobalProxy(): Calling Package Name: %s", data.getString(PARAM_CALLING_PACKAGE_NAME))
            s.a.a.a_4.a("clearGlobalProxy(): Proxy Lock Package Name: %s", preferences.proxyLockPackageName)
            s.a.a.a_4.a("clearGlobalProxy(): Proxy Lock Package Name Signature: %s", preferences.proxyLockPackageNameSignature)
            s.a.a.a_4.a("clearGlobalProxy(): Proxy Lock State: %s", preferences.proxyLockState)
            s.a.a.a_4.a("clearGlobalProxy(): jLockProxy contains: %s", jLockProxy?.toString())
            s.a.a.a_4.a("clearGlobalProxy(): currentProxy contains: %s", proxyInfo?.toString())

            // If they match, the value set by the lock is still the current proxy
            if (svProxyHost == sHost && iProxyPort == iPort && lock_proxy_excl_list != null && lock_proxy_excl_list == vExcl) {
                // Reached only when host, port and list text all match the lock. Example: lock h,
                // 8080, "[x, y]" against live h, 8080, [x, y] restores the previous proxy, while a
                // changed port leaves the live proxy alone.
                val jPrevProxy = preferences.prevProxy
                var svPrevProxyHost = ""
                var iPrevProxyPort = 0
                var vPrevExclList: List<String>? = null
                // An empty snapshot, written when no proxy existed at set time, leaves an empty
                // host and port 0 for the rebuilt proxy.
                if (jPrevProxy != null && jPrevProxy.length() > 0) {
                    try {
                        svPrevProxyHost = jPrevProxy.getString("prev_proxy_host")
                        iPrevProxyPort = jPrevProxy.getInt("prev_proxy_port")
                        // If the stored exclusion list was blank, the list stays null.
                        val sExcl = jPrevProxy.optString("prev_proxy_excl_list")
                        if (!sExcl.isNullOrEmpty()) {
                            // Splits the comma-joined text from setGlobalProxy back into entries,
                            // trimming spaces around each comma.
                            vPrevExclList = sExcl.split("\\s*,\\s*".toRegex()).dropLastWhile { it.isEmpty() }
                        }
                    } catch (e: JSONException) {
                        s.a.a.a_4.d(e, "clearGlobalProxy(): Error: %s Issue with the stored previous proxy: ", "1024")
                        logException(LOG_TAG, e, "1024")
                    }
                }
                // setProxy's result becomes bShouldReset, so a failed restore keeps the lock
                // records in place and answers global_proxy_not_reset.
                s.a.a.a_4.a("clearGlobalProxy(): Values for Host: %s Port: %s", svPrevProxyHost, iPrevProxyPort)

                // Without a previous exclusion list, the proxy is reset with host and port only.
                bShouldReset = if (vPrevExclList != null && vPrevExclList.isNotEmpty()) {
                    s.a.a.a_4.a("clearGlobalProxy(): ExclList: %s", vPrevExclList)
                    val reset = ProxyInfo.buildDirectProxy(svPrevProxyHost, iPrevProxyPort, vPrevExclList)
                    setProxy(c, reset)
                } else {
                    val reset = ProxyInfo.buildDirectProxy(svPrevProxyHost, iPrevProxyPort)
                    setProxy(c, reset)
                }
            } else {
                // In this case the system proxy is left as it is. Only the stored lock data is
                // dropped below.
                s.a.a.a_4.a("clearGlobalProxy(): Proxy we had mismatches current proxy, so don't reset but clear our settings")
            }

            // If our proxy reset was successful or we just want to reset our Preference values,
            // de-activate our lock. Otherwise, leave our info behind.
            if (bShouldReset) {
                // Runs after a successful restore and also when the live proxy had already
                // changed. Both cases answer success.
                Preferences.get(c).clearConPreferences()
                reply(replyTo, data, buildSuccessResponse(null))
            } else {
                val errMsg = ERR_GLOBAL_PROXY_NOT_RESET
                reply(replyTo, data, Responses.ErrorResponse().addError(2, errMsg).toString())
                return
            }
        }

        /**
         * Reports the current system proxy as a JSON string under globalProxy. The fixed hosts are
         * taken out of the exclusion list while the proxy is still the locked one. Callers need
         * the global proxy scope unless they are a client or CDM client, and must name a package
         * of their own uid.
         */
        private fun getGlobalProxy(c: Context, replyTo: Messenger, data: Bundle) {
            val fwPackage = PackageUtils.getFrameworkClientPackage(c)
            val bHasFwPackage = !fwPackage.isNullOrEmpty()
            val bIsOurPackage = fwPackage == c.packageName
            if (bHasFwPackage && !bIsOurPackage) {
                reply(replyTo, data, Responses.ErrorResponse().addError(1, ERR_INVALID_REQUEST_PROCESSOR).toString())
                return
            }

            // The same keys as in setGlobalProxy are removed, so they are not echoed in the reply.
            val InCallingUid = data.getInt(EXTRA_UID)
            data.remove(EXTRA_UID)
            data.remove(EXTRA_SDK_API_LEVEL)
            val subscriptionId = if (data.getInt("smf_subscription_id", -1) == -1) {
                null
            } else {
                data.getInt("smf_subscription_id")
            }
            data.remove("smf_subscription_id")
            val inOAuthToken = data.getString("smf_oauth_token")
            data.remove("smf_oauth_token")

            val proxyCheckToken = OAuthTokenImpl.fromJsonString(c, inOAuthToken)

            val inProxyScope = "https://deviceservices.evdaro.com/auth/modify_device_global_proxy"
            // Client and CDM client uids skip the scope check, as in setGlobalProxy.
            if (!PackageUtils.isCallerClient(c, InCallingUid) && !PackageUtils.isCallerCdmClient(c, InCallingUid)) {
                if (validateTokenScope(c, replyTo, data, proxyCheckToken, inProxyScope, subscriptionId)) {
                    s.a.a.a_4.a("getGlobalProxy(): token not valid for scope: %s (within %s)", inProxyScope, c.packageName)
                    return
                }
            }

            // The package name is checked but not compared with the lock owner, so any package of
            // the caller's uid may read the proxy.
            val sCallingPackageName = data.getString(PARAM_CALLING_PACKAGE_NAME)
            if (sCallingPackageName.isNullOrEmpty() || !isCallerSelf(c, InCallingUid, sCallingPackageName)) {
                s.a.a.a_4.c("getGlobalProxy(): Invalid Calling Package Name %s", sCallingPackageName)
                reply(replyTo, data, Responses.ErrorResponse().addError(1, ERR_CALLING_PACKAGE).toString())
                return
            }

            // With no system proxy the reply carries an empty JSON object, "{}".
            val globalProxy = getProxy(c)
            val jGlobalProxy = JSONObject()
            if (globalProxy != null) {
                // Only a proxy that still matches the stored lock has its list replaced; any other
                // proxy is reported as found.
                val proxy = removeSprintExclusionDomains(c, globalProxy)
                try {
                    jGlobalProxy.put(PARAM_PROXY_HOST, proxy.host)
                    jGlobalProxy.put(PARAM_PROXY_PORT, proxy.port)
                    // The list is sent as Arrays.toString text, for example "[x, y]", not as a
                    // JSON array.
                    jGlobalProxy.put(PARAM_PROXY_EXCL_LIST, Arrays.toString(proxy.exclusionList))
                } catch (e: JSONException) {
                    s.a.a.a_4.d(e, "getGlobalProxy(): Error: %s Issue converting Proxy to a JSON Object:", "1022")
                    logException(LOG_TAG, e, "1022")
                }
            }

            val bundle = Bundle()
            bundle.putString(PARAM_GLOBAL_PROXY, jGlobalProxy.toString())
            reply(replyTo, data, buildSuccessResponse(bundle))
        }

        /**
         * Returns app usage statistics for one package, several packages or all packages, as a
         * JSON array string under usageStatsList. The checks grow with the request: all packages
         * need the privileged scope; a list or a single package needs a privileged uid or one of
         * two usage scopes; a single package must also be installed and, without the privileged
         * scope, pass the PackageUtils installer check.
         */
        private fun getUsageStats(c: Context, replyTo: Messenger, data: Bundle) {
            val preferences = Preferences.get(c)
            // Refused when appUsageFirst is set or app usage is disabled in Preferences, before
            // any token or package work.
            if (preferences.appUsageFirst || !preferences.isAppUsageEnabled) {
                reply(replyTo, data, Responses.ErrorResponse().addError(14, ERR_MISSING_APP_USAGE_PERMISSION).toString())
                return
            }

            val bHasAccessBySprintSignature: Boolean
            val InCallingUid = data.getInt(EXTRA_UID)
            val oAuthToken = data.getString("smf_oauth_token")
            val proxyCheckToken = OAuthTokenImpl.fromJsonString(c, oAuthToken)

            val vCallingPackageNames: ArrayList<String>

            // data.get reads the value without a type, so the String form and the list form can be
            // told apart. An empty String counts as no names.
            val entry = data.get(PARAM_CALLING_PACKAGE_NAME)
            // The calling package name may be sent as a single String or as a list of Strings.
            if (entry is String) {
                vCallingPackageNames = ArrayList()
                val sCallingPackageName = data.getString(PARAM_CALLING_PACKAGE_NAME)
                if (!sCallingPackageName.isNullOrEmpty()) {
                    vCallingPackageNames.add(sCallingPackageName)
                }
            } else {
                // A missing key, or a value of another type, gives an empty list and so an
                // all-packages request.
                vCallingPackageNames = data.getStringArrayList(PARAM_CALLING_PACKAGE_NAME) ?: ArrayList()
            }

            // No package names means the stats of all packages are requested.
            val usageTypeOfRequest: UsageManager.UsageTypeOfRequest
            // Example: no names gives ALL_PACKAGES, [p] gives SINGLE_PACKAGE, [p, q] gives
            // LIST_PACKAGES.
            usageTypeOfRequest = if (vCallingPackageNames.isEmpty()) {
                UsageManager.UsageTypeOfRequest.ALL_PACKAGES
            } else if (vCallingPackageNames.size > 1) {
                UsageManager.UsageTypeOfRequest.LIST_PACKAGES
            } else {
                UsageManager.UsageTypeOfRequest.SINGLE_PACKAGE
            }

            // Missing interval and time values read as 0, and are passed on to PackageUtils
            // unchanged.
            val intervalType = data.getInt(PARAM_USAGE_INTERVALTYPE)
            val begintime = data.getLong(PARAM_USAGE_BEGINTIME)
            val endtime = data.getLong(PARAM_USAGE_ENDTIME)

            // These keys are only used here and are not forwarded.
            data.remove(EXTRA_UID)
            data.remove(EXTRA_SDK_API_LEVEL)
            data.remove("smf_oauth_token")
            data.remove(PARAM_CALLING_PACKAGE_NAME)
            data.remove(PARAM_USAGE_INTERVALTYPE)
            data.remove(PARAM_USAGE_BEGINTIME)
            data.remove(PARAM_USAGE_ENDTIME)
            // A missing key or -1 gives null, as in the other handlers.
            val subscriptionId =
                if (data.getInt("smf_subscription_id", -1) == -1) null else data.getInt("smf_subscription_id")
            data.remove("smf_subscription_id")

            // For all packages, even a privileged uid must hold the privileged scope.
            // validateTokenScope replies on failure.
            if (UsageManager.UsageTypeOfRequest.ALL_PACKAGES == usageTypeOfRequest) {
                // The stats of all packages require the privileged scope.
                if (validateTokenScope(c, replyTo, data, proxyCheckToken,
                        "https://deviceservices.evdaro.com/auth/access_package_usage_stats_priv", subscriptionId)) {
                    s.a.a.a_4.c("getUsageStats(): token not valid for scope: (within %s", c.packageName)
                    return
                }
                // The privileged scope was just proven, yet the flag passed to PackageUtils is
                // false for all-package requests.
                bHasAccessBySprintSignature = false
            } else {
                // Unprivileged callers need one of the usage stats scopes.
                if (!PackageUtils.isCallerPrivileged(c, InCallingUid) &&
                    validateTokenScopes(c, replyTo, data, proxyCheckToken, listOf(
                        "https://deviceservices.evdaro.com/auth/access_package_usage_stats",
                        "https://deviceservices.evdaro.com/auth/access_package_usage_stats_priv"), subscriptionId)) {
                    s.a.a.a_4.c("getUsageStats(): token not valid for scope: (within %s)", c.packageName)
                    return
                }

                // Only a token with the privileged scope gives access to packages not installed by Sprint.
                if (oAuthToken.isNullOrEmpty() ||
                        !hasTokenScope(c, proxyCheckToken, "https://deviceservices.evdaro.com/auth/access_package_usage_stats_priv", subscriptionId)) {
                    // Stays false when no token was sent or it lacks the privileged scope.
                    // hasTokenScope makes its own validation request, and its errors go nowhere.
                    bHasAccessBySprintSignature = false
                } else {
                    bHasAccessBySprintSignature = true
                }

                // Only a single-package request is checked for installation and installer. List
                // requests go on without these checks.
                if (usageTypeOfRequest == UsageManager.UsageTypeOfRequest.SINGLE_PACKAGE) {
                    var pmPackageName: String? = null
                    if (!vCallingPackageNames.isEmpty()) {
                        pmPackageName = vCallingPackageNames[0]
                    }
                    // SINGLE_PACKAGE means exactly one name, so pmPackageName is set by this
                    // point.
                    if (!PackageUtils.isPackageInstalled(c, pmPackageName)) {
                        s.a.a.a_4.c("getUsageStats(): Not installed on the device for package: %s", pmPackageName)
                        reply(replyTo, data, Responses.ErrorResponse().addError(1, ERR_PACKAGE_NOT_INSTALLED).toString())
                        return
                    }

                    // Without the privileged scope, the single package must pass the PackageUtils
                    // installer check.
                    if (!bHasAccessBySprintSignature && !PackageUtils.installedBySprint(c, pmPackageName)) {
                        s.a.a.a_4.c("getUsageStats(): Not authorized for Package Name: %s", pmPackageName)
                        reply(replyTo, data, Responses.ErrorResponse().addError(1, ERR_CALLING_PACKAGE_NOT_AUTHORIZED).toString())
                        return
                    }
                }
            }

            // Checked after the token steps, so a caller with a bad token hears about the token
            // first.
            if (!PackageUtils.hasUsagePermissionGranted(c)) {
                s.a.a.a_4.c("getUsageStats(): Usage Access is NOT enabled")
                reply(replyTo, data, Responses.ErrorResponse().addError(5, ERR_ACCESS_DENIED).toString())
                return
            }

            val usageStatsList: List<UsageStatsInfo>
            // The names, the interval, the time range, the request type and the access flag are
            // all passed to PackageUtils, which produces the entries.
            usageStatsList = PackageUtils.getUsageStats(c, vCallingPackageNames, intervalType, begintime, endtime, usageTypeOfRequest, bHasAccessBySprintSignature)
            val jarrayUsageStatsList = JSONArray()
            // An entry that fails to convert is left out, and the others are still returned.
            for (i in usageStatsList.indices) {
                try {
                    val obj = JSONObject()
                    obj.put(PARAM_CALLING_PACKAGE_NAME, usageStatsList[i].packageName)
                    obj.put(PARAM_USAGE_LASTTIMEUSED, usageStatsList[i].lastTimeUsed)
                    obj.put(PARAM_USAGE_TOTALTIMEINFORGROUND, usageStatsList[i].totalTimeInForeground)
                    obj.put(PARAM_USAGE_BEGINTIME, usageStatsList[i].firstTimeStamp)
                    obj.put(PARAM_USAGE_ENDTIME, usageStatsList[i].lastTimeStamp)
                    obj.put(PARAM_USAGE_STATUS, usageStatsList[i].status)
                    jarrayUsageStatsList.put(obj)
                } catch (e: JSONException) {
                    s.a.a.a_4.d(e, "getUsageStats(): Issue converting App Usage Stats to a JSON ArrayObject:")
                }
            }
            val bundle = Bundle()
            bundle.putString(PARAM_USAGE_STATS_LIST, jarrayUsageStatsList.toString())
            reply(replyTo, data, buildSuccessResponse(bundle))
        }

        /**
         * Returns storage sizes per package under usageStorageStatsList, with the same preference
         * and token checks as getUsageStats. A single package is not checked for installation or
         * installer. The access flag starts true and is cleared only for other requests whose
         * token lacks the privileged scope.
         */
        private fun getUsageStorageStats(c: Context, replyTo: Messenger, data: Bundle) {
            val preferences = Preferences.get(c)
            if (preferences.appUsageFirst || !preferences.isAppUsageEnabled) {
                reply(replyTo, data, Responses.ErrorResponse().addError(14, ERR_MISSING_APP_USAGE_PERMISSION).toString())
                return
            }

            // For ALL_PACKAGES the flag stays true, since that branch has already required the
            // privileged scope.
            var bHasAccessBySprintSignature = true
            val InCallingUid = data.getInt(EXTRA_UID)
            val oAuthToken = data.getString("smf_oauth_token")
            val proxyCheckToken = OAuthTokenImpl.fromJsonString(c, oAuthToken)

            val vCallingPackageNames: ArrayList<String>

            // A single String or a list of names is accepted, as in getUsageStats.
            val entry = data.get(PARAM_CALLING_PACKAGE_NAME)
            // The calling package name may be sent as a single String or as a list of Strings.
            if (entry is String) {
                vCallingPackageNames = ArrayList()
                val sCallingPackageName = data.getString(PARAM_CALLING_PACKAGE_NAME)
                if (!sCallingPackageName.isNullOrEmpty()) {
                    vCallingPackageNames.add(sCallingPackageName)
                }
            } else {
                vCallingPackageNames = data.getStringArrayList(PARAM_CALLING_PACKAGE_NAME) ?: ArrayList()
            }

            // No package names means the stats of all packages are requested.
            val usageTypeOfRequest: UsageManager.UsageTypeOfRequest = if (vCallingPackageNames.isEmpty()) {
                UsageManager.UsageTypeOfRequest.ALL_PACKAGES
            } else if (vCallingPackageNames.size > 1) {
                UsageManager.UsageTypeOfRequest.LIST_PACKAGES
            } else {
                UsageManager.UsageTypeOfRequest.SINGLE_PACKAGE
            }

            // These keys are only used here and are not forwarded.
            data.remove(EXTRA_UID)
            data.remove(EXTRA_SDK_API_LEVEL)
            data.remove("smf_oauth_token")
            data.remove(PARAM_CALLING_PACKAGE_NAME)
            val subscriptionId =
                if (data.getInt("smf_subscription_id", -1) == -1) null else data.getInt("smf_subscription_id")
            data.remove("smf_subscription_id")
            // All packages need the privileged scope, checked by a call that replies itself on
            // failure.
            if (UsageManager.UsageTypeOfRequest.ALL_PACKAGES == usageTypeOfRequest) {
                // The stats of all packages require the privileged scope.
                if (validateTokenScope(c, replyTo, data, proxyCheckToken,
                        "https://deviceservices.evdaro.com/auth/access_package_usage_stats_priv", subscriptionId)) {
                    s.a.a.a_4.c("getUsageStorageStats(): token not valid for scope: (within %s", c.packageName)
                    return
                }
            } else {
                // Unprivileged callers need one of the usage stats scopes.
                if (!PackageUtils.isCallerPrivileged(c, InCallingUid) &&
                    validateTokenScopes(c, replyTo, data, proxyCheckToken, listOf(
                        "https://deviceservices.evdaro.com/auth/access_package_usage_stats",
                        "https://deviceservices.evdaro.com/auth/access_package_usage_stats_priv"), subscriptionId)) {
                    s.a.a.a_4.c("getUsageStorageStats(): token not valid for scope: (within %s)", c.packageName)
                    return
                }

                // A privileged uid without a token skips the check above but still gets the flag
                // set to false here.
                if (oAuthToken.isNullOrEmpty() || !hasTokenScope(c, proxyCheckToken, "https://deviceservices.evdaro.com/auth/access_package_usage_stats_priv", subscriptionId)) {
                    bHasAccessBySprintSignature = false
                }
            }

            if (!PackageUtils.hasUsagePermissionGranted(c)) {
                s.a.a.a_4.c("getUsageStorageStats(): Usage Access is NOT enabled")
                reply(replyTo, data, Responses.ErrorResponse().addError(5, ERR_ACCESS_DENIED).toString())
                return
            }

            val usageStorageStatsList: List<UsageStorageStatsInfo>
            // Each size entry is converted below. One that fails to convert is left out without
            // stopping the others.
            usageStorageStatsList = PackageUtils.getUsageStorageStats(c, vCallingPackageNames, usageTypeOfRequest, bHasAccessBySprintSignature)
            val jarrayUsageStorageStatsList = JSONArray()
            for (i in usageStorageStatsList.indices) {
                try {
                    val obj = JSONObject()
                    obj.put(PARAM_CALLING_PACKAGE_NAME, usageStorageStatsList[i].packageName)
                    obj.put(PARAM_USAGE_PACKAGE_BYTES, usageStorageStatsList[i].packageBytes)
                    obj.put(PARAM_USAGE_PACKAGE_CACHE_BYTES, usageStorageStatsList[i].packageCacheBytes)
                    obj.put(PARAM_USAGE_PACKAGE_DATA_BYTES, usageStorageStatsList[i].packageDataBytes)
                    obj.put(PARAM_USAGE_PACKAGE_TOTAL_BYTES, usageStorageStatsList[i].packageBytesTotal)
                    obj.put(PARAM_USAGE_STATUS, usageStorageStatsList[i].status)
                    jarrayUsageStorageStatsList.put(obj)
                } catch (e: JSONException) {
                    s.a.a.a_4.d(e, "getUsageStorageStats(): Issue converting App Usage Stats to a JSON ArrayObject:")
                }
            }
            val bundle = Bundle()
            bundle.putString(PARAM_USAGE_STORAGE_STATS_LIST, jarrayUsageStorageStatsList.toString())
            reply(replyTo, data, buildSuccessResponse(bundle))
        }

        /**
         * Returns the stored xp value under the xp key, without any caller or token check.
         */
        private fun getXpStatus(c: Context, replyTo: Messenger, data: Bundle) {
            val preferences = Preferences.get(c)
            val bundle = Bundle()
            bundle.putString(PARAM_XP, preferences.xpStatus)

            s.a.a.a_4.a("getXpStatus(): bundle=%s", bundle)

            reply(replyTo, data, buildSuccessResponse(bundle))
        }

        /**
         * Stores smf_xp, or an empty string when it is absent, without any caller check. The reply
         * echoes the whole request, value included.
         */
        private fun setXpStatus(c: Context, replyTo: Messenger, data: Bundle) {
            val preferences = Preferences.get(c)
            s.a.a.a_4.a("setXpStatus(): data=%s", data)
            preferences.xpStatus = data.getString("smf_xp", "")
            reply(replyTo, data, buildSuccessResponse(null))
        }

        /**
         * Returns the stored subId under the subId key, without any caller or token check.
         */
        private fun getSubId(c: Context, replyTo: Messenger, data: Bundle) {
            val preferences = Preferences.get(c)
            val bundle = Bundle()
            bundle.putString(PARAM_SUB_ID, preferences.subId)

            s.a.a.a_4.a("getSubId(): bundle=%s", bundle)

            reply(replyTo, data, buildSuccessResponse(bundle))
        }

        /**
         * Stores smf_sub_id, or null when it is absent, without any caller check, then answers
         * success.
         */
        private fun setSubId(c: Context, replyTo: Messenger, data: Bundle) {
            val preferences = Preferences.get(c)
            s.a.a.a_4.a("setSubId(): data=%s", data)
            preferences.subId = data.getString("smf_sub_id", null)
            reply(replyTo, data, buildSuccessResponse(null))
        }

        /**
         * Serves the property transactions below 100. It reads identifiers from Carrier for the
         * requested subscription and returns them in a success JSON. Callers that are not
         * privileged first need a token holding either device info scope.
         */
        private fun getProperty(c: Context, replyTo: Messenger, data: Bundle) {
            val InCallingUid = data.getInt(EXTRA_UID)
            data.remove(EXTRA_UID)
            data.remove(EXTRA_SDK_API_LEVEL)
            val subscriptionId =
                if (data.getInt("smf_subscription_id", -1) == -1) null else data.getInt("smf_subscription_id")
            data.remove("smf_subscription_id")

            // Unprivileged callers need a token with the device info scope.
            if (!PackageUtils.isCallerPrivileged(c, InCallingUid)) {
                // The token is read and removed only for callers that are not privileged. For
                // privileged callers it stays in data and is echoed back.
                val oAuthToken = data.getString("smf_oauth_token")
                data.remove("smf_oauth_token")

                // Either of the two scopes is enough. On failure validateTokenScopes has already
                // replied.
                if (validateTokenScopes(c, replyTo, data, OAuthTokenImpl.fromJsonString(c, oAuthToken), listOf("https://deviceservices.evdaro.com/auth/access_device_info", "access_device_info"), subscriptionId)) {
                    s.a.a.a_4.c("getProperty(): token not valid for scope: %s (within %s)", "access_device_info", c.packageName)
                    return
                }
            } else {
                s.a.a.a_4.a("getProperty(): Application was privileged, proceeding")
            }

            // Carrier is read for the subscription id of this request, or with null when none was
            // given.
            val carrier = Carrier.get(c, subscriptionId)

            // A missing id reads -1 and reaches the else branch after the token check.
            val transaction_id = data.getInt("smf_transaction_id", -1)
            val bundle = Bundle()
            when (transaction_id) {
                TRANSACTION_LOCAL_GET_CDMA_MDN -> {
                    bundle.putString(PARAM_MDN, carrier.cdmaMdn)
                }
                TRANSACTION_LOCAL_GET_CDMA_MSID -> {
                    bundle.putString(PARAM_MSID, carrier.cdmaMsid)
                }
                TRANSACTION_LOCAL_GET_DEVICE_ID -> {
                    bundle.putString(PARAM_DEVICE_ID, carrier.meid)
                }
                TRANSACTION_LOCAL_GET_ICCID -> {
                    bundle.putString(PARAM_ICCID, carrier.iccid)
                }
                TRANSACTION_LOCAL_GET_IMSI -> {
                    bundle.putString(PARAM_IMSI, carrier.lteImsi)
                }
                TRANSACTION_LOCAL_GET_IDS -> {
                    // Bit mask of the requested identifiers
                    val idfilter = data.getInt("smf_telecom_identifiers")
                    // Each set bit in smf_telecom_identifiers adds one identifier: 0x1 MDN, 0x2
                    // MSID, 0x4 MEID, 0x10 ICCID, 0x20 IMSI, 0x40 IMEI, 0x80 MSISDN, 0x100 EUIMID,
                    // 0x200 NAI, 0x400 IMPU, 0x800 IMPI, 0x1000 and 0x2000 the decimal MEID and
                    // IMEI. Example: 0x21 returns mdn and imsi, and 0 returns only success.
                    if ((idfilter and 0x1) == 0x1) {
                        bundle.putString(PARAM_MDN, carrier.cdmaMdn)
                    }
                    if ((idfilter and 0x2) == 0x2) {
                        bundle.putString(PARAM_MSID, carrier.cdmaMsid)
                    }
                    if ((idfilter and 0x200) == 0x200) {
                        bundle.putString(PARAM_CDMA_NAI, carrier.cdmaNai)
                    }
                    if ((idfilter and 0x100) == 0x100) {
                        bundle.putString(PARAM_EUIMID, carrier.euimid)
                    }
                    if ((idfilter and 0x10) == 0x10) {
                        bundle.putString(PARAM_ICCID, carrier.iccid)
                    }
                    if ((idfilter and 0x40) == 0x40) {
                        bundle.putString(PARAM_IMEI, carrier.imei)
                    }
                    if ((idfilter and 0x20) == 0x20) {
                        bundle.putString(PARAM_IMSI, carrier.lteImsi)
                    }
                    if ((idfilter and 0x4) == 0x4) {
                        bundle.putString(PARAM_MEID, carrier.meid)
                    }
                    if ((idfilter and 0x80) == 0x80) {
                        bundle.putString(PARAM_MSISDN, carrier.msisdn)
                    }
                    if ((idfilter and 0x800) == 0x800) {
                        bundle.putString(PARAM_IMPI, carrier.isimImpi)
                    }
                    if ((idfilter and 0x400) == 0x400) {
                        bundle.putString(PARAM_IMPU, carrier.impu)
                    }
                    if ((idfilter and 0x1000) == 0x1000) {
                        bundle.putString(PARAM_MEID_DECIMAL, carrier.meidDecimal)
                    }
                    if ((idfilter and 0x2000) == 0x2000) {
                        bundle.putString(PARAM_IMEI_DECIMAL, carrier.imeiDecimal)
                    }
                }
                TRANSACTION_GET_GID1 -> {
                    bundle.putString(PARAM_GID1, carrier.gid1)
                }
                TRANSACTION_GET_GID2 -> {
                    bundle.putString(PARAM_GID2, carrier.gid2)
                }
                TRANSACTION_GET_CARRIER_ID -> {
                    bundle.putString(PARAM_CARRIER_ID, carrier.carrierId)
                }
                else -> {
                    // Unknown ids are refused only after the token check has passed.
                    reply(replyTo, data, Responses.ErrorResponse().addError(10, ERR_INVALID_TRANSACTION_ID).toString())
                    return
                }
            }
            reply(replyTo, data, buildSuccessResponse(bundle))
        }

        /**
         * Gets or revokes an OAuth token for the caller. The form body always starts with the
         * client id and secret plus the package names and signing fingerprints of the caller's
         * uid. It then gains the fields of the transaction and any remaining String extras, and is
         * sent by POST to quvPath plus /oauth2/token or /oauth2/revoke.
         */
        private fun handleOAuthMessage(context: Context, msg: Message) {
            val category = msg.what

            if (category != MSG_CATEGORY_OAUTH) {
                s.a.a.a_4.c("doHandleOAuthMessage(): not an OAuth message (within %s)", context.packageName)
                reply(msg.replyTo, msg.data, Responses.ErrorResponse().addError(9, ERR_INVALID_REQUEST_CATEGORY).toString())
                return
            }

            // The URL is serverHostname plus quvPath, then the path chosen by the transaction.
            val preferences = Preferences.get(context)
            val serverHostname = preferences.serverHostname

            val baseUrl = StringBuilder(serverHostname)

            baseUrl.append(preferences.quvPath)

            val params = StringBuilder()

            val data = msg.data

            // Client credentials are removed from data, so the echoed request never carries the
            // secret.
            val clientId = data.getString("smf_oauth_client_id")
            data.remove("smf_oauth_client_id")
            val clientSecret = data.getString("smf_oauth_client_secret")
            data.remove("smf_oauth_client_secret")

            // The reply names the first missing value: the client id when it is missing, otherwise
            // the secret.
            if (clientId.isNullOrEmpty() || clientSecret.isNullOrEmpty()) {
                s.a.a.a_4.c("Missing client ID (%s) or secret", clientId)
                reply(msg.replyTo, msg.data, Responses.ErrorResponse()
                    .addError(3, if (clientId.isNullOrEmpty()) "smf_oauth_client_id" else "smf_oauth_client_secret").toString())
                return
            }

            // Package names and fingerprints come from PackageManager lookups on this uid, not
            // from values in the request.
            val uid = data.getInt(EXTRA_UID)

            data.remove(EXTRA_UID)
            data.remove(EXTRA_SDK_API_LEVEL)
            val packageNames = PackageUtils.getPackagesForUid(context, uid)
            val signatures = PackageUtils.getFingerprintsForUid(context, uid)

            val sdkVersionName = data.getString(EXTRA_SDK_VERSION_NAME, "")
            val callingAppVersionName = data.getString(EXTRA_CALLING_APP_VERSION_NAME, "")
            val bucketValue = data.getString(EXTRA_BUCKET_VALUE, "")
            data.remove(EXTRA_SDK_VERSION_NAME)
            data.remove(EXTRA_CALLING_APP_VERSION_NAME)
            data.remove(EXTRA_BUCKET_VALUE)
            val subscriptionId = if (data.getInt("smf_subscription_id", -1) == -1) {
                null
            } else {
                data.getInt("smf_subscription_id")
            }
            data.remove("smf_subscription_id")
            // OTA is honoured only for client, platform or CDM client uids when smf_use_ota is
            // true.
            val useOta = if (!data.containsKey("smf_use_ota")) {
                false
            } else {
                val checkAuth = PackageUtils.isCallerClient(context, uid) || PackageUtils.isCallerPlatformApplication(context, uid) || PackageUtils.isCallerCdmClient(context, uid)
                val inUseOta = data.getBoolean("smf_use_ota", false)
                data.remove("smf_use_ota")
                checkAuth && inUseOta
            }

            // Example body start: client_id=a&client_secret=b&app_identifier=…&fingerprints=…;
            // every later field is added with a leading &.
            try {
                params.append("client_id")
                    .append("=")
                    .append(URLEncoder.encode(clientId, "UTF-8"))
                    .append("&")
                    .append("client_secret")
                    .append("=")
                    .append(URLEncoder.encode(clientSecret, "UTF-8"))
                    .append("&")
                    .append("app_identifier")
                    .append("=")
                    .append(URLEncoder.encode(packageNames, "UTF-8"))
                    .append("&")
                    .append("fingerprints")
                    .append("=")
                    .append(URLEncoder.encode(signatures, "UTF-8"))
            } catch (e: UnsupportedEncodingException) {
                s.a.a.a_4.d(e, "doHandleOAuthMessage(): Error: %s Failed to encode parameters (within %s)", "1001", context.packageName)
                logException(LOG_TAG, e, "1001")
            }

            // The transaction id is read from data itself; it is never removed, so it is echoed
            // back to the client.
            when (data.getInt("smf_transaction_id", -1)) {
                TRANSACTION_RETRIEVE_OAUTH_TOKEN -> {
                    baseUrl.append("/oauth2/token")

                    // The grant type is appended before its own fields. A type other than
                    // password, authorization_code or refresh_token is sent with no further
                    // fields.
                    val sGrantType = data.getString("smf_oauth_grant_type")
                    if (sGrantType.isNullOrEmpty()) {
                        reply(msg.replyTo, msg.data, Responses.ErrorResponse().addError(3, "smf_oauth_grant_type").toString())
                        return
                    }

                    try {
                        params.append("&")
                            .append("grant_type")
                            .append("=")
                            .append(URLEncoder.encode(sGrantType, "UTF-8"))
                    } catch (e: UnsupportedEncodingException) {
                        s.a.a.a_4.d(e, "doHandleOAuthMessage(): Error: %s Failed to encode parameters (within %s)", "1003", context.packageName)
                        logException(LOG_TAG, e, "1003")
                    }

                    when (sGrantType) {
                        "password" -> {
                            val sUsername = data.getString("smf_oauth_username")
                            val sPassword = data.getString("smf_oauth_password")

                            // The reply names the first missing credential, the username first.
                            if (sUsername.isNullOrEmpty() || sPassword.isNullOrEmpty()) {
                                reply(msg.replyTo, msg.data, Responses.ErrorResponse().addError(3,
                                    if (sUsername.isNullOrEmpty()) "smf_oauth_username" else "smf_oauth_password").toString())
                                return
                            }

                            // Username and password are removed so the echoed request does not
                            // carry them.
                            data.remove("smf_oauth_username")
                            data.remove("smf_oauth_password")

                            try {
                                params.append("&")
                                    .append("username")
                                    .append("=")
                                    .append(URLEncoder.encode(sUsername, "UTF-8"))
                                    .append("&")
                                    .append("password")
                                    .append("=")
                                    .append(URLEncoder.encode(sPassword, "UTF-8"))
                            } catch (e: UnsupportedEncodingException) {
                                s.a.a.a_4.d(e, "doHandleOAuthMessage(): Error: %s Failed to encode parameters (within %s)", "1006", context.packageName)
                                logException(LOG_TAG, e, "1006")
                            }
                        }
                        "authorization_code" -> {
                            val sCode = data.getString("smf_oauth_code")
                            if (sCode.isNullOrEmpty()) {
                                reply(msg.replyTo, msg.data, Responses.ErrorResponse().addError(3, "smf_oauth_code").toString())
                                return
                            }

                            data.remove("smf_oauth_code")

                            try {
                                params.append("&")
                                    .append("code")
                                    .append("=")
                                    .append(URLEncoder.encode(sCode, "UTF-8"))
                            } catch (e: UnsupportedEncodingException) {
                                s.a.a.a_4.d(e, "doHandleOAuthMessage(): Error: %s Failed to encode parameters (within %s)", "1004", context.packageName)
                                logException(LOG_TAG, e, "1004")
                            }
                        }
                        "refresh_token" -> {
                            val sRefreshToken = data.getString("smf_oauth_refresh_token")
                            if (sRefreshToken.isNullOrEmpty()) {
                                reply(msg.replyTo, msg.data, Responses.ErrorResponse().addError(3, "smf_oauth_refresh_token").toString())
                                return
                            }

                            data.remove("smf_oauth_refresh_token")

                            try {
                                params.append("&")
                                    .append("refresh_token")
                                    .append("=")
                                    .append(URLEncoder.encode(sRefreshToken, "UTF-8"))
                            } catch (e: UnsupportedEncodingException) {
                                s.a.a.a_4.d(e, "doHandleOAuthMessage(): Error: %s Failed to encode parameters (within %s)", "1005", context.packageName)
                                logException(LOG_TAG, e, "1005")
                            }
                        }
                    }
                }
                TRANSACTION_REVOKE_OAUTH_TOKEN -> {
                    baseUrl.append("/oauth2/revoke")

                    // The revoke call needs the token JSON, and only its tokenKey is sent, as the
                    // token field.
                    val sToken = data.getString("smf_oauth_token")
                    if (sToken.isNullOrEmpty()) {
                        reply(msg.replyTo, msg.data, Responses.ErrorResponse().addError(3, "smf_oauth_token").toString())
                        return
                    }

                    data.remove("smf_oauth_token")

                    val token = OAuthTokenImpl.fromJsonString(context, sToken)

                    if (token == null) {
                        reply(msg.replyTo, msg.data, Responses.ErrorResponse().addError(1, ERR_INVALID_TOKEN).toString())
                        return
                    }

                    try {
                        params.append("&")
                            .append("token")
                            .append("=")
                            .append(URLEncoder.encode(token.tokenKey, "UTF-8"))
                    } catch (e: UnsupportedEncodingException) {
                        s.a.a.a_4.d(e, "doHandleOAuthMessage(): Error: %s Failed to encode parameters (within %s)", "1002", context.packageName)
                        logException(LOG_TAG, e, "1002")
                    }
                }
                else -> {
                    reply(msg.replyTo, msg.data, Responses.ErrorResponse().addError(10, ERR_INVALID_TRANSACTION_ID).toString())
                    return
                }
            }

            // Extras left after the removals above, other than reserved keys and values that are
            // not Strings or are empty, become extra form fields. grant_type and other smf_oauth_
            // keys are skipped as reserved.
            for (k in data.keySet()) {
                if (isReservedKey(k)) {
                    continue
                }

                val v = data.getString(k)
                if (k.isNotEmpty() && !v.isNullOrEmpty()) {
                    try {
                        params.append("&")
                            .append(URLEncoder.encode(k, "UTF-8"))
                            .append("=")
                            .append(URLEncoder.encode(v, "UTF-8"))
                    } catch (e: UnsupportedEncodingException) {
                        s.a.a.a_4.d(e, "doHandleOAuthMessage(): Error: %s Failed to encode parameters (within %s)", "1007", context.packageName)
                        logException(LOG_TAG, e, "1007")
                    }
                }
            }

            val url = baseUrl.toString()
            // The body is always form-encoded, and the User-Agent is built from the caller's
            // version names as in handleRemoteMessage.
            val oauthRequest = HttpRequest(context, url, subscriptionId).addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("x-spr-date", HttpRequest.SPR_DATE_FORMATTER.format(Date()))
                .addHeader("User-Agent", HttpRequest.buildUserAgentHeader(sdkVersionName, callingAppVersionName), true)

            if (!bucketValue.isNullOrEmpty()) {
                oauthRequest.addHeader("X-Sprint-Bkt", bucketValue)
            }

            // Always sent by POST with a form body, whatever the transaction.
            oauthRequest.setMethod("POST")
            oauthRequest.body = params.toString()
            oauthRequest.setUseOta(useOta)

            val response = oauthRequest.send()
            if (response == null) {
                s.a.a.a_4.c("doHandleOAuthMessage(): response was empty/null (within %s)", context.packageName)
                reply(msg.replyTo, msg.data, Responses.ErrorResponse().addError(9, ERR_CONNECTIVITY_FAILURE).toString())
                return
            }

            if (!response.isSuccessful) {
                replyWithHttpError(msg.replyTo, msg.data, response)
                return
            }

            s.a.a.a_4.a("doHandleOAuthMessage() (within %s): response(%s)", context.packageName, response.code)

            // A revoke is answered with a plain success object. A token request passes the server
            // body through unchanged.
            if (msg.data.getInt("smf_transaction_id", -1) == TRANSACTION_REVOKE_OAUTH_TOKEN) {
                reply(msg.replyTo, msg.data, buildSuccessResponse(null))
            } else {
                reply(msg.replyTo, msg.data, response.body)
            }
        }

        /**
         * Serves category 2. Only transaction 1 exists. After a privilege or access_deg_info scope
         * check, it asks DegRequest for the configuration of service_name and returns its
         * APPLICATION characteristic as JSON keyed by the service name.
         */
        private fun handleDegMessage(context: Context, msg: Message) {
            val category = msg.what
            val data = msg.data
            val replyTo = msg.replyTo

            if (category != MSG_CATEGORY_DEG) {
                s.a.a.a_4.c("doHandleDegMessage(): not a DEG message (within %s)", context.packageName)
                reply(replyTo, data, Responses.ErrorResponse()
                    .addError(9, ERR_INVALID_REQUEST_CATEGORY).toString())
                return
            }

            val transactionId = data.getInt("smf_transaction_id", -1)
            val sToken = data.getString("smf_oauth_token")
            data.remove("smf_oauth_token")

            val inCallingUid = data.getInt(EXTRA_UID)

            data.remove(EXTRA_UID)
            data.remove(EXTRA_SDK_API_LEVEL)

            val subscriptionId = if (data.getInt("smf_subscription_id", -1) == -1) {
                null
            } else {
                data.getInt("smf_subscription_id")
            }
            s.a.a.a_4.a("subscriptionId=%s", subscriptionId)
            data.remove("smf_subscription_id")

            // A missing transaction id, read as -1, is reported as a missing smf_transaction_id
            // before any token check.
            if (transactionId < 0) {
                s.a.a.a_4.c("doHandleDegMessage(): did not provide transaction (within %s)", context.packageName)
                reply(replyTo, data, Responses.ErrorResponse().addError(3, "smf_transaction_id").toString())
                return
            }

            val response: String
            when (transactionId) {
                1 -> {
                    // Privileged uids skip the token. Every other caller needs access_deg_info,
                    // and validateTokenScope replies itself on failure.
                    if (PackageUtils.isCallerPrivileged(context, inCallingUid)) {
                        s.a.a.a_4.a("doHandleDegMessage(): Application was privileged, proceeding")
                    } else {
                        s.a.a.a_4.c("doHandleDegMessage(): application is not privileged, checking oauth")
                        // Make sure caller has the correct access scope
                        val token = OAuthTokenImpl.fromJsonString(context, sToken)
                        val sLocalScope = "access_deg_info"
                        if (validateTokenScope(context, replyTo, data, token, sLocalScope, subscriptionId)) {
                            s.a.a.a_4.c("doHandleDegMessage(): token not valid for scope: %s (within %s)", sLocalScope, context.packageName)
                            return
                        }
                    }

                    // force is read from data and passed to DegRequest. A missing value reads
                    // false.
                    val serviceName = data.getString("service_name")
                    val force = data.getBoolean("force", false)

                    response = when {
                        serviceName.isNullOrEmpty() -> {
                            Responses.ErrorResponse().addError(3, "service_name").toString()
                        }
                        // For VoWiFi the device must report support. Any other service name always
                        // passes this step.
                        !isVoWiFiSupported(context, serviceName, subscriptionId) -> {
                            Responses.ErrorResponse().addError(10, serviceName).toString()
                        }
                        else -> {
                            // subscriptionId picks the subscription whose configuration is
                            // requested.
                            val degRequest = DegRequest.requestConfiguration(context, serviceName, force, subscriptionId)

                            // A null request result and a missing characteristic both give
                            // deg_response_empty.
                            val servicePackage = degRequest?.getCharacteristic("APPLICATION", serviceName)

                            if (servicePackage == null) {
                                Responses.ErrorResponse().addError(4, ERR_DEG_RESPONSE_EMPTY).toString()
                            } else {
                                try {
                                    val obj = JSONObject()
                                    obj.put(serviceName, servicePackage)
                                    // Printed with four-space indentation, the same as
                                    // buildSuccessResponse.
                                    obj.toString(4)
                                } catch (e: JSONException) {
                                    s.a.a.a_4.d(e, "doHandleDegMessage(): Error: %s Failed to put service object into response (within %s)", "1036", context.packageName)
                                    logException(LOG_TAG, e, "1036")
                                    Responses.ErrorResponse().addError(9, ERR_INTERNAL).toString()
                                }
                            }
                        }
                    }
                }
                else -> {
                    // Any transaction other than 1 is refused without a token check.
                    response = Responses.ErrorResponse().addError(10, ERR_INVALID_TRANSACTION_ID).toString()
                }
            }
            reply(replyTo, data, response)
        }

        /**
         * Serves category 0 on the local pool, splitting transactions at TRANSACTION_SEPERATOR.
         */
        private fun handleLocalMessage(context: Context, msg: Message) {
            val category = msg.what
            val data = msg.data
            val replyTo = msg.replyTo

            if (category != MSG_CATEGORY_LOCAL) {
                s.a.a.a_4.c("doHandleLocalMessage(): not a local message (within %s)", context.packageName)
                reply(replyTo, data, Responses.ErrorResponse().addError(9, ERR_INVALID_REQUEST_CATEGORY).toString())
                return
            }

            val transaction_id = data.getInt("smf_transaction_id", -1)

            // A missing id (-1) also goes to getProperty, which refuses it after its own token
            // check.
            if (transaction_id < TRANSACTION_SEPERATOR) {
                getProperty(context, replyTo, data)
            } else {
                when (transaction_id) {
                    TRANSACTION_REQUEST_API_LEVEL -> {
                        // The API level reported is the constant 19 for every caller, with no
                        // token check.
                        val readLevel = 19
                        val bundle = Bundle()
                        bundle.putInt(PARAM_API_LEVEL, readLevel)

                        reply(replyTo, data, buildSuccessResponse(bundle))
                    }
                    TRANSACTION_SET_GLOBAL_PROXY -> {
                        setGlobalProxy(context, replyTo, data)
                    }
                    TRANSACTION_CLEAR_GLOBAL_PROXY -> {
                        clearGlobalProxy(context, replyTo, data)
                    }
                    TRANSACTION_GET_GLOBAL_PROXY -> {
                        getGlobalProxy(context, replyTo, data)
                    }
                    TRANSACTION_GET_USAGE_STATS -> {
                        getUsageStats(context, replyTo, data)
                    }
                    TRANSACTION_GET_XP -> {
                        getXpStatus(context, replyTo, data)
                    }
                    TRANSACTION_SET_XP -> {
                        setXpStatus(context, replyTo, data)
                    }
                    TRANSACTION_GET_SUB_ID -> {
                        getSubId(context, replyTo, data)
                    }
                    TRANSACTION_SET_SUB_ID -> {
                        setSubId(context, replyTo, data)
                    }
                    TRANSACTION_GET_USAGE_STORAGE_STATS -> {
                        getUsageStorageStats(context, replyTo, data)
                    }
                    else -> {
                        // Ids from 100 upward that match no branch, 100 itself included, are
                        // answered here.
                        reply(replyTo, data, Responses.ErrorResponse().addError(10, ERR_INVALID_TRANSACTION_ID).toString())
                    }
                }
            }
        }

        /**
         * Forwards a call for category 5. It uses smf_dat_token as Bearer and smf_application_id
         * as X-App-ID, adds msisdn, brand and optional pin headers, and maps HTTP failures through
         * processHttpError, which builds a different error format from replyWithHttpError.
         */
        private fun handleMyAccountMessage(context: Context, msg: Message) {
            val category = msg.what
            val data = msg.data
            val replyTo = msg.replyTo

            // Test the credentials for the caller.
            if (category != MSG_CATEGORY_REMOTE_MY_ACCOUNT) {
                s.a.a.a_4.c("doHandleMyAccountMessage(): not a remote message: %s (within %s)", category, context.packageName)
                reply(replyTo, data, Responses.ErrorResponse().addError(9, ERR_INVALID_REQUEST_CATEGORY).toString())
                return
            }

            // Method codes map without an SDK-level swap. A missing code means POST.
            val requestMethod = data.getInt("smf_request_method", 1)
            val sEndpoint = data.getString("smf_api_endpoint")
            // The token is removed before any reply and is sent only in the Authorization header.
            // No token check is made here.
            val sDatToken = data.getString("smf_dat_token")
            data.remove("smf_dat_token")
            val applicationId = data.getString("smf_application_id")

            data.remove("smf_application_id")
            data.remove(EXTRA_UID)
            val sdkApiLevel = data.getInt(EXTRA_SDK_API_LEVEL)
            data.remove(EXTRA_SDK_API_LEVEL)

            s.a.a.a_4.a("doHandleMyAccountMessage(): client_sdk_level=%s", sdkApiLevel)
            data.getString(EXTRA_SDK_VERSION_NAME, "")
            data.remove(EXTRA_SDK_VERSION_NAME)
            val callingAppVersionName = data.getString(EXTRA_CALLING_APP_VERSION_NAME, "")
            data.remove(EXTRA_CALLING_APP_VERSION_NAME)
            data.remove(EXTRA_BUCKET_VALUE)
            val subscriptionId = if (data.getInt("smf_subscription_id", -1) == -1) {
                null
            } else {
                data.getInt("smf_subscription_id")
            }
            data.remove("smf_subscription_id")
            s.a.a.a_4.a("subscriptionId=%s", subscriptionId)

            // The pin is removed from data before any reply so it is never echoed. It is sent only
            // as a header.
            val pin = data.getString("smf_pin")
            data.remove("smf_pin")
            if (sEndpoint.isNullOrEmpty()) {
                s.a.a.a_4.c("doHandleMyAccountMessage(): did not provide API endpoint (within %s)", context.packageName)
                reply(replyTo, data, Responses.ErrorResponse().addError(3, ERR_MISSING_PARAMETER).toString())
                return
            }

            val preferences = Preferences.get(context)
            // Returns null after its own error reply when a required identifier is missing.
            val bundle = buildCarrierBundle(context, data, replyTo, subscriptionId) ?: return

            // msisdn and gid1 are taken out of the carrier bundle so they go out as headers, not
            // as parameters. Each is empty when it was not requested, and msisdn is empty when
            // parseMdn gives null.
            val msisdn = parseMdn(bundle.getString(PARAM_MSISDN)) ?: ""
            bundle.remove(PARAM_MSISDN)

            val gid1 = bundle.getString(PARAM_GID1) ?: ""

            s.a.a.a_4.a("gid1=%s", gid1)
            bundle.remove(PARAM_GID1)

            // The host comes from Preferences and the endpoint is appended without placeholder
            // expansion.
            val myAccountUrl = preferences.myAccountHostname + sEndpoint
            val request = HttpRequest(context, myAccountUrl, subscriptionId)

            request.addHeader("Authorization", "Bearer " + sDatToken)
            request.addHeader("X-Correlation-ID", UUID.randomUUID().toString())
            request.addHeader("X-Client-ID", "CarrierHub")
            request.addHeader("X-Client-Version", callingAppVersionName)
            request.addHeader("X-App-ID", applicationId)
            request.addHeader("msisdn", msisdn)
            val sBrand = data.getString("smf_brand", "")
            data.remove("smf_brand")
            // Without smf_brand, the brand is chosen from gid1. A value starting with 000001
            // selects the first fixed brand value; anything else, including an empty gid1, selects
            // the second.
            if (sBrand.isEmpty()) {
                if (gid1.startsWith("000001")) {
                    request.addHeader("X-Brand", "Sprint")
                } else {
                    request.addHeader("X-Brand", "Magenta")
                }
            } else {
                request.addHeader("X-Brand", sBrand)
            }
            // The pin header is added only when a non-empty pin was supplied.
            if (!pin.isNullOrEmpty()) {
                s.a.a.a_4.a("adding pin")
                request.addHeader("pin", pin)
            }

            // Same method codes as the category 4 handler, with no SDK-level swap.
            request.setMethod(
                when (requestMethod) {
                    0 -> "GET"
                    1 -> "POST"
                    2 -> "PUT"
                    3 -> "DELETE"
                    else -> "POST"
                }
            )

            // Same three parameter modes as the other forwarding handlers. Here the explicit body
            // text is also passed to the log call before it is set.
            if (data.containsKey("smf_request_body") && data.containsKey("smf_request_body_type")) {
                s.a.a.a_4.a("doHandleMyAccountMessage(): Body and content-type specified, so adding to request")
                request.addHeader("Content-Type", data.getString("smf_request_body_type"))
                val requestBody = data.getString("smf_request_body")
                s.a.a.a_4.a("doHandleMyAccountMessage(): Request body=%s", requestBody)
                if (!requestBody.isNullOrEmpty()) {
                    request.body = requestBody
                }
            } else if (request.getMethod() != "POST" && request.getMethod() != "PUT") {
                s.a.a.a_4.a("doHandleMyAccountMessage(): Adding parameters to the query string")
                val params = Bundle()
                params.putAll(data)
                params.putAll(bundle)
                params.keySet().forEach {
                    if (!isReservedKey(it)) {
                        val paramValue = params.getString(it)
                        if (it.isNotEmpty() && !paramValue.isNullOrEmpty()) {
                            request.addQueryParameter(it, paramValue!!)
                        }
                    }
                }
            } else {
                s.a.a.a_4.a("doHandleMyAccountMessage(): Filling in POST parameters from bundle due to lack of a body")
                // Without smf_request_body_type the body is form-encoded. Only an exact
                // application/json builds a JSON object.
                val contentType = data.getString("smf_request_body_type", "application/x-www-form-urlencoded")
                request.addHeader("Content-Type", contentType)
                val jsonBody = "application/json" == contentType

                val sbList = StringBuilder()
                val obj = JSONObject()

                val params = Bundle()
                params.putAll(data)
                params.putAll(bundle)

                var bFirst = true
                // Reserved keys, values that are not Strings and empty values are skipped. msisdn
                // and gid1 are already out of the bundle.
                params.keySet().forEach {
                    if (!isReservedKey(it)) {
                        val paramValue = params.getString(it)
                        if (it.isNotEmpty() && !paramValue.isNullOrEmpty()) {
                            if (jsonBody) {
                                try {
                                    obj.put(it, paramValue)
                                } catch (e: JSONException) {
                                    s.a.a.a_4.d(e, "doHandleMyAccountMessage(): Error: %s Failed to add JSON parameter (within %s)", "1021", context.packageName)
                                    logException(LOG_TAG, e, "1021")
                                }
                            } else {
                                if (bFirst) {
                                    bFirst = false
                                } else {
                                    sbList.append("&")
                                }
                                try {
                                    sbList.append(URLEncoder.encode(it, "UTF-8"))
                                    sbList.append("=")
                                    sbList.append(URLEncoder.encode(paramValue, "UTF-8"))
                                } catch (e: UnsupportedEncodingException) {
                                    s.a.a.a_4.d(e, "doHandleMyAccountMessage(): Error: %s Failed to encode parameters (within %s)", "1008", context.packageName)
                                    logException(LOG_TAG, e, "1008")
                                }
                            }
                        }
                    }
                }

                if (jsonBody) {
                    if (obj.length() > 0) {
                        request.body = obj.toString()
                    }
                } else if (sbList.isNotEmpty()) {
                    request.body = sbList.toString()
                }
            }

            // A null result is reported as connectivity_failure in the ErrorResponse format, not
            // the MyAccountErrorResponse format.
            val response = request.send()

            if (response == null) {
                s.a.a.a_4.c("doHandleMyAccountMessage(): response was empty/null (within %s)", context.packageName)
                reply(replyTo, data, Responses.ErrorResponse().addError(9, ERR_CONNECTIVITY_FAILURE).toString())
                return
            }

            // Only status failures use processHttpError and its error format.
            if (!response.isSuccessful) {
                s.a.a.a_4.c("doHandleMyAccountMessage(): Ran into an HTTP error so beginning error processing: %s", response.code)
                processHttpError(replyTo, data, response)
                return
            }

            // An empty successful body becomes {"success": true}, as in the other forwarding
            // handlers.
            if (response.body.isNullOrEmpty()) {
                response.body = buildSuccessResponse(null)
            }

            s.a.a.a_4.a("doHandleTmoMessage(): (within %s) response(%s) = %s", context.packageName, response.code, response.body)
            reply(replyTo, data, response.body)
        }

        /**
         * Turns a failed response into a MyAccountErrorResponse. A null response gives code -1
         * with connectivity_failure in every field. A body already in that format is relayed as
         * is. Otherwise the first entry of the errors array supplies reasonCode, systemMessage and
         * userMessage next to the HTTP status.
         */
        private fun processHttpError(replyTo: Messenger, request: Bundle, response: HttpResponse?) {
            if (response == null) {
                val jarray = Responses.MyAccountErrorResponse().addError(-1, ERR_CONNECTIVITY_FAILURE, ERR_CONNECTIVITY_FAILURE, ERR_CONNECTIVITY_FAILURE)
                reply(replyTo, request, jarray.toString())
                return
            }

            // An empty or unparsable body gives an empty object, so every nested field below reads
            // as missing.
            val errorBody = response.body
            val errorJson =
                if (errorBody.isNullOrEmpty()) {
                    JSONObject()
                } else {
                    try {
                        JSONObject(errorBody)
                    } catch (e: JSONException) {
                        s.a.a.a_4.d(e, "processHttpError(): Could not parse error json object")
                        JSONObject()
                    }
                }

            s.a.a.a_4.a("errorJson = %s", errorJson.toString())
            // Only the first element of errors is used. Any later entries are dropped.
            val errorsArray = errorJson.optJSONArray("errors")
            val nestedError: JSONObject? = errorsArray?.optJSONObject(0)

            // A body whose first error entry is already in the expected format is passed to the
            // client unchanged.
            if (Responses.MyAccountErrorResponse.isErrorResponse(nestedError)) {
                s.a.a.a_4.a("returning error response")
                reply(replyTo, request, errorBody)
                return
            }

            val reasonCode = nestedError?.optString("reasonCode")

            // When the nested entry has no systemMessage, the whole error JSON text is sent in its
            // place, for example {} for an empty body.
            var systemMessage: String? = nestedError?.optString("systemMessage")
            if (systemMessage.isNullOrEmpty()) {
                systemMessage = errorJson.toString()
            } else {
                systemMessage = nestedError?.optString("systemMessage")
            }
            val userMessage = nestedError?.optString("userMessage")
            val code = response.code

            s.a.a.a_4.a("code=%s", code)
            // The HTTP status code is sent as the error code, with the nested values, which can be
            // null.
            val jarray = Responses.MyAccountErrorResponse().addError(code, reasonCode, systemMessage, userMessage)
            reply(replyTo, request, jarray.toString())
        }

        /**
         * Gathers the carrier identifiers a caller asked for with smf_use_* flags into a new
         * Bundle keyed by the PARAM_* names. For identifiers with a _req flag, a required but
         * empty value triggers a missing-parameter reply and null. Optional empty values are
         * stored but later skipped as parameters. For IMPU, IMPI, the decimal ids and GID1, a true
         * flag alone makes the value required.
         */
        private fun buildCarrierBundle(context: Context, data: Bundle, replyTo: Messenger, subscriptionId: Int?): Bundle? {
            // Carrier is looked up once for all identifiers of this request, for the given
            // subscription.
            val carrier: Carrier = Carrier.get(context, subscriptionId)
            val bundle = Bundle()
            // Either flag is enough to read the MDN. _req alone also means use, so setting only
            // smf_use_cdma_mdn_req true both requests and requires it.
            if (data.containsKey("smf_use_cdma_mdn") || data.containsKey("smf_use_cdma_mdn_req")) {
                val bUseCdmaMdn = data.getBoolean("smf_use_cdma_mdn", false)
                val bRequired = data.getBoolean("smf_use_cdma_mdn_req", false)
                if (bUseCdmaMdn || bRequired) {
                    val cdmaMdn = carrier.cdmaMdn
                    if (bRequired && cdmaMdn.isEmpty()) {
                        reply(replyTo, data, Responses.ErrorResponse().addError(3, PARAM_MDN).toString())
                        return null
                    }
                    // The MDN is normalised by parseMdn. When it is required, a value that parses
                    // to empty is refused as an invalid mdn, with the raw value in the text.
                    val mdn = parseMdn(cdmaMdn)
                    if (bRequired && mdn.isEmpty()) {
                        reply(replyTo, data, Responses.ErrorResponse().addError(1, "invalid mdn:$cdmaMdn").toString())
                        return null
                    }
                    bundle.putString(PARAM_MDN, mdn)
                }

                // Flags are removed once handled, so they are neither echoed back nor seen by
                // later loops. An early error return leaves them in data.
                data.remove("smf_use_cdma_mdn")
                data.remove("smf_use_cdma_mdn_req")
            }

            // MSID, NAI, EUIMID, ICCID, IMEI, IMSI, MEID and MSISDN follow the same use/required
            // pattern without parsing.
            if (data.containsKey("smf_use_cdma_msid") || data.containsKey("smf_use_cdma_msid_req")) {
                val bUseCdmaMsid = data.getBoolean("smf_use_cdma_msid", false)
                val bRequired = data.getBoolean("smf_use_cdma_msid_req", false)
                if (bUseCdmaMsid || bRequired) {
                    val cdmaMsid = carrier.cdmaMsid
                    if (bRequired && cdmaMsid.isEmpty()) {
                        reply(replyTo, data, Responses.ErrorResponse().addError(3, PARAM_MSID).toString())
                        return null
                    } else {
                        bundle.putString(PARAM_MSID, cdmaMsid)
                    }
                }

                data.remove("smf_use_cdma_msid")
                data.remove("smf_use_cdma_msid_req")
            }

            if (data.containsKey("smf_use_cdma_nai") || data.containsKey("smf_use_cdma_nai_req")) {
                val bUseCdmaNai = data.getBoolean("smf_use_cdma_nai", false)
                val bRequired = data.getBoolean("smf_use_cdma_nai_req", false)
                if (bUseCdmaNai || bRequired) {
                    val cdmaNai = carrier.cdmaNai
                    if (bRequired && cdmaNai.isEmpty()) {
                        reply(replyTo, data, Responses.ErrorResponse().addError(3, PARAM_CDMA_NAI).toString())
                        return null
                    } else {
                        bundle.putString(PARAM_CDMA_NAI, cdmaNai)
                    }
                }

                data.remove("smf_use_cdma_nai")
                data.remove("smf_use_cdma_nai_req")
            }

            if (data.containsKey("smf_use_euimid") || data.containsKey("smf_use_euimid_req")) {
                val bUseEuimid = data.getBoolean("smf_use_euimid", false)
                val bRequired = data.getBoolean("smf_use_euimid_req", false)
                if (bUseEuimid || bRequired) {
                    val euimid = carrier.euimid
                    if (bRequired && euimid.isEmpty()) {
                        reply(replyTo, data, Responses.ErrorResponse().addError(3, PARAM_EUIMID).toString())
                        return null
                    } else {
                        bundle.putString(PARAM_EUIMID, euimid)
                    }
                }

                data.remove("smf_use_euimid")
                data.remove("smf_use_euimid_req")
            }

            if (data.containsKey("smf_use_iccid") || data.containsKey("smf_use_iccid_req")) {
                val bUseIccid = data.getBoolean("smf_use_iccid", false)
                val bRequired = data.getBoolean("smf_use_iccid_req", false)
                if (bUseIccid || bRequired) {
                    val iccid = carrier.iccid
                    if (bRequired && iccid.isEmpty()) {
                        reply(replyTo, data, Responses.ErrorResponse().addError(3, PARAM_ICCID).toString())
                        return null
                    } else {
                        bundle.putString(PARAM_ICCID, iccid)
                    }
                }

                data.remove("smf_use_iccid")
                data.remove("smf_use_iccid_req")
            }

            if (data.containsKey("smf_use_imei") || data.containsKey("smf_use_imei_req")) {
                val bUseImei = data.getBoolean("smf_use_imei", false)
                val bRequired = data.getBoolean("smf_use_imei_req", false)
                if (bUseImei || bRequired) {
                    val imei = carrier.imei
                    if (bRequired && imei.isEmpty()) {
                        reply(replyTo, data, Responses.ErrorResponse().addError(3, PARAM_IMEI).toString())
                        return null
                    }
                    bundle.putString(PARAM_IMEI, imei)
                }

                data.remove("smf_use_imei")
                data.remove("smf_use_imei_req")
            }

            if (data.containsKey("smf_use_lte_imsi") || data.containsKey("smf_use_lte_imsi_req")) {
                val bUseLteImsi = data.getBoolean("smf_use_lte_imsi", false)
                val bRequired = data.getBoolean("smf_use_lte_imsi_req", false)
                if (bUseLteImsi || bRequired) {
                    val lteIMSI = carrier.lteImsi
                    if (bRequired && lteIMSI.isEmpty()) {
                        reply(replyTo, data, Responses.ErrorResponse().addError(3, PARAM_IMSI).toString())
                        return null
                    } else {
                        bundle.putString(PARAM_IMSI, lteIMSI)
                    }
                }

                data.remove("smf_use_lte_imsi")
                data.remove("smf_use_lte_imsi_req")
            }

            if (data.containsKey("smf_use_meid") || data.containsKey("smf_use_meid_req")) {
                val bUseMeid = data.getBoolean("smf_use_meid", false)
                val bRequired = data.getBoolean("smf_use_meid_req", false)
                if (bUseMeid || bRequired) {
                    val meid = carrier.meid
                    if (bRequired && meid.isEmpty()) {
                        reply(replyTo, data, Responses.ErrorResponse().addError(3, PARAM_MEID).toString())
                        return null
                    } else {
                        bundle.putString(PARAM_MEID, meid)
                    }
                }

                data.remove("smf_use_meid")
                data.remove("smf_use_meid_req")
            }

            if (data.containsKey("smf_use_msisdn") || data.containsKey("smf_use_msisdn_req")) {
                val bUseMsisdn = data.getBoolean("smf_use_msisdn", false)
                val bRequired = data.getBoolean("smf_use_msisdn_req", false)
                if (bUseMsisdn || bRequired) {
                    val msisdn = carrier.msisdn
                    if (bRequired && msisdn.isEmpty()) {
                        reply(replyTo, data, Responses.ErrorResponse().addError(3, PARAM_MSISDN).toString())
                        return null
                    } else {
                        bundle.putString(PARAM_MSISDN, msisdn)
                    }
                }

                data.remove("smf_use_msisdn")
                data.remove("smf_use_msisdn_req")
            }

            // These last identifiers have no _req key: a true flag makes an empty value an error,
            // and a false flag only removes the key.
            if (data.containsKey("smf_use_impu")) {
                val bUseImpu = data.getBoolean("smf_use_impu", false)
                if (bUseImpu) {
                    val impu = carrier.impu
                    if (impu.isEmpty()) {
                        reply(replyTo, data, Responses.ErrorResponse().addError(3, PARAM_IMPU).toString())
                        return null
                    }
                    bundle.putString(PARAM_IMPU, impu)
                }
                data.remove("smf_use_impu")
            }

            if (data.containsKey("smf_use_impi")) {
                val bUseImpi = data.getBoolean("smf_use_impi", false)
                if (bUseImpi) {
                    val impi = carrier.isimImpi
                    if (impi.isEmpty()) {
                        reply(replyTo, data, Responses.ErrorResponse().addError(3, PARAM_IMPI).toString())
                        return null
                    }
                    bundle.putString(PARAM_IMPI, impi)
                }
                data.remove("smf_use_impi")
            }

            if (data.containsKey("smf_use_meid_decimal")) {
                val bUseMeidDecimal = data.getBoolean("smf_use_meid_decimal", false)
                if (bUseMeidDecimal) {
                    val meidDecimal = carrier.meidDecimal
                    if (meidDecimal.isEmpty()) {
                        reply(replyTo, data, Responses.ErrorResponse().addError(3, PARAM_MEID_DECIMAL).toString())
                        return null
                    }
                    bundle.putString(PARAM_MEID_DECIMAL, meidDecimal)
                }
                data.remove("smf_use_meid_decimal")
            }

            if (data.containsKey("smf_use_imei_decimal")) {
                val bUseImeiDecimal = data.getBoolean("smf_use_imei_decimal", false)
                if (bUseImeiDecimal) {
                    val imeiDecimal = carrier.imeiDecimal
                    if (imeiDecimal.isEmpty()) {
                        reply(replyTo, data, Responses.ErrorResponse().addError(3, PARAM_IMEI_DECIMAL).toString())
                        return null
                    }
                    bundle.putString(PARAM_IMEI_DECIMAL, imeiDecimal)
                }
                data.remove("smf_use_imei_decimal")
            }

            // GID1 is read here for category 5 too, where its value selects the brand header.
            if (data.containsKey("smf_use_gid1")) {
                val bUseGid1 = data.getBoolean("smf_use_gid1", false)
                s.a.a.a_4.a("use gid1=%s", bUseGid1)
                if (bUseGid1) {
                    val gid1 = carrier.gid1
                    if (gid1.isEmpty()) {
                        reply(replyTo, data, Responses.ErrorResponse().addError(3, PARAM_GID1).toString())
                        return null
                    }
                    bundle.putString(PARAM_GID1, gid1)
                }
                data.remove("smf_use_gid1")
            }
            return bundle
        }

        /**
         * Builds JSON with success set to true, plus each Bundle entry, printed with four-space
         * indentation. Example: {api_level=19} gives {"success": true, "api_level": 19}.
         */
        private fun buildSuccessResponse(parameters: Bundle?): String {
            val ret = JSONObject()
            try {
                ret.put(RESULT_SUCCESS, true)

                // Values are put as stored, so numbers stay numbers and Strings stay Strings in
                // the JSON.
                if (parameters != null) {
                    val keys = parameters.keySet()
                    for (parameter in keys) {
                        ret.put(parameter, parameters.get(parameter))
                    }
                }

                return ret.toString(4)
            } catch (e: JSONException) {
                s.a.a.a_4.d(e, "Failed to create JSON object response")

                // Returned when an entry cannot be put into JSON. Here success holds the string
                // "false", not a boolean.
                return "{ \"success\": \"false\" }"
            }
        }

        /**
         * Sends one Message with what 10000 to the client. The request Bundle goes under
         * smf_original_request and the text under smf_response_body. A RemoteException from a
         * client that has gone away is only logged.
         */
        private fun reply(sendTo: Messenger, originalRequest: Bundle?, message: String?) {
            val response = Message.obtain()
            response.what = REPLY_MESSAGE_WHAT

            val data = Bundle()

            if (originalRequest != null) {
                // The request is included as it is at this point, so every key removed earlier is
                // absent from what the client gets back.
                data.putBundle("smf_original_request", originalRequest)
            }

            data.putString("smf_response_body", message)

            response.data = data

            // Message.send reports a failed delivery as RemoteException. It is caught here, so
            // worker threads never fail because of a reply.
            try {
                sendTo.send(response)
            } catch (e: RemoteException) {
                s.a.a.a_4.d(e, "reply(): problem sending a response back")
            }
        }

        /**
         * Maps a failed HTTP response to an ErrorResponse. A body already in that format is
         * relayed unchanged. Otherwise the status decides: 401 and 403 give codes 6 and 5, with
         * the server's code and messages when all three are present; 429 gives code 7 with
         * whatever rate-limit headers were found; any other status gives code 8 with the status as
         * text; -1 gives code 9 http_failure.
         */
        private fun replyWithHttpError(replyTo: Messenger, request: Bundle, response: HttpResponse?) {
            if (response == null) {
                reply(replyTo, request, Responses.ErrorResponse().addError(9, ERR_CONNECTIVITY_FAILURE).toString())
                return
            }

            val errorBody = response.body
            val error =
                if (errorBody.isNullOrEmpty()) {
                    JSONObject()
                } else {
                    try {
                        JSONObject(errorBody)
                    } catch (e: JSONException) {
                        s.a.a.a_4.d(e, "processHttpError(): Could not parse error json object")
                        JSONObject()
                    }
                }

            // A body already in the ErrorResponse format is passed through, so server-side error
            // details reach the client as sent.
            if (Responses.ErrorResponse.isErrorResponse(error)) {
                reply(replyTo, request, errorBody)
                return
            }

            // Missing fields read as empty strings, so the detailed 401 and 403 forms are used
            // only when all three are non-empty.
            val smfCode = error.optString("code")
            val userMessage = error.optString("userMessage")
            val systemMessage = error.optString("systemMessage")
            val code = response.code

            if (code != -1) {
                when (code) {
                    401 -> {
                        if (smfCode.isNotEmpty() && userMessage.isNotEmpty() && systemMessage.isNotEmpty()) {
                            reply(replyTo, request, Responses.ErrorResponse()
                                .addError(6, userMessage, ERR_INVALID_TOKEN, systemMessage, smfCode, null).toString())
                        } else {
                            reply(replyTo, request, Responses.ErrorResponse().addError(6, ERR_INVALID_TOKEN).toString())
                        }
                    }
                    403 -> {
                        if (smfCode.isNotEmpty() && userMessage.isNotEmpty() && systemMessage.isNotEmpty()) {
                            reply(replyTo, request, Responses.ErrorResponse()
                                .addError(5, userMessage, ERR_ACCESS_DENIED, systemMessage, smfCode, null).toString())
                        } else {
                            reply(replyTo, request, Responses.ErrorResponse().addError(5, ERR_ACCESS_DENIED).toString())
                        }
                    }
                    // Rate-limit headers are copied into the error so the client can see its
                    // limit, what remains and when it resets.
                    429 -> {
                        val mapParams = HashMap<String, String>()
                        // Only headers present in the response are added. Missing ones are left
                        // out of the map, which may end up empty.
                        response.getFirstHeaderValue("X-Rate-Limit-Limit")?.let {
                            mapParams["X-Rate-Limit-Limit"] = it
                        }
                        response.getFirstHeaderValue("X-Rate-Limit-Remaining")?.let {
                            mapParams["X-Rate-Limit-Remaining"] = it
                        }
                        response.getFirstHeaderValue("X-Rate-Limit-Reset")?.let {
                            mapParams["X-Rate-Limit-Reset"] = it
                        }
                        reply(replyTo, request, Responses.ErrorResponse()
                            .addError(7, ERR_RATE_LIMIT_REACHED, mapParams).toString())
                    }
                    else -> {
                        reply(replyTo, request, Responses.ErrorResponse()
                            .addError(8, code.toString()).toString())
                    }
                }
            } else {
                // Reached for a response whose code is -1 but which is not successful.
                reply(replyTo, request, Responses.ErrorResponse().addError(9, ERR_HTTP_FAILURE).toString())
            }
        }

        /**
         * Returns false only for VoWiFi, in three cases: the extension property and the ISIM IMPI
         * are both empty; the property parses to 0; or it is not an integer. Examples: "1" gives
         * true, "0" false, "abc" false. Every other service name gives true.
         */
        private fun isVoWiFiSupported(c: Context, service: String?, subscriptionId: Int?): Boolean {
            if ("VoWiFi" == service) {
                // An empty property does not refuse by itself. The IMPI check below decides then.
                val enabled = SprintExtensionInterface.get(c).getSystemProperty(650)
                if (enabled.isEmpty()) {
                    val impi = Carrier.get(c, subscriptionId).isimImpi
                    if (impi.isEmpty()) {
                        s.a.a.a_4.a("deviceSupportsConfiguration(): Enabled node was empty, returning false")
                        return false
                    }
                } else {
                    // Any non-zero integer counts as enabled. Negative values also pass.
                    try {
                        val value = Integer.parseInt(enabled)
                        if (value == 0) {
                            s.a.a.a_4.a("deviceSupportsConfiguration(): VoWiFi Enabled node was disabled")
                            return false
                        }
                    } catch (e: NumberFormatException) {
                        s.a.a.a_4.d(e, "deviceSupportsConfiguration(): Invalid: %s node wasn't an int", "1150")
                        logException(LOG_TAG, e, "1150")
                        return false
                    }
                }
            }
            return true
        }

        /**
         * Single-scope form of validateTokenScopes with the same result meaning. An empty scope is
         * answered with missing_parameter and counts as failure.
         */
        private fun validateTokenScope(context: Context, replyTo: Messenger, originalRequest: Bundle, token: OAuthToken?, scope: String, subscriptionId: Int?): Boolean {
            if (scope.isEmpty()) {
                s.a.a.a_4.c("processTokenValidation(): token or context was empty (within %s)", context.packageName)
                reply(replyTo, originalRequest, Responses.ErrorResponse().addError(9, ERR_MISSING_PARAMETER).toString())
                return true
            }
            return validateTokenScopes(context, replyTo, originalRequest, token, listOf(scope), subscriptionId)
        }

        // Returns true when the token is valid for the scope; replies from the check are discarded.
        private fun hasTokenScope(context: Context, token: OAuthToken?, scope: String, subscriptionId: Int?): Boolean {
            // Error replies are still sent, but to a Messenger on the main looper whose plain
            // Handler ignores them, so the real client hears nothing from this check.
            val discard = Messenger(Handler(Looper.getMainLooper()))
            return !validateTokenScope(context, discard, Bundle(), token, scope, subscriptionId)
        }

        // Returns true when the token is not valid for any of the scopes; an error reply has then been sent.
        private fun validateTokenScopes(context: Context, replyTo: Messenger, originalRequest: Bundle, token: OAuthToken?, scopes: List<String>, subscriptionId: Int?): Boolean {
            // A null token fails at once without a network call and is answered as invalid_token.
            if (token == null || scopes.isEmpty()) {
                s.a.a.a_4.c("processTokenValidation(): token or context was empty (within %s)", context.packageName)
                reply(replyTo, originalRequest, Responses.ErrorResponse().addError(1, ERR_INVALID_TOKEN).toString())
                return true
            }

            val preferences = Preferences.get(context)
            // The check is a GET to the validate endpoint on the same host as the OAuth calls. All
            // scopes go in one comma-joined scope parameter.
            val url = preferences.serverHostname + preferences.quvPath + API_ENDPOINT_VALIDATE
            val request = HttpRequest(context, url, subscriptionId)
            request.addHeader("x-spr-date", HttpRequest.SPR_DATE_FORMATTER.format(Date()))
            request.setMethod("GET")
            try {
                // If adding the scope parameter throws, the request is still sent without it, and
                // the server's answer decides the result.
                request.addQueryParameter("scope", scopes.joinToString(","))
            } catch (e: Exception) {
                s.a.a.a_4.d(e, "doHandleOAuthMessage(): Error: %s Failed to encode parameters (within %s)", "1009", context.packageName)
                logException(LOG_TAG, e, "1009")
            }
            // The request is signed with the caller's own token, which is what the server checks.
            request.addHeader("Authorization", OAuthClient.createOAuthHeader(token, request))

            val response = request.send()
            if (response == null) {
                s.a.a.a_4.c("processTokenValidation(): response was empty/null (within %s)", context.packageName)
                reply(replyTo, originalRequest, Responses.ErrorResponse().addError(9, ERR_CONNECTIVITY_FAILURE).toString())
                return true
            }

            if (!response.isSuccessful) {
                replyWithHttpError(replyTo, originalRequest, response)
                return true
            }

            // A null body becomes an empty string, which fails to parse and is answered as
            // validation_check_failed.
            val body = response.body ?: ""
            try {
                val jsonObject = JSONObject(body)
                if (Responses.ErrorResponse.isErrorResponse(jsonObject)) {
                    reply(replyTo, originalRequest, Responses.ErrorResponse().addError(2, ERR_VALIDATION_CHECK_FAILED).toString())
                    return true
                }

                // The server may return the booleans under results or under data. When neither
                // array exists, the JSONException path replies validation_check_failed.
                val results = if (jsonObject.has("results")) {
                    jsonObject.getJSONArray("results")
                } else {
                    jsonObject.getJSONArray("data")
                }

                // The token is valid when it holds at least one of the scopes.
                var bValid = false
                // Example: scopes [a, b] with results [false, true] pass, while [false, false]
                // fail with error 5 naming a,b. An empty array also fails.
                for (i in 0 until results.length()) {
                    bValid = bValid or results.getBoolean(i)
                }

                // The error text lists every requested scope, since the answer does not say which
                // one is missing.
                if (!bValid) {
                    reply(replyTo, originalRequest, Responses.ErrorResponse().addError(5, scopes.joinToString(",")).toString())
                    return true
                }
            } catch (e: JSONException) {
                s.a.a.a_4.d(e, "doHandleOAuthMessage(): Error: %s Failed to encode parameters (within %s)", "1010", context.packageName)
                logException(LOG_TAG, e, "1010")
                reply(replyTo, originalRequest, Responses.ErrorResponse().addError(2, ERR_VALIDATION_CHECK_FAILED).toString())
                return true
            }
            // false means the caller may go on, and nothing has been sent to replyTo.
            return false
        }
    }
}
