package com.evdaro.ms.smf.activities

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.evdaro.ms.smf.R
import com.evdaro.ms.smf.databinding.FragmentSprintSmfWebContentBinding
import com.evdaro.ms.smf.internal.util.Carrier
import com.evdaro.ms.smf.internal.util.NetworkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import s.a.a

/**
 * An activity to offer help on VoLTE/WFC. The content is loaded from the
 * remote help pages while the device is connected to the internet. Otherwise,
 * the content is loaded from the backup pages in the app's assets.
 */
class VolteHelpActivity : FragmentActivity() {

    companion object {
        /**
         * Preference key for VoLTE FAQ help.
         */
        private const val VOLTE_FAQ_KEY = "sprint_smf_volte_faq"

        /**
         * Preference key for WFC FAQ help.
         */
        private const val WFC_FAQ_KEY = "sprint_smf_wfc_faq"

        /**
         * Integer code for VoLTE help entry.
         */
        private const val DISPLAY_VOLTE = 0

        /**
         * Integer code for WFC help entry.
         */
        private const val DISPLAY_WFC = 1

        /**
         * Carrier ID used for the Boost variant of the help pages.
         */
        private const val BOOST_CARRIER_NAME = "BOOST"

        /**
         * GID1 value that identifies a Boost SIM when no carrier ID is set.
         */
        private const val BOOST_GID1 = "6230"

        /**
         * Argument key to display VoLTE or WFC.
         */
        private const val DISPLAY_ARG_KEY = "display"

        /**
         * Base URL of the remote help pages.
         */
        private const val CARRIER_HUB_URL = "https://help-pages.example/"

        /**
         * Resets the main view title once the back stack is empty.
         */
        private fun updateTitleForBackStack(activity: VolteHelpActivity) {
            // A content fragment sets its own title in onCreate. Only when the stack empties back
            // to the list is the main title restored.
            if (activity.supportFragmentManager.backStackEntryCount == 0) {
                activity.setTitle(R.string.sprint_smf_volte_help_title)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_sprint_smf_content)

        actionBar?.setDisplayHomeAsUpEnabled(true)
        // The result is always OK, whatever the user views.
        setResult(RESULT_OK)
        title = getString(R.string.sprint_smf_volte_help_title)

        // The list fragment is placed only on a fresh start. After recreation the fragment manager
        // restores the shown fragment and its back stack.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.sprint_smf_main_content, VolteHelpListFragment())
                    .commit()
        }

        // The activity is passed explicitly so the static helper in the companion object can reach
        // it.
        val activity = this
        supportFragmentManager.addOnBackStackChangedListener {
            updateTitleForBackStack(activity)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up arrow behaves exactly like Back, popping a content page before it finishes the
        // activity.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * List fragment for help activity.
     */
    class VolteHelpListFragment: PreferenceFragmentCompat(),
        Preference.OnPreferenceClickListener {
        override fun onCreatePreferences(savedInstanceState: Bundle?,
                                         rootKey: String?) {
            setPreferencesFromResource(R.xml.sprint_smf_volte_help_prefs, rootKey)
            // The click listener is attached only if the key exists in the XML, so a missing entry
            // is ignored silently.
            findPreference<Preference>(VOLTE_FAQ_KEY)?.onPreferenceClickListener = this
            findPreference<Preference>(WFC_FAQ_KEY)?.onPreferenceClickListener = this
        }

        override fun onPreferenceClick(preference: Preference?): Boolean {
            val key = preference?.key
            val fragment = ContentFragment()
            val bundle = Bundle()

            // A key that matches neither entry leaves the bundle empty, so ContentFragment falls
            // back to VoLTE.
            if (key == VOLTE_FAQ_KEY) {
                bundle.putInt(DISPLAY_ARG_KEY, DISPLAY_VOLTE)
            } else if (key == WFC_FAQ_KEY) {
                bundle.putInt(DISPLAY_ARG_KEY, DISPLAY_WFC)
            }
            fragment.arguments = bundle

            // The content fragment is added to the back stack, so Back returns to the list. A
            // detached fragment has no manager, and then the click is still consumed but nothing
            // opens.
            fragmentManager?.let {
                it.beginTransaction()
                    .replace(R.id.sprint_smf_main_content, fragment)
                    .addToBackStack(null)
                    .commit()
            }

            return true
        }
    }

    /**
     * Fragment to load WebView depending on network connectivity. If there
     * is a proper connection then the data is fetched from the URL resource.
     * Otherwise, we fall back to the local assets. A progress bar indicator
     * is shown until the content is loaded.
     */
    class ContentFragment : Fragment(R.layout.fragment_sprint_smf_web_content) {

        /**
         * Holds the view binding reference, should be set to null on destroyed.
         */
        private var binding : FragmentSprintSmfWebContentBinding? = null

        /** Integer representing VoLTE or WFC. */
        private var displayMode = DISPLAY_VOLTE

        /**
         * Carrier ID, used to pick the Boost variant of the help pages.
         */
        private var carrierId = ""

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            arguments?.let {
                // A missing argument defaults to VoLTE. An unknown value keeps the activity title
                // unchanged but makes loadHelpPage skip loading.
                val type = it.getInt(DISPLAY_ARG_KEY, DISPLAY_VOLTE)
                displayMode = type
                when (type) {
                    DISPLAY_VOLTE -> activity?.title = getString(
                            R.string.sprint_smf_volte_faq_title)
                    DISPLAY_WFC -> activity?.title = getString(
                            R.string.sprint_smf_wfc_faq_title)
                }
            }
        }

        override fun onDestroyView() {
            super.onDestroyView()
            // The binding outlives the view otherwise. Clearing it here makes late callbacks
            // no-ops through the null checks.
            binding = null
        }

        @SuppressLint("SetJavaScriptEnabled")
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            val webViewBinding = FragmentSprintSmfWebContentBinding.bind(view)
            binding = webViewBinding

            webViewBinding.sprintSmfContentWebview.apply {
                settings.apply {
                    javaScriptEnabled = true
                    javaScriptCanOpenWindowsAutomatically = true
                    domStorageEnabled = true
                    // Disabling file access limits what loaded pages can reach on disk. The
                    // android_asset URLs still load.
                    allowFileAccess = false
                    allowUniversalAccessFromFileURLs = false
                }

                webViewClient = object : WebViewClient() {
                    // The WebView is revealed only once the page finishes, so a partly rendered
                    // page is not shown.
                    override fun onPageFinished(web: WebView?, url: String?) {
                        web?.visibility = View.VISIBLE
                        super.onPageFinished(web, url)
                        webViewBinding.helpProgressBar.visibility = View.GONE
                    }

                    // This hides the spinner as soon as the first content is drawn, which can
                    // happen before onPageFinished.
                    override fun onPageCommitVisible(web: WebView?, url: String?) {
                        super.onPageCommitVisible(web, url)
                        webViewBinding.helpProgressBar.visibility = View.GONE
                    }

                    override fun onReceivedError(view: WebView?,
                                                 request: WebResourceRequest?,
                                                 error: WebResourceError?) {
                        // The superclass handler is called only with a non-null view. Errors do
                        // not hide the spinner or switch to the assets.
                        view?.let {
                            super.onReceivedError(it, request, error)
                        }
                    }
                }
            }

            // The spinner is shown until onPageCommitVisible or onPageFinished hides it.
            binding?.helpProgressBar?.visibility = View.VISIBLE
            // The page is loaded on the main thread, because WebView calls must run there. Running
            // in lifecycleScope cancels the work when the fragment is destroyed.
            lifecycleScope.launch(Dispatchers.Main) {
                val networkResult = async { checkNetworkConnection() }
                loadHelpPage(networkResult.await())
            }
        }

        /**
         * Loads WFC/VoLTE data using URL depending on availability. If we
         * have connectivity, pull from remote, otherwise from the bundled
         * assets. The page is chosen based on display type.
         */
        private fun loadHelpPage(result: Boolean) {
            val url = when (displayMode) {
                DISPLAY_VOLTE -> {
                    if (result) {
                        if (carrierId == BOOST_CARRIER_NAME) {
                            "${CARRIER_HUB_URL}volte_faq_boost.html"
                        } else {
                            "${CARRIER_HUB_URL}volte_faq.html"
                        }
                    } else {
                        if (carrierId == BOOST_CARRIER_NAME) {
                            "file:///android_asset/volte_faq_boost.html"
                        } else {
                            "file:///android_asset/volte_faq.html"
                        }
                    }
                }
                DISPLAY_WFC -> {
                    if (result) {
                        if (carrierId == BOOST_CARRIER_NAME) {
                            "${CARRIER_HUB_URL}wfc_faq_boost.html"
                        } else {
                            "${CARRIER_HUB_URL}wfc_faq.html"
                        }
                    } else {
                        if (carrierId == BOOST_CARRIER_NAME) {
                            "file:///android_asset/wfc_faq_boost.html"
                        } else {
                            "file:///android_asset/wfc_faq.html"
                        }
                    }
                }
                else -> return
            }

            // The binding is null if the view was destroyed while the check ran, and then nothing
            // is loaded.
            binding?.sprintSmfContentWebview?.loadUrl(url)
        }

        /**
         * Coroutine job on network connectivity. First gets the [Carrier] configuration
         * and sets the internal [carrierId]. Returns whether the active network has
         * internet access according to [NetworkManager]; otherwise, it falls back
         * to false.
         */
        private suspend fun checkNetworkConnection(): Boolean {
            return withContext(Dispatchers.IO) {
                // The carrier lookup and the network probe may block, so this whole block runs on
                // the IO dispatcher. Lines 231-233 wait for it before any page is chosen.
                context?.let { activityContext ->
                    val carrierConfig = Carrier.get(activityContext)
                    // This is assigned before returning, so loadHelpPage sees the resolved carrier
                    // when it picks the Boost or standard page.
                    carrierId = carrierConfig.carrierId
                    // The carrier ID takes priority. The GID1 check is used only when no ID was
                    // reported, so a SIM with a non-empty non-Boost ID and a matching GID1 still
                    // gets the standard pages.
                    if (carrierId.isEmpty() && carrierConfig.gid1 == BOOST_GID1) {
                        carrierId = BOOST_CARRIER_NAME
                    }

                    a.a.a("networkTask(): CarrierId:%s", carrierId)

                    // If the fragment is detached here, the connectivity manager is null and the
                    // result is offline.
                    val connectivityManager =
                        activity?.getSystemService(Context.CONNECTIVITY_SERVICE)
                            as ConnectivityManager? ?: return@withContext false

                    // From Q onward the capability-based check is used. Older releases rely on the
                    // deprecated NetworkInfo, which is the only option there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val activeNetwork = connectivityManager.activeNetwork
                                ?: return@withContext false
                        val networkCapabilities: NetworkCapabilities =
                            connectivityManager.getNetworkCapabilities(activeNetwork)
                                ?: return@withContext false

                        // Only Wi-Fi, cellular and Ethernet transports go on to the internet
                        // probe. Any other transport, such as Bluetooth or VPN-only, is treated as
                        // offline without probing.
                        return@withContext when {
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                                NetworkManager.hasInternet()
                            }
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)-> {
                                NetworkManager.hasInternet()
                            }
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {
                                NetworkManager.hasInternet()
                            }
                            else -> false
                        }
                    } else {
                        @Suppress("DEPRECATION") val activeNetwork =
                                connectivityManager.activeNetworkInfo
                        // A null network or one that is not connected skips the probe and falls
                        // through to false.
                        if (activeNetwork != null) {
                            if (activeNetwork.isConnected) {
                                a.a.a("networkTask(): Validate the network connection")
                                return@withContext NetworkManager.hasInternet()
                            }
                        }
                        a.a.a("networkTask(): No network connection, returning false")
                    }
                }
                // This is reached when the context is null, when a pre-Q device has no connected
                // network, or when the pre-Q branch falls through. In each case the bundled assets
                // are shown.
                return@withContext false
            }
        }
    }
}
