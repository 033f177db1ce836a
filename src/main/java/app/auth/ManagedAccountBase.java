package app.auth;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.valsaro.actions.ActionsAgentImpl;
import com.valsaro.actions.webview.WebViewClientCallbacks;
import com.valsaro.commonssdk.utils.Response;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.ras.web.ASDKWebViewClient;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Web view client of the server actions page. Page loads go to the page's callbacks; a redirect to
 * the flow's redirect URI (RedirectUriResolver) returns its code, access_token or response value
 * to the callbacks, an error value (or none) and load errors of the page are reported as the page's
 * error. The page's outcome goes to the actions agent, which waits for it.
 */
public final class ManagedAccountBase extends ASDKWebViewClient implements WebResponseErrorListener {
    /** Scripts run once the next page has loaded (e.g. the orientation for the page). */
    public final ArrayList<String> callbacks = new ArrayList<>();
    public final CookieWatcher cookieWatcher;
    public final ASDKWebViewClient.ActivityInterface page;

    public ManagedAccountBase(Activity activity, HashMap oAuthParams, CookieWatcher cookieWatcher, WebViewClientCallbacks page, String datToken) {
        super(activity, oAuthParams, datToken);
        this.cookieWatcher = cookieWatcher;
        this.page = page;
    }

    private static WebResponseErrorListener agent() {
        return (WebResponseErrorListener) ActionsAgentImpl.getInstance();
    }

    @Override
    public void onSuccess(Response response) {
        agent().onSuccess(response);
    }

    @Override
    public void onError(Exception exception) {
        agent().onError(exception);
    }

    @Override
    public void onError(int errorCode, String description, String failingUrl) {
        agent().onError(errorCode, description, failingUrl);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        page.beforePageLoad(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        page.afterPageLoad(url);
        for (String script : callbacks) {
            view.loadUrl(script);
        }
        callbacks.clear();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Only the address is logged: the redirect's query carries the code or token.
        AsdkLog.v("Override URL: %s", url.split("[?#]", 2)[0]);
        String redirect = RedirectUriResolver.getInstance().redirectUri;
        if (redirect != null && !redirect.isEmpty() && url.startsWith(redirect)) {
            String result = WebResults.resultOf(url);
            if (result != null) {
                page.returnAuthorizationCode(result);
            } else {
                page.onReceivedError(-1, WebResults.errorOf(url), url);
            }
            // The redirect URI is never loaded.
            return true;
        }
        if (url.contains("contact-us") || url.contains("privacy-policy")) {
            try {
                page.contactUsBrowser(url);
            } catch (Exception e) {
                AsdkLog.e(e);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        if (request.isForMainFrame()) {
            page.onReceivedError(error.getErrorCode(), String.valueOf(error.getDescription()), request.getUrl().toString());
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        super.onReceivedHttpError(view, request, response);
        if (request.isForMainFrame()) {
            page.onReceivedError(response.getStatusCode(), WebResults.bodyOf(response), request.getUrl().toString());
        }
    }
}
