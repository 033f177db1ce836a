/*
 * Keeps every navigation inside the given WebView and decides, per request, which URL to load and
 * whether to send the extra headers. A redirectUri value in the requested URL replaces that URL.
 * Headers go only to http or https URLs whose host matches OPEN_URL. A null request, or a target
 * containing "signin", falls back to OPEN_URL with headers.
 */
package app.auth

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.valsaro.exceptionhandlersdk.utils.AsdkLog

class RedirectWebViewClient(
        private val webView: WebView,
        private val headers: Map<String, String>,
        private val OPEN_URL: String
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest?
    ): Boolean {

        var targetUrl: String? = null
        if (request != null) {
            targetUrl = request.url.toString()
            var origin = request.url.toString()
            val array = origin.split("redirectUri=").toTypedArray()
            if (array.size > 1) {
                origin = (if (request.url.isHierarchical) request.url.getQueryParameter("redirectUri") else null) ?: array[1]
            }
            targetUrl = origin
            AsdkLog.d("Request is " + request.url)


        }
        if (targetUrl != null && !targetUrl.contains("signin")) {
            if (hasOpenUrlHost(targetUrl)) {
                webView.loadUrl(targetUrl, headers)
            } else {
                webView.loadUrl(targetUrl)
            }
        } else {
            webView.loadUrl(OPEN_URL, headers)
        }
        return true
    }

    private fun hasOpenUrlHost(url: String): Boolean {
        val scheme = Uri.parse(url).scheme ?: return false
        if (!scheme.equals("https", ignoreCase = true) && !scheme.equals("http", ignoreCase = true)) {
            return false
        }
        val host = Uri.parse(url).host ?: return false
        val openHost = Uri.parse(OPEN_URL).host ?: return false
        return host.equals(openHost, ignoreCase = true)
    }
}
