/*
 * Runs an OAuth authorization page in a WebView for a calling app and returns the outcome as an
 * Activity result. onCreate validates the launch extras and the caller, then a coroutine builds
 * the authorize URL on a background dispatcher (buildUrl) and loads it on the main thread
 * (loadUrl). OAuthWebViewClient reads each finished page's title and finishes with the code or an
 * error result. Every exit goes through finishWithResult, so result codes and the slide-out
 * transition are set in one place.
 */
package com.evdaro.ms.smf.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.Keep
import com.evdaro.ms.smf.Preferences
import com.evdaro.ms.smf.R
import com.evdaro.ms.smf.databinding.ActivityOauthAuthorizeBinding
import com.evdaro.ms.smf.internal.http.HttpRequest
import com.evdaro.ms.smf.internal.util.Carrier
import com.evdaro.ms.smf.internal.util.NetworkManager
import com.evdaro.ms.smf.internal.util.PackageUtils
import com.evdaro.ms.smf.internal.util.logException
import s.a.a
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * This Activity handles the OAuth authorization.  It loads the authorize page using the arguments provided
 * in the Activity launch intent.  It must be started for a result.
 */
class OAuthAuthorize : Activity() {

    /**
     * Assigned first in onCreate and read later by the web client callbacks, so nothing may touch
     * it before setContentView.
     */
    private lateinit var binding: ActivityOauthAuthorizeBinding

    /**
     * These launch values are read once in onCreate and then used off the main thread by buildUrl
     * to form the query string.
     */
    private var brand: String? = null
    private var clientId: String? = null
    private var redirectUri: String? = null
    private var trackingId: String? = null
    private var responseType: String? = null
    /**
     * Null when the launch intent has no subscription or passes -1.
     */
    private var subscriptionId: Int? = null
    /**
     * Package of the activity that started this one for a result; it is also sent as
     * app_identifier and used to look up the package fingerprints.
     */
    private var callingPackage: String? = null
    /**
     * Created on first use, which happens inside buildUrl on the background dispatcher.
     */
    private val networkManager by lazy { NetworkManager.getInstance(this) }
    /**
     * Kept so onDestroy can cancel a URL build or load that is still running when the screen goes
     * away.
     */
    private var loadJob: Job? = null

    // ==============================
    // Activity lifecycle methods
    // ==============================

    override fun onBackPressed() {
        // Back press returns result 103 with no data, the same code used when the page reports
        // access_denied.
        finishWithResult(103, null)
    }

    override fun onDestroy() {
        // Cancel before super so the coroutine cannot call loadUrl on a WebView that is being torn
        // down.
        loadJob?.cancel()
        super.onDestroy()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // View binding must be inflated before any branch below, because finishWithResult and the
        // web client use it.
        binding = ActivityOauthAuthorizeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Each invalid launch below finishes with result 102 and never reaches the WebView setup.
        var extras: Bundle? = intent.extras
        if (extras == null) {
            a.c("Extras were empty")
            finishWithResult(102, null)
        } else {
            //  Require that this is started for a result.  Going to return things anyway
            callingPackage = getCallingPackage()
            // getCallingPackage is only non-null when the activity was started with
            // startActivityForResult, so a plain startActivity launch is refused here.
            if (callingPackage.isNullOrEmpty()) {
                a.c("Not called with startActivityForResult")
                finishWithResult(102, null)
            } else {
                brand = extras?.getString("smf_oauth_brand")
                // Brand and client id are removed from the Bundle, so they are not among the
                // extras echoed back to the caller on success; redirect uri, tracking id and
                // response type stay in.
                extras?.remove("smf_oauth_brand")
                clientId = extras?.getString("smf_oauth_client_id")
                extras?.remove("smf_oauth_client_id")
                redirectUri = extras?.getString("smf_oauth_redirect_uri")
                trackingId = extras?.getString("smf_tracking_id")
                responseType = extras?.getString("smf_oauth_response_type")

                // Brand and tracking id are optional and only appended to the URL when present;
                // these three are required.
                if (clientId.isNullOrEmpty() || redirectUri.isNullOrEmpty() || responseType.isNullOrEmpty()) {
                    a.c("Missing parameters")
                    finishWithResult(102, null)
                } else {
                    // getInt returns -1 when the key is missing, and -1 is mapped to null, so
                    // "absent" and "-1" behave the same downstream.
                    subscriptionId = extras?.getInt("smf_subscription_id", -1)?.run {
                        if (this == -1) {
                            null
                        } else {
                            this
                        }
                    }

                    // Hidden again by onPageFinished when the first page finishes loading.
                    binding.progressBar.visibility = View.VISIBLE

                    // JavaScript is turned on for the authorize page; the two file-access settings
                    // below keep file URLs from reading local files.
                    binding.webview.settings.javaScriptEnabled = true
                    //  Allow JS to open windows
                    binding.webview.settings.javaScriptCanOpenWindowsAutomatically = true
                    //  Disable file access
                    binding.webview.settings.allowFileAccess = false //file URL system access
                    binding.webview.settings.allowUniversalAccessFromFileURLs = false //JS in file URLs
                    //  Update user agent
                    binding.webview.settings.userAgentString = HttpRequest.DEFAULT_USER_AGENT

                    // The remaining extras are handed to the client so they can be returned
                    // together with the code.
                    binding.webview.webViewClient = OAuthWebViewClient(extras!!)

                    // buildUrl switches to Dispatchers.Default internally, so network checks and
                    // encoding run off the main thread while loadUrl runs back on Main.
                    loadJob = GlobalScope.launch(Dispatchers.Main) {
                        val url = async {
                            buildUrl()
                        }.await()
                        // A null url from buildUrl ends the activity with 104 inside loadUrl.
                        loadUrl(url, subscriptionId)
                    }
                    //  Slide up
                    overridePendingTransition(R.anim.sprint_smf_slide_in, R.anim.sprint_smf_stay)
                }
            }
        }
    }

