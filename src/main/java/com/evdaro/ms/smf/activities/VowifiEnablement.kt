/*
 * Runs a screen that shows a loading view, fetches a service flow URL for the given subscription,
 * then swaps in an entry view, or finishes with a numeric result code if the fetch fails. onCreate
 * reads an OAuth token and subscription id from the launching intent and starts
 * retrieveAndLaunchUrlTask on the IO dispatcher. The result comes back on the main thread in
 * onUrlRetrieved. Failure reasons travel through the shared resultCode field, which the IO task
 * sets before it returns. The state field decides whether back presses and URL results still act:
 * updateLoadingScreen sets STATE_LOADING and updateEntryScreen sets STATE_CONFIGURING.
 */
package com.evdaro.ms.smf.activities

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.evdaro.ms.smf.DegHelper
import com.evdaro.ms.smf.Preferences
import com.evdaro.ms.smf.R
import com.evdaro.ms.smf.SmfContract.Responses.ErrorResponse
import com.evdaro.ms.smf.internal.http.HttpRequest
import com.evdaro.ms.smf.internal.util.PackageUtils
import com.evdaro.ms.smf.internal.util.logException
import com.evdaro.ms.smf.oauth.OAuthClient
import com.evdaro.ms.smf.oauth.OAuthToken
import com.evdaro.ms.smf.oauth.OAuthTokenImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import java.util.Date

/** [android.app.Activity] responsible for handling the VoWifi enablement flow  */
class VowifiEnablement : FragmentActivity() {

    private var token: OAuthToken? = null

    /**
     * Null when the launching intent carries no smf_subscription_id extra, or carries -1.
     */
    private var subscriptionId: Int? = null

    /**
     * Starts at 0, which matches neither STATE_LOADING nor STATE_CONFIGURING, until a screen
     * update runs.
     */
    private var state = 0

    /**
     * Holds the URL from the last fetch, or null or empty when it failed; updateEntryScreen reads
     * it.
     */
    internal var url: String? = null
        private set

    /**
     * Written by the IO task and read on the main thread, hence volatile; NO_STATUS means no fetch
     * has reported an outcome yet.
     */
    @Volatile
    private var resultCode = NO_STATUS

    private val degHelper: DegHelper by lazy {
        DegHelper.get(this)
    }

    private var entitlementStatus = -3

    private val loadingFragment: AddressLoadingFragment by lazy {
        AddressLoadingFragment()
    }

    private val entryFragment: AddressEntryFragment by lazy {
        AddressEntryFragment()
    }

    private fun showEntryFragment() {
        runOnUiThread { updateEntryScreen(this) }
    }

    private fun showLoadingFragment() {
        runOnUiThread { updateLoadingScreen(this) }
    }

    internal fun complete(result: Int, overridePendingTransition: Boolean) {
        // Int.MIN_VALUE means no status extra is attached to the result
        finishWithResult(result, Int.MIN_VALUE, overridePendingTransition)
    }

