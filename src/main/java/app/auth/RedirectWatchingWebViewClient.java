package app.auth;

import android.app.Activity;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.valsaro.ras.web.ASDKWebViewClient;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What the web flows' page clients share (FallbackWebViewClient, IamWebViewClient): the scripts queued for
 * the next page run once it has loaded, a request's URL goes through the string form of
 * shouldOverrideUrlLoading (where each flow watches for its redirect), and load and HTTP errors of the page
 * itself (not of its sub-resources) go to pageError.
 */
public abstract class RedirectWatchingWebViewClient extends ASDKWebViewClient {
    /** Scripts run once the next page has loaded (e.g. the orientation for the page). */
    public final ArrayList<String> pendingScripts = new ArrayList<>();

    protected RedirectWatchingWebViewClient(Activity activity, HashMap oauthParameters, String datToken) {
        super(activity, oauthParameters, datToken);
    }

    /** The page has loaded; its queued scripts run after this. */
    protected abstract void pageLoaded(WebView view, String url);

    /** A load (code from WebViewClient) or HTTP (status code) error of the page itself. */
    protected abstract void pageError(int code, String message, String url);

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        pageLoaded(view, url);
        for (String script : pendingScripts) {
            view.loadUrl(script);
        }
        pendingScripts.clear();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        if (request.isForMainFrame()) {
            pageError(error.getErrorCode(), String.valueOf(error.getDescription()), request.getUrl().toString());
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        super.onReceivedHttpError(view, request, response);
        if (request.isForMainFrame()) {
            pageError(response.getStatusCode(), WebResults.bodyOf(response), request.getUrl().toString());
        }
    }
}
