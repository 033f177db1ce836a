package app.auth;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebView;

import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import java.util.HashMap;

/**
 * Web view client of the forgot-password page. It logs the cookies of each page, runs the
 * scripts queued for the loaded page, and watches for the redirect to the flow's redirect URI
 * (RedirectUriResolver): its code, access_token or response value goes to the page's view model,
 * an error value to the server error handler. Load errors of the page itself go to the server
 * error handler too.
 */
public final class IamWebViewClient extends RedirectWatchingWebViewClient {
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
    protected void pageLoaded(WebView view, String url) {
        AsdkLog.v("CookieWatcher: afterLoad");
        cookieWatcher.logCookies(view.getUrl());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Only the address is logged: the redirect's query carries the code or token.
        AsdkLog.v("Override URL: %s", url.split("[?#]", 2)[0]);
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
    protected void pageError(int code, String message, String url) {
        errorHandler.onServerError(code, message, url);
    }
}
