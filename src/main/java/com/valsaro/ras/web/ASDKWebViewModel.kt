/*
 * Builds the query part of the web login URL and picks the flow name used for reporting. It reads
 * shared state from RunTimeVariables each time. addRequestQueryParams adds the OAuth parameters
 * and a login hint to a caller's Uri.Builder, and getRemFlowName lets a flow supplied by reporting
 * override the one chosen locally.
 */
package com.valsaro.ras.web

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import com.valsaro.commonssdk.models.RunTimeVariables
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler
import com.valsaro.remmodule.GenerateRemReport
import com.valsaro.remmodule.PrimaryAppParams

internal open class ASDKWebViewModel(
    application: Application,
    val webviewClient: ASDKWebViewClient
) : AndroidViewModel(application) {

    /**
     * This function sets the url request params.
     *
     * @param urlBuilder a builder class for creating well-formed URIs.
     * @param oauthParams oauth parameters
     * @param resetUser  flag whether the oauth params are added to the query.
     */
    @Throws(ASDKException::class)
    open fun addRequestQueryParams(
        urlBuilder: Uri.Builder?,
        oauthParams: HashMap<String?, String?>?,
        resetUser: Boolean
    ) {
        if (urlBuilder == null) {
            throw ExceptionHandler.getInstance().getSystemException(
                ExceptionCode.NULL_VALUE,
                "Url builder is missing"
            )
        }
        if (oauthParams == null) {
            throw ExceptionHandler.getInstance().getSystemException(
                ExceptionCode.NULL_VALUE,
                "oauth params are missing"
            )
        }
        if (resetUser) {
            for (entry in oauthParams.entries) {
                val key = entry.key
                val value = entry.value
                // Only entries whose value is exactly the empty string are skipped. Null values
                // are not filtered out here.
                if (value != "") {
                    urlBuilder.appendQueryParameter(key, value)
                }
            }
        }
        // The login hint is added whenever the runtime user id is non-empty, whether or not
        // resetUser is set.
        runtimeVariables.userId?.let {
            if (it.isNotEmpty()) {
                urlBuilder.appendQueryParameter("login_hint", it)
            }
        }
    }

    /**
     * Fetched again on every access instead of being cached in the view model.
     */
    private val runtimeVariables: RunTimeVariables
        get() = RunTimeVariables.getInstance()

    open fun getRemFlowName(oauthParams: Map<String, String>?): String {
        // The auth-code mode takes priority. link_line is chosen only when linelinkoption is
        // present and not "skip", so {linelinkoption=skip} gives access_token.
        val remFlowName: String = if (runtimeVariables.isAuthCode) {
            "auth_code"
        } else if (oauthParams != null && oauthParams.containsKey("linelinkoption") && oauthParams["linelinkoption"] != "skip") {
            "link_line"
        } else "access_token"
        val primaryAppParams: PrimaryAppParams? = GenerateRemReport.getCurrentRemFlowPrimaryAppParams()
        val updatedRemFlowName = primaryAppParams?.flow
        // A flow name from the current reporting flow's primary app params overrides the local
        // choice whenever both the params and their flow are non-null.
        return if (primaryAppParams != null && updatedRemFlowName != null) {
            updatedRemFlowName
        } else remFlowName
    }

    companion object
}