    /**
     * setResult is called before finish so the caller receives the code; a null Intent uses the
     * code-only overload.
     */
    private fun finishWithResult(result: Int, data: Intent?) {
        when {
            data == null -> setResult(result)
            else -> setResult(result, data)
        }
        //  Slide out
        overridePendingTransition(R.anim.sprint_smf_stay, R.anim.sprint_smf_slide_out)
        finish()
    }

    /**
     * Result 104 means no URL could be built, either because of connectivity or an encoding
     * failure in buildUrl.
     */
    private fun loadUrl(url: String?, subscriptionId: Int?) {
        if (url.isNullOrEmpty()) {
            finishWithResult(104, null)
        } else {
            // When a device requestor value is available it is sent as a device id request header
            // on the initial load only; otherwise the URL is loaded without extra headers.
            val encodedDeviceRequestor = HttpRequest.getEncodedDeviceRequestor(this, subscriptionId)
            when {
                encodedDeviceRequestor.isNotEmpty() -> {
                    var headers = HashMap<String, String>()
                    headers["X-Sprint-DeviceId"] = encodedDeviceRequestor
                    binding.webview.loadUrl(url, headers)
                }

                else -> binding.webview.loadUrl(url)
            }
        }
    }

    /**
     * Returns null to stop the flow in two cases: no active connection when the default network is
     * not OTA, or an encoding error.
     */
    private suspend fun buildUrl(): String? = withContext(Dispatchers.Default) {
        val preferences = Preferences.get(this@OAuthAuthorize)
        // The hostname is prefixed directly to the path, so it must include scheme and have no
        // trailing slash conflicts with quvPath.
        var hostname = preferences.getServerHostname()

        //  Only check connectivity when the default network isn't OTA
        if (!networkManager.isDefaultNetworkOta()) {
            //  Next, only continue with the CDMA ZAULP check if connected
            val connectivityManager =
                getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // activeNetworkInfo can be null, which the safe call below treats as not connected.
            val networkInfo = connectivityManager.activeNetworkInfo

            if (networkInfo?.isConnected != true) {
                //  TODO: no network/no connectivity
                return@withContext null
            }

            //  If currently connected using the radio, then check to see if we are (potentially) on a CDMA network
            if (networkInfo.type == ConnectivityManager.TYPE_MOBILE) {
                a.a("Network type %s", networkInfo.subtype)
                // Only the four CDMA or EVDO subtypes trigger the MDN check; every other mobile
                // subtype skips straight to building the URL.
                when (networkInfo.subtype) {
                    TelephonyManager.NETWORK_TYPE_CDMA,
                    TelephonyManager.NETWORK_TYPE_EVDO_0,
                    TelephonyManager.NETWORK_TYPE_EVDO_A,
                    TelephonyManager.NETWORK_TYPE_EVDO_B -> {
                        //  Check MDN to see if we have a valid number, then check to make sure we have a connection
                        //    to the internal servers.
                        val mdn = Carrier.get(this@OAuthAuthorize).cdmaMdn
                        a.a("mdn %s", mdn)
                        // When the MDN is non-empty and contains "000000", the flow continues only
                        // if hasInternalInternet is true, otherwise it returns null.
                        if (mdn.isNotEmpty() && mdn.contains("000000")
                        ) {
                            if (!networkManager.hasInternalInternet()) {
                                return@withContext null
                            }
                        }
                    }
                }
            }
        }

        //  Build the url
        try {
            // Every parameter is URL-encoded as UTF-8; callingPackage is known non-empty here
            // because onCreate checked it.
            val quvPath = preferences.getQuvPath()
            val encodedClientId = URLEncoder.encode(clientId, "UTF-8")
            val encodedRedirect = URLEncoder.encode(redirectUri, "UTF-8")
            val encodedResponseType = URLEncoder.encode(responseType, "UTF-8")
            val encodedIdentifier = URLEncoder.encode(callingPackage, "UTF-8")
            val pm = getPackageManager()
            // The fingerprint string for the caller's package is encoded like the other values, so
            // separators inside it cannot break the query.
            val encodedFingerprint = URLEncoder.encode(PackageUtils.getFingerprintsForPackage(pm, callingPackage), "UTF-8")
            // For example, hostname H and path P give
            // "HP/oauth2/authorize?client_id=...&fingerprints=..." with brand and appvi added only
            // when set.
            var url =
                "$hostname$quvPath/oauth2/authorize?client_id=$encodedClientId&redirect_uri=$encodedRedirect&response_type=$encodedResponseType&app_identifier=$encodedIdentifier&fingerprints=$encodedFingerprint"
            if (brand.isNullOrEmpty() == false) {
                url += "&brand=" + URLEncoder.encode(brand, "UTF-8")
            }

            if (trackingId.isNullOrEmpty() == false) {
                url += "&appvi=" + URLEncoder.encode(trackingId, "UTF-8")
            }
            url
        } catch (e: UnsupportedEncodingException) {
            a.c("doInBackground(): Error: %s Failed to encode parameters for URL", "1012")
            logException(TAG, e, "1012")
            null
        }
    }

