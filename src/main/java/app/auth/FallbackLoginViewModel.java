package app.auth;

import android.content.res.Configuration;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.lifecycle.ViewModel;

import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.remmodule.GenerateRemReport;
import com.valsaro.remmodule.PrimaryAppParams;

import java.util.Map;

/**
 * View model of the fallback login page: sets its web view up, logs each request and names the
 * REM report the page's session actions go to.
 */
public final class FallbackLoginViewModel extends ViewModel {

    /**
     * The page needs JavaScript and DOM storage; file access and saved passwords stay off on an
     * auth page. Outside portrait the page is told its orientation once it has loaded.
     */
    public static void setUpWebView(WebView webView, WebChromeClient chromeClient, FallbackWebViewClient client, int orientation) {
        applySettings(webView);
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(client);
        if (orientation != Configuration.ORIENTATION_PORTRAIT) {
            client.pendingScripts.add("javascript:if (IAMCallbacks) IAMCallbacks.orientationChanged('"
                    + (orientation == Configuration.ORIENTATION_LANDSCAPE ? "LANDSCAPE" : "UNDEFINED") + "')");
        }
    }

    static void applySettings(WebView webView) {
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
    }

    /** Logs a page request: the URL and the names of its headers (their values are credentials). */
    public static void trackRequest(String url, Map<String, String> headers) {
        AsdkLog.v("vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv");
        AsdkLog.v("URL:" + url);
        if (headers != null && !headers.isEmpty()) {
            AsdkLog.v("Additional headers: " + headers.keySet());
        }
        AsdkLog.v("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
    }

    /**
     * The REM flow the page reports to: the current REM flow's name when one is running, else
     * access_token or auth_code as the fallback login was asked for.
     */
    public static String getReportKey() {
        PrimaryAppParams current = GenerateRemReport.getCurrentRemFlowPrimaryAppParams();
        if (current != null && current.getFlow() != null) {
            return current.getFlow();
        }
        return RunTimeVariables.getInstance().isAccessToken() ? "access_token" : "auth_code";
    }
}
