/*
 * Shows Calling Plus or Wi-Fi Calling help: a preference list of help links, picked by whether the
 * device supports Calling Plus, and a web page for the link the user taps. Tapping a link maps the
 * preference key to a display constant and passes it to the content fragment through its arguments
 * under ARG_DISPLAY. The content fragment resolves the carrier and checks connectivity on an IO
 * coroutine. It then loads either a remote page under HELP_BASE_URL or a bundled asset page, with
 * Boost-specific variants of some FAQ pages. Both fragments use the same container, so going back
 * from a page returns to the list.
 */
package com.evdaro.ms.smf.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.evdaro.ms.smf.R
import com.evdaro.ms.smf.databinding.FragmentSprintSmfWebContentBinding
import com.evdaro.ms.smf.device.doesDeviceSupportCallingPlus
import com.evdaro.ms.smf.internal.util.Carrier
import com.evdaro.ms.smf.internal.util.NetworkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CallingPlusHelpActivity : FragmentActivity() {

    /**
     * The list fragment writes these display constants into the arguments and the content fragment
     * reads them, so both sides must use the same values.
     */
    companion object {
        //Page/content types
        private const val DISPLAY_CP_OVERVIEW = 0
        private const val DISPLAY_CP_FAQ = 1
        private const val DISPLAY_WFC_OVERVIEW = 2
        private const val DISPLAY_WFC_FAQ = 3

        //Content URLS
        private const val HELP_BASE_URL = "https://helpdocs.example/"

        //Fragment Arguments
        private const val ARG_DISPLAY = "display"
        /**
         * BOOST_CARRIER is compared with the resolved carrierId, and BOOST_GID is compared with
         * GID1 only when the carrier reports no carrier id.
         */
        private const val BOOST_CARRIER = "BOOST"
        private const val BOOST_GID = "6230"
    }

    /**
     * The result is set to OK before anything else, so the caller gets RESULT_OK however the
     * screen is left.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sprint_smf_content)
        actionBar?.setDisplayHomeAsUpEnabled(true)
        setResult(Activity.RESULT_OK)
        // The list is added without a back stack entry, so pressing back while the list is shown
        // finishes the activity.
        supportFragmentManager.beginTransaction()
            .replace(R.id.sprint_smf_main_content, CallingPlusHelpListFragment())
            .commit()
    }

    /**
     * The Up button goes through the back handling, so it pops an open help page first and
     * finishes the activity only from the list.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * List of links to Calling +/Wi-Fi Calling help pages.
     */
    class CallingPlusHelpListFragment : PreferenceFragmentCompat(),
        Preference.OnPreferenceClickListener {

        /**
         * These keys must match the keys in the preference XML. A key that is not found makes
         * findPreference return null, and the click listener is then not attached.
         */
        companion object {
            private const val PREF_CP_OVERVIEW = "sprint_smf_cp_overview"
            private const val PREF_CP_FAQ = "sprint_smf_cp_faq"
            private const val PREF_WFC_OVERVIEW = "sprint_smf_wfc_overview"
            private const val PREF_WFC_FAQ = "sprint_smf_wfc_faq"
        }

        /**
         * Only one pair of preferences is wired, matching the title and XML chosen by the device
         * check.
         */
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            if (doesDeviceSupportCallingPlus(activity)) {
                activity?.title = getString(R.string.sprint_smf_cp_help_title)
                setPreferencesFromResource(R.xml.sprint_smf_cp_help_prefs, rootKey)
                findPreference<Preference>(PREF_CP_OVERVIEW)?.onPreferenceClickListener = this
                findPreference<Preference>(PREF_CP_FAQ)?.onPreferenceClickListener = this
            } else {
                activity?.title = getString(R.string.sprint_smf_wfc_help_title)
                setPreferencesFromResource(R.xml.sprint_smf_wfc_help_prefs, rootKey)
                findPreference<Preference>(PREF_WFC_OVERVIEW)?.onPreferenceClickListener = this
                findPreference<Preference>(PREF_WFC_FAQ)?.onPreferenceClickListener = this
            }
        }

        /**
         * A key outside the four cases leaves args empty, and the content fragment then falls back
         * to the Wi-Fi Calling overview. Returning true marks the click as handled.
         */
        override fun onPreferenceClick(preference: Preference): Boolean {
            val fragment = ContentFragment()
            val args = Bundle()
            when (preference.key) {
                PREF_CP_OVERVIEW -> args.putInt(ARG_DISPLAY, DISPLAY_CP_OVERVIEW)
                PREF_CP_FAQ -> args.putInt(ARG_DISPLAY, DISPLAY_CP_FAQ)
                PREF_WFC_OVERVIEW -> args.putInt(ARG_DISPLAY, DISPLAY_WFC_OVERVIEW)
                PREF_WFC_FAQ -> args.putInt(ARG_DISPLAY, DISPLAY_WFC_FAQ)
            }
            fragment.arguments = args

            // addToBackStack lets back pop the help page and show the list again.
            fragmentManager?.beginTransaction()
                ?.replace(R.id.sprint_smf_main_content, fragment)
                ?.addToBackStack(null)?.commit()
            return true
        }
    }

    /**
     * Displays help content from the web server if available or a local version of the content.
     */
    class ContentFragment : Fragment(R.layout.fragment_sprint_smf_web_content) {
        /**
         * The binding is nullable because a fragment on the back stack outlives its view, and
         * onDestroyView clears it.
         */
        private var binding: FragmentSprintSmfWebContentBinding? = null
        /**
         * This default matches the fallback used when arguments are missing.
         */
        private var displayMode = DISPLAY_WFC_OVERVIEW
        /**
         * networkTask sets this before loadContent reads it. An empty value means no
         * Boost-specific pages are used.
         */
        private var carrierId = ""

        override fun onDestroyView() {
            super.onDestroyView()
            binding = null
        }

        @SuppressLint("SetJavaScriptEnabled")
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // The getInt default covers a missing key, and the elvis covers null arguments. Both
            // lead to DISPLAY_WFC_OVERVIEW.
            displayMode = arguments?.getInt(ARG_DISPLAY, DISPLAY_WFC_OVERVIEW) ?: DISPLAY_WFC_OVERVIEW
            binding = FragmentSprintSmfWebContentBinding.bind(view)
            binding?.sprintSmfContentWebview?.settings?.javaScriptEnabled = true
            binding?.sprintSmfContentWebview?.settings?.javaScriptCanOpenWindowsAutomatically = true
            binding?.sprintSmfContentWebview?.settings?.domStorageEnabled = true
            // File access starts off, and loadContent enables it only for local asset pages.
            binding?.sprintSmfContentWebview?.settings?.allowFileAccess = false
            binding?.sprintSmfContentWebview?.settings?.allowUniversalAccessFromFileURLs = false

            // The WebViewClient callback captures this non-null binding, so it needs no null
            // checks when the page finishes.
            val contentBinding = binding!!
            binding?.sprintSmfContentWebview?.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    //Hide the progress indicator once the page has loaded.
                    contentBinding.helpProgressBar.visibility = View.GONE
                }
            }

            // The progress bar is shown before the connectivity check, and onPageFinished hides it
            // again.
            binding?.helpProgressBar?.visibility = View.VISIBLE
            // lifecycleScope cancels this work when the fragment is destroyed. Running on Main
            // keeps loadContent's WebView calls on the main thread, and networkTask moves itself
            // to IO.
            lifecycleScope.launch(Dispatchers.Main) {
                val networkResult = async { networkTask() }
                loadContent(networkResult.await())
            }
        }

        /**
         * Example: with DISPLAY_CP_FAQ and carrierId "BOOST", online loads HELP_BASE_URL +
         * "calling_plus_faq_boost.html" and offline loads the plain local calling_plus_faq.html.
         * The overview pages have no Boost variant.
         */
        private fun loadContent(isOnline: Boolean) {
            val webView = binding?.sprintSmfContentWebview
            //Allow file access only when displaying local content. Inverse of
            //isOnline, but easier to read this way.
            webView?.settings?.allowFileAccess = !isOnline

            // This is an exact, case-sensitive match against the value set in networkTask.
            val boostFlag = carrierId == BOOST_CARRIER

            val contentUrl = when(displayMode) {
                DISPLAY_CP_OVERVIEW ->
                    if (isOnline) HELP_BASE_URL + "calling_plus_overview.html"
                    else "file:///android_asset/calling_plus_overview.html"

                DISPLAY_CP_FAQ ->
                    if (isOnline) {
                        if (boostFlag) HELP_BASE_URL + "calling_plus_faq_boost.html"
                        else HELP_BASE_URL + "calling_plus_faq.html"
                    } else "file:///android_asset/calling_plus_faq.html"

                DISPLAY_WFC_OVERVIEW ->
                    if (isOnline) HELP_BASE_URL + "wfc_overview.html"
                    else "file:///android_asset/wfc_overview.html"

                DISPLAY_WFC_FAQ ->
                    if (isOnline) {
                        if (boostFlag) HELP_BASE_URL + "wfc_faq_boost.html"
                        else HELP_BASE_URL + "wfc_faq.html"
                    } else {
                        if (boostFlag) "file:///android_asset/wfc_faq_boost.html"
                        else "file:///android_asset/wfc_faq.html"
                    }
                else -> null
            }

            // contentUrl is null only when displayMode is none of the four constants, and then no
            // page is loaded.
            if (contentUrl != null) {
                webView?.loadUrl(contentUrl)
            }
        }

        /**
         * Performs a basic check to see if the WebView can load online data.
         */
        private suspend fun networkTask() = withContext(Dispatchers.IO) {
            // A detached fragment has no context, so the check returns false and local content is
            // used. The carrier id is stored as a side effect before any network check.
            val context = context ?: return@withContext false
            val smfCarrier = Carrier.get(context)
            // If there is no carrierId but the GID1 identifies a Boost device, use the
            // BOOST-specific FAQs.
            carrierId = smfCarrier.carrierId
            // Example: carrierId "" with gid1 "6230" becomes "BOOST". A non-empty carrierId is
            // kept even if GID1 matches.
            if (carrierId.isEmpty() && smfCarrier.gid1 == BOOST_GID) {
                carrierId = BOOST_CARRIER
            }
            s.a.a.a_4.a("networkTask(): CarrierId:%s", carrierId)

            // A missing activity or service also yields false, so the page falls back to local
            // content.
            val connectivityManager =
                activity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                    ?: return@withContext false
            // From Android Q onward the check reads the active network's capabilities. Older
            // versions use the deprecated activeNetworkInfo.
            return@withContext if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                //Require an active network.
                val net: Network = connectivityManager.activeNetwork ?: return@withContext false
                val capabilities = connectivityManager.getNetworkCapabilities(net)
                    ?: return@withContext false
                when {
                    // A Wi-Fi, cellular or Ethernet transport only shows a link exists. The result
                    // comes from NetworkManager.hasInternet, and any other transport gives false.
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {
                        //Valid transport found, so validate the internet connection.
                        //noinspection BlockingMethodInNonBlockingContext
                        NetworkManager.hasInternet()
                    }
                    else -> false
                }
            } else {
                //Deprecated version of determining connection
                if (connectivityManager.activeNetworkInfo?.isConnected == true) {
                    // A network reported as connected is still checked with hasInternet before
                    // online content is chosen.
                    s.a.a.a_4.a("networkTask(): Validate the network connection")
                    //noinspection BlockingMethodInNonBlockingContext
                    NetworkManager.hasInternet()
                } else {
                    s.a.a.a_4.a("networkTask(): No network connection, returning false")
                    // Returning false makes loadContent choose the bundled asset page.
                    false
                }
            }
        }
    }
}