    @Keep
    inner class OAuthWebViewClient(private val mExtras: Bundle) : WebViewClient() {

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            a.a("Starting page load: %s", url)
        }

        /**
         * Runs for every page that finishes, so the title checks below apply to each step of the
         * login flow, not only the last page.
         */
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            binding.progressBar.visibility = View.GONE

            a.a("Finishing page load: %s", url)
            //  Check the title for success or failure
            val title = view.getTitle()
            // A title that has neither marker leaves the activity open so the user can keep going.
            if (title.isNullOrEmpty() == false) {
                if (title.contains(SUCCESS_TITLE)) {
                    // For example, the title "Success code=abc" splits into ["Success",
                    // "code=abc"], then ["code", "abc"], and "abc" is returned as smf_oauth_code.
                    val tokens = title.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (tokens.size > 1) {
                        val vals = tokens[1].split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        if (vals.size > 1) {
                            a.a("Got a code!  Sending it back")
                            //  Return the extras fields from the launch, plus the code
                            val data = Intent()
                            data.putExtra("smf_oauth_code", vals[1])
                            // putExtras after putExtra means a launch extra with the same key
                            // would overwrite the code.
                            data.putExtras(mExtras)
                            finishWithResult(100, data)
                        }
                    }
                } else if (title.contains(FAILURE_TITLE)) {
                    // The second token is parsed the same way as on success, for example "Failure
                    // error=access_denied" gives ["error", "access_denied"].
                    val tokens = title.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (tokens.size > 1) {
                        val vals = tokens[1].split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        if (vals.size > 1) {
                            // An access_denied value maps to 103, the same as a back press; any
                            // other failure title falls through to 101.
                            if (vals[1] == ACCESS_DENIED) {
                                a.a("Got a code!  Sending it back")
                                finishWithResult(103, null)
                                return
                            }
                        }
                    }

                    finishWithResult(101, null)
                }
            }
        }

        /**
         * Returning false keeps every navigation, including redirects, inside this WebView instead
         * of handing it to another app; both overloads behave the same.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return false
        }

        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest
        ): Boolean {
            return false
        }
    }

    companion object {
        private val TAG = "SMF_${OAuthAuthorize::class.java.simpleName}"
        /**
         * Matched with contains, so the markers may appear anywhere in the page title, not just at
         * the start.
         */
        private const val SUCCESS_TITLE = "Success"
        private const val FAILURE_TITLE = "Failure"
        private const val ACCESS_DENIED = "access_denied"
    }
}
