package app.auth;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebView;

import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.commonssdk.utils.Response;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.fallbackloginsdk.listener.FallbackResponseListener;
import com.valsaro.fallbackloginsdk.view.FallbackLoginWebViewCallback;
import com.valsaro.ras.utils.RasPrefs;
import com.valsaro.ras.utils.Utility;
import com.valsaro.ras.web.ASDKWebViewClient;

import java.util.HashMap;
import java.util.List;

/**
 * Web view client of the fallback login page. Page loads and cookies go to the page's callback;
 * a redirect to the flow's redirect URI (UrlLoadTracker) ends the flow: its code, access_token or
 * response value is returned to the callback, an error value (or none) is reported as the page's
 * error. Load errors of the page itself are reported the same way. The page's callback parses the
 * error as a JSON object, so a plain-text error is wrapped in one.
 */
public final class FallbackWebViewClient extends RedirectWatchingWebViewClient {
    public final CookieWatcher cookieWatcher;
    public final ASDKWebViewClient.ActivityInterface callback;

    public FallbackWebViewClient(CookieWatcher cookieWatcher, HashMap oauthParameters, FallbackLoginWebViewCallback callback, Activity activity, String datToken) {
        super(activity, oauthParameters, datToken);
        this.cookieWatcher = cookieWatcher;
        this.callback = callback;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        callback.beforePageLoad(url);
    }

    @Override
    protected void pageLoaded(WebView view, String url) {
        callback.afterPageLoad(url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Only the address is logged: the redirect's query carries the code or token.
        AsdkLog.v("Override URL: %s", url.split("[?#]", 2)[0]);
        String prefix = UrlLoadTracker.getInstance().state;
        if (prefix != null && url.startsWith(prefix)) {
            String result = WebResults.resultOf(url);
            if (result != null) {
                AsdkLog.i("got authorization code");
                callback.returnAuthorizationCode(result);
            } else {
                callback.onReceivedError(-1, WebResults.asJson(-1, WebResults.errorOf(url)), url);
            }
            // The redirect URI is never loaded.
            return true;
        }
        if (url.contains("contact-us") || url.contains("privacy-policy")) {
            try {
                callback.contactUsBrowser(url);
            } catch (Exception e) {
                AsdkLog.e(e);
            }
            return true;
        }
        return false;
    }

    @Override
    protected void pageError(int code, String message, String url) {
        callback.onReceivedError(code, WebResults.asJson(code, message), url);
    }

    /**
     * A 303 answer of the fallback page: the response is parsed as an access token of the user
     * (a Sprint user) and handed to the fallback login listener.
     */
    public final void handleSprintUsers(String response, String userId, List<SessionAction> sessionActions, FallbackResponseListener listener) {
        try {
            listener.onSuccess(new Response(Utility.parseRasAccessTokenResponse(userId, response, sessionActions, RasPrefs.getInstance(), getDatToken())));
        } catch (Exception e) {
            AsdkLog.e(e);
            listener.onError(e);
        }
    }
}
