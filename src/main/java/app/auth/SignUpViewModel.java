package app.auth;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.lifecycle.ViewModel;

import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.remmodule.GenerateRemReport;
import com.valsaro.remmodule.PrimaryAppParams;

import java.util.Map;

/**
 * View model of the sign-up page: sets its web view up, logs each request and names the REM
 * report the page's session actions go to.
 */
public final class SignUpViewModel extends ViewModel {

    /** The same web view settings as the fallback login page. */
    public final void configureWebView(WebView webView, WebChromeClient chromeClient, SignUpWebViewClient client, int orientation) {
        FallbackLoginViewModel.applySettings(webView);
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(client);
        AsdkLog.d("Sign-up web view set up, orientation " + orientation);
    }

    public static void loadUrlWithHeaders(String url, Map<String, String> headers) {
        FallbackLoginViewModel.trackRequest(url, headers);
    }

    /**
     * The REM flow the sign-up page reports to: the current REM flow's name when one is running,
     * else access_token or auth_code as sign-up was asked for.
     */
    public final String getRemPrefs() {
        PrimaryAppParams current = GenerateRemReport.getCurrentRemFlowPrimaryAppParams();
        if (current != null && current.getFlow() != null) {
            return current.getFlow();
        }
        return RunTimeVariables.getInstance().isAccessToken() ? "access_token" : "auth_code";
    }
}
