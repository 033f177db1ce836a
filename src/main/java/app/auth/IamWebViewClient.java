package app.auth;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.ras.web.ASDKWebViewClient;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Web view client of the forgot-password page. It logs the cookies of each page, runs the
 * scripts queued for the loaded page, and watches for the redirect to the flow's redirect URI
 * (RedirectUriResolver): its code, access_token or response value goes to the page's view model,
 * an error value to the server error handler. Load errors of the page itself go to the server
 * error handler too.
 */
public final class IamWebViewClient extends ASDKWebViewClient {
    /** Scripts run once the next page has loaded (e.g. the orientation for the page). */
    public final ArrayList<String> pendingScripts = new ArrayList<>();
    public final AgentWebHelper agentWebHelper;
    public final CookieWatcher cookieWatcher;
    public final ServerErrorHandler errorHandler;
    /** The page's view model, set when the model is made for this client. */
    public WebViewModel model;

    public IamWebViewClient(Activity activity, CookieWatcher cookieWatcher, ServerErrorHandler errorHandler, HashMap oAuthParams, String datToken) {
        super(activity, oAuthParams, datToken);
        this.agentWebHelper = AgentWebHelper.getInstance(activity.getApplicationContext());
        this.cookieWatcher = cookieWatcher;
        this.errorHandler = errorHandler;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        AsdkLog.v("CookieWatcher: beforeLoad(\"" + url + "\")");
        cookieWatcher.beforeLoad(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        AsdkLog.v("CookieWatcher: afterLoad");
        cookieWatcher.logCookies(view.getUrl());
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
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        AsdkLog.v("Override URL: %s", url);
        String redirect = RedirectUriResolver.getInstance().redirectUri;
        if (redirect != null && !redirect.isEmpty() && url.startsWith(redirect)) {
            String result = WebResults.resultOf(url);
            if (result != null && model != null) {
                AsdkLog.i("got forgot password result");
                model.handleResult(result);
            } else {
                errorHandler.onServerError(-1, WebResults.errorOf(url), url);
            }
            // The redirect URI is never loaded.
            return true;
        }
        return false;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        if (request.isForMainFrame()) {
            errorHandler.onServerError(error.getErrorCode(), String.valueOf(error.getDescription()), request.getUrl().toString());
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        super.onReceivedHttpError(view, request, response);
        if (request.isForMainFrame()) {
            errorHandler.onServerError(response.getStatusCode(), WebResults.bodyOf(response), request.getUrl().toString());
        }
    }
}
