/*
 * Shows a web page in a WebView, built from the environment's configured base URL plus a fixed
 * display query. The token is read from the launching intent's extras and sent, with the client
 * id, as request headers. The same headers and URL go to RedirectWebViewClient as well as to the
 * first load.
 */
package com.valsaro.profilesdk.profile

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import app.auth.RedirectWebViewClient
import com.valsaro.commonssdk.models.RunTimeVariables
import com.valsaro.environmentsdk.EnvironmentSdkImpl
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import com.valsaro.tmoidentity.R

class ProfileWebViewActivity : AppCompatActivity() {
    /**
     * Resolved once, when the activity is constructed, from whatever environment is set at that
     * moment.
     */
    private val baseUrl = EnvironmentSdkImpl.getEnvironmentConfig(
        RunTimeVariables.getInstance().environment, "PROFILE_WEBVIEW"
    )
    private val displayQuery = "?display=sdk"
    override fun onCreate(savedInstanceState: Bundle?) {

        val token: String? = intent.extras?.getString("token")
        val userToken = token.toString()
        val redirectURI = baseUrl + displayQuery
        AsdkLog.d("Real URL is  $redirectURI")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.profile_webview)
        val webView: WebView = findViewById<WebView>(R.id.webview)!!
        val headers = mapOf(
            "asdkReqId" to RunTimeVariables.getInstance().clientId,
            "user_token" to userToken
        )
        webView.webViewClient = RedirectWebViewClient(webView, headers, redirectURI)
        webView.loadUrl(redirectURI, headers)
        webView.settings.javaScriptEnabled = true
    }
}