    override fun onBackPressed() {
        val entryFragment = entryFragment
        // Outside the configuring state, or when attemptGoBack returns false, the screen closes
        // with result 101 and plays the exit animation.
        if (state != STATE_CONFIGURING || !entryFragment.attemptGoBack()) {
            complete(101, true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sprint_smf_content)

        val intent = intent
        val extras = intent.extras
        // The token arrives as a JSON string; OAuthTokenImpl.fromJsonString turns it into the
        // token used by every later request.
        if (extras != null && extras.containsKey("smf_oauth_token")) {
            val tokenString = extras.getString("smf_oauth_token", null)
            extras.remove("smf_oauth_token")
            token = OAuthTokenImpl.fromJsonString(this, tokenString)
        }
        // A caller without a token may continue only if its package passes isCallerPrivileged;
        // otherwise the screen finishes at once with 103 and plays no exit animation.
        if (token == null) {
            if (!isCallerPrivileged(callingPackage)) {
                s.a.a.a_4.c("onCreate(): token not provided")
                complete(
                    103,
                    false
                )
                return
            } else {
                s.a.a.a_4.a("doHandleDegMessage(): Application was privileged, proceeding")
            }
        }
        // Uses -1 as the "absent" marker, so an explicit id of -1 is treated the same as a missing
        // id.
        subscriptionId = if (extras != null && extras.getInt("smf_subscription_id", -1) != -1) {
            extras.getInt("smf_subscription_id")
        } else {
            null
        }
        s.a.a.a_4.a("subscriptionId=%s", subscriptionId)
        // The loading view goes up before the fetch starts, which puts state at STATE_LOADING so
        // onUrlRetrieved will act on the result.
        showLoadingFragment()
        overridePendingTransition(R.anim.sprint_smf_slide_in, R.anim.sprint_smf_stay)

        // The async body runs its work inside withContext(Dispatchers.IO), so the network calls
        // leave the main thread and onUrlRetrieved runs back on Main.
        lifecycleScope.launch(Dispatchers.Main) {
            val urlResult = async {
                retrieveAndLaunchUrlTask()
            }

            onUrlRetrieved(urlResult.await())
        }
    }

    /**
     * Shows the loading view, asks for the Wi-Fi calling entitlement on IO, then closes with
     * result 100 and that value as the status extra.
     */
    internal fun retrieveStatus() {
        showLoadingFragment()
        lifecycleScope.launch(Dispatchers.Main) {
            val status = async {
                retrieveStatusTask()
            }
            finishWithStatus(status.await())
        }
    }

    private fun onUrlRetrieved(result: String?) {
        url = result
        // A result that arrives after the state has left STATE_LOADING is stored in url but does
        // not change the screen.
        if (state == STATE_LOADING) {
            if (result.isNullOrEmpty()) {
                s.a.a.a_4.c("RetrieveAndLaunchUrlTask.onPostExecute(): URL returned was empty")
                Toast.makeText(
                    this@VowifiEnablement,
                    R.string.sprint_smf_activity_error_loading,
                    Toast.LENGTH_SHORT
                ).show()
                // resultCode was set by the IO task before returning, so it reflects why the URL
                // is empty; every failure branch assigns it, including a JSON parse failure.
                complete(resultCode, true)
            } else {
                showEntryFragment()
            }
        }
    }

    /**
     * Int.MIN_VALUE is the sentinel for "no status", so any other status is attached as
     * smf_vowifi_status; for example finishWithStatus(2) gives result 100 with
     * smf_vowifi_status=2.
     */
    private fun finishWithResult(result: Int, status: Int, overridePendingTransition: Boolean) {
        if (status > Int.MIN_VALUE) {
            val intent = Intent()
            intent.putExtra("smf_vowifi_status", status)
            setResult(result, intent)
        } else {
            setResult(result)
        }
        if (overridePendingTransition) {
            overridePendingTransition(R.anim.sprint_smf_stay, R.anim.sprint_smf_slide_out)
        }
        finish()
    }

    private suspend fun retrieveStatusTask(): Int = withContext(Dispatchers.IO) {
        degHelper.getWifiCallingEntitlement(token, true)
    }

    /**
     * Returns false when no calling package is known, which is the case when the screen was not
     * started for a result, or when its package info cannot be loaded.
     */
    private fun isCallerPrivileged(caller: String?): Boolean {
        if (caller == null || caller.isEmpty()) {
            s.a.a.a_4.c("Failed to identify calling package")
            return false
        }
        var info: PackageInfo? = null
        val pm: PackageManager = packageManager
        try {
            info = pm.getPackageInfo(caller, 0)
        } catch (ignored: Exception) {
        }
        val ai = info?.applicationInfo
        if (ai == null) {
            s.a.a.a_4.c("Failed to find calling package or its info")
            return false
        }
        return PackageUtils.isCallerPrivileged(this, ai.uid)
    }

    /**
     * Asks the server whether the token may use access_deg_info, and returns false for a null
     * token, a null or failed response, an error body or unparseable JSON.
     */
    private fun validateDegAccess(context: Context, oAuthToken: OAuthToken?): Boolean {
        if (oAuthToken == null) {
            return false
        }

        val prefs = Preferences.get(context)
        val validateUrl = "${prefs.getServerHostname()}${prefs.getQuvPath()}/smf/2.0/validate"

        // The Authorization header is built last and is handed the request itself, after the date
        // header, method and scope parameter are already set.
        val request = HttpRequest(context, validateUrl, subscriptionId).apply {
            addHeader(
                "x-spr-date",
                HttpRequest.SPR_DATE_FORMATTER.format(Date())
            )
            setMethod("GET")
            addQueryParameter("scope", "access_deg_info")
            addHeader(
                "Authorization",
                OAuthClient.createOAuthHeader(oAuthToken, this)
            )
        }

        val response = request.send()
        if (response != null) {
            if (response.isSuccessful) {
                // A successful response with no body becomes an empty string, which JSONObject
                // rejects, so the catch below returns false.
                val responseString = response.body ?: ""
                try {
                    val responseObject = JSONObject(responseString)
                    if (ErrorResponse.isErrorResponse(responseObject)) {
                        return false
                    }
                    val dataArray = responseObject.getJSONArray("data")
                    var result = false
                    // Access is granted if any entry of the data array is true
                    for (i in 0 until dataArray.length()) {
                        // OR over all entries: [false, true] gives true, and an empty array gives
                        // false.
                        result = result or dataArray.getBoolean(i)
                    }
                    return result
                } catch (e: JSONException) {
                    s.a.a.a_4.d(
                        e, "doHandleOAuthMessage(): Error: %s Failed to encode parameters (within %s)",
                        "1011", context.packageName
                    )
                    logException(TAG, e, "1011")
                    return false
                }
            }
        } else {
            s.a.a.a_4.c("validateDegAccess(): response was empty/null (within %s)", context.packageName)
            return false
        }
        // Reached when the response exists but is not successful.
        return false
    }

    private fun finishWithStatus(status: Int) {
        finishWithResult(
            100,
            status,
            true
        )
    }

    /**
     * Privileged callers skip the server validation; every other caller must pass
     * validateDegAccess before the configuration is requested.
     */
    private suspend fun retrieveAndLaunchUrlTask(): String? = withContext(Dispatchers.IO) {
        if (!isCallerPrivileged(callingPackage)) {
            if (!validateDegAccess(this@VowifiEnablement, token)) {
                // Each early exit sets resultCode before returning null, so onUrlRetrieved can
                // finish with the matching reason.
                resultCode = 104
                return@withContext null
            }
        }
        val response = degHelper.getServiceConfiguration(
            token, VOWIFI_CONFIGURATION_ID, true, subscriptionId
        )
        if (response != null) {
            if (ErrorResponse.isErrorResponse(response)) {
                val errors = ErrorResponse.fromJsonObject(response)?.errors
                if (errors == null || errors.isEmpty()) {
                    resultCode = 102
                    return@withContext null
                }
                // Map the first service error to a result code
                val error = errors[0]
                // Only the first error's code counts: 5 becomes 104, 6 becomes 103 and 10 becomes
                // 101; any other code falls through to 102.
                when (error.code) {
                    5 -> {
                        resultCode = 104
                        return@withContext null
                    }
                    6 -> {
                        resultCode = 103
                        return@withContext null
                    }
                    10 -> {
                        resultCode = 101
                        return@withContext null
                    }
                }
                resultCode = 102
                return@withContext null
            } else {
                try {
                    val data = response.getJSONObject("VoWiFi")
                    entitlementStatus = data.optInt("EntitlementStatus", -3)
                    // getString throws JSONException when either key is missing, which lands in
                    // the catch and gives 102.
                    var url = data.getString("ServiceFlow_URL")
                    val userData = data.getString("ServiceFlow_UserData")
                    // An empty URL is reported as a generic error (102).
                    if (url.isNullOrEmpty()) {
                        s.a.a.a_4.c("retrieveAndLaunchUrlTask(): Failed to retrieve response")
                        resultCode = 102
                        return@withContext null
                    }
                    // User data is appended as a query string: a URL "u" with user data "a=1"
                    // becomes "u?a=1".
                    if (!userData.isNullOrEmpty()) {
                        if (!url.contains("?")) {
                            url += "?"
                        }
                        url += userData
                    }
                    resultCode = 100
                    return@withContext url
                } catch (e: JSONException) {
                    s.a.a.a_4.d(
                        e, "retrieveAndLaunchUrlTask(): Error: %s Failed to parse JSON",
                        "1028"
                    )
                    logException(TAG, e, "1028")
                }
                // A parse failure is also reported as a generic error (102).
                resultCode = 102
                return@withContext null
            }
        } else {
            s.a.a.a_4.c("retrieveAndLaunchUrlTask(): Failed to retrieve response")
            resultCode = 102
            return@withContext null
        }
    }

    companion object {
        private val TAG = "SMF_${VowifiEnablement::class.java.simpleName}"

        private const val VOWIFI_CONFIGURATION_ID = "VoWiFi"

        private const val NO_STATUS = -600

        private const val STATE_LOADING = 1

        private const val STATE_CONFIGURING = 2

        /**
         * With no URL, it finishes using resultCode if a fetch has reported one, and falls back to
         * the loading view if not; with a URL, it sets STATE_CONFIGURING and shows the entry
         * fragment.
         */
        private fun updateEntryScreen(activity: VowifiEnablement) {
            val url = activity.url
            if (url.isNullOrEmpty()) {
                if (activity.resultCode != NO_STATUS) {
                    Toast.makeText(
                        activity,
                        R.string.sprint_smf_activity_error_loading,
                        Toast.LENGTH_SHORT
                    ).show()
                    activity.complete(activity.resultCode, true)
                } else {
                    activity.showLoadingFragment()
                }
            } else {
                // The state changes even if the activity is already finishing and the transaction
                // is skipped.
                activity.state = STATE_CONFIGURING
                try {
                    // The fragment swap is skipped once the activity is finishing or destroyed,
                    // and any exception from the commit is caught, since commit throws after the
                    // activity's state has been saved.
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        val fragmentManager = activity.supportFragmentManager
                        val transaction = fragmentManager.beginTransaction()
                        transaction.replace(
                            R.id.sprint_smf_main_content,
                            activity.entryFragment
                        )
                        transaction.commit()
                    }
                } catch (e: Exception) {
                    s.a.a.a_4.b(e, "switchToConfiguring(): Tried displaying configuring after activity disappeared")
                }
            }
        }

        /**
         * Sets STATE_LOADING before the swap, so a URL result that arrives while this view is up
         * is acted on.
         */
        private fun updateLoadingScreen(activity: VowifiEnablement) {
            activity.state = STATE_LOADING
            try {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    val fragmentManager = activity.supportFragmentManager
                    val transaction = fragmentManager.beginTransaction()
                    transaction.replace(
                        R.id.sprint_smf_main_content,
                        activity.loadingFragment
                    )
                    transaction.commit()
                }
            } catch (e: Exception) {
                s.a.a.a_4.b(e, "switchToConfiguring(): Tried displaying configuring after activity disappeared")
            }
        }
    }
}
