/*
 * WebView client for the sign-up flow. On every navigation it checks cookies and tests the URL
 * against a redirect prefix, fetched once from UrlPrefixProvider. A redirect URL is resolved into
 * a code, access token, response or error, and the result goes to SignUpResponseHandler. Other
 * URLs are opened in an external app, loaded plainly, or loaded with signed headers when they
 * share the current page's origin. onPageFinished injects page scripts through AgentWebHelper and
 * sets progress to 100, while a redirect sets it to 50.
 */
package app.auth;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.commonssdk.utils.AppLocale;
import com.valsaro.commonssdk.utils.DeviceUtils;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.popsigning.PopImpl;
import com.valsaro.ras.web.ASDKWebViewClient;
import com.valsaro.signupsdk.view.SignUpResponseHandler;
import com.valsaro.signupsdk.view.SignUpWebViewActivity;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SignUpWebViewClient extends ASDKWebViewClient {
    public static final Pattern ERROR_PATTERN = Pattern.compile(".*[\\?&]error=([^&]+).*");
    public final Context appContext;
    /**
     * Set once any overridden URL contains "accountchooser" and never reset; after that,
     * contact-us links open outside the WebView.
     */
    public boolean accountChooserShown = false;
    public final String authorization;
    public final ArrayList collectedItems = new ArrayList<>();
    public final CookieWatcher cookieWatcher;
    public final LoginEventListener listener;
    /**
     * Empty until the first page start or override fills it; if the provider returns an empty
     * string, every URL passes the startsWith test below.
     */
    public String redirectPrefix = "";
    public final String sessionCookieName = "IAM_SESSION_ID";

    /**
     * The listener must be a SignUpResponseHandler, since each callback casts it to that type.
     */
    public SignUpWebViewClient(CookieWatcher cookieWatcher, SignUpResponseHandler responseHandler, Context context, Map oauthParams, String datToken) {
        super(context, oauthParams, datToken);
        this.cookieWatcher = cookieWatcher;
        this.listener = responseHandler;
        this.appContext = context;
        this.authorization = datToken;
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        AsdkLog.d("onPageFinished");
        AsdkLog.v("URL: " + url);
        // A null URL skips all injection and goes straight to the superclass.
        if (url != null) {
            super.onPageFinished(webView, url);
            // The activity's watcher is checked with the web view's current URL, while the
            // session-cookie test below reads the watcher given to the constructor.
            SignUpWebViewActivity activity = ((SignUpResponseHandler) this.listener).activity;
            CookieWatcher activityCookieWatcher = activity.cookieWatcher;
            WebView activityWebView = activity.webView;
            AsdkLog.v("CookieWatcher: afterLoad");
            AsdkLog.v("<<<<<<<<<<<< RESPONSE");
            activityCookieWatcher.checkCookies(activityWebView.getUrl());
            AsdkLog.v("<<<<<<<<<<<<");
            if (this.cookieWatcher.cookies.get(this.sessionCookieName) != null) {
                AgentWebHelper.injectScript(webView, "SignUpAgent.userLoggedIn('UNKNOWN');", new String[]{"SignUpAgent"});
            }
            // On a page with no h1 element the indexed lookup is undefined, so reading innerHTML
            // throws inside the page and pageWasLoaded is not called.
            AgentWebHelper.injectScript(webView, "SignUpAgent.pageWasLoaded(document.title, document.URL, document.getElementsByTagName('h1')[0].innerHTML);", new String[]{"SignUpAgent"});
            // On token pages, hooks the sign-in form's submit button to report the msisdn field's
            // value to SignUpAgent.
            if (url.contains("API_WEBVIEW_TOKEN")) {
                AgentWebHelper.injectScript(webView, "$(document).ready(function(){if (typeof($)!='undefined'){$('form[name=\"signinform\"] input[type=\"submit\"]').click(function() {if (typeof(SignUpAgent)!='undefined') SignUpAgent.userIdentifierSubmitted($('#msisdn').val());});}});", new String[]{"$"});
            }
            ((SignUpResponseHandler) this.listener).activity.showProgress(100);
            // Returning here keeps the superclass from being called a second time below.
            return;
        }
        super.onPageFinished(webView, url);
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        super.onPageStarted(webView, url, bitmap);
        if (this.redirectPrefix.isEmpty()) {
            UrlPrefixProvider provider;
            // The provider singleton is created under the class lock, so threads share one
            // instance.
            synchronized (UrlPrefixProvider.class) {
                if (UrlPrefixProvider.instance == null) {
                    UrlPrefixProvider.instance = new UrlPrefixProvider();
                }
                provider = UrlPrefixProvider.instance;
            }
            this.redirectPrefix = provider.getRedirectPrefix(url);
        }
    }

    @Override
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        super.onReceivedError(webView, webResourceRequest, webResourceError);
    }

    @Override
    public final void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        super.onReceivedSslError(webView, sslErrorHandler, sslError);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
        String authResult;
        // stripQuery drops the query and fragment, so no code or token reaches the log.
        AsdkLog.v("Override URL: %s", stripQuery(url));
        if (this.redirectPrefix.isEmpty()) {
            UrlPrefixProvider provider;
            synchronized (UrlPrefixProvider.class) {
                if (UrlPrefixProvider.instance == null) {
                    UrlPrefixProvider.instance = new UrlPrefixProvider();
                }
                provider = UrlPrefixProvider.instance;
            }
            this.redirectPrefix = provider.getRedirectPrefix(url);
        }
        CookieWatcher activityCookieWatcher = ((SignUpResponseHandler) this.listener).activity.cookieWatcher;
        AsdkLog.v("CookieWatcher: beforeLoad(\"" + stripQuery(url) + "\")");
        AsdkLog.v(">>>>>>>>>>>> REQUEST");
        // Cookies are checked before the navigation is handled.
        activityCookieWatcher.checkCookies(url);
        AsdkLog.v(">>>>>>>>>>>>");
        if (url.contains("accountchooser")) {
            this.accountChooserShown = true;
        }
        // A redirect URL is always consumed (true) and never loaded in the WebView.
        if (url.startsWith(this.redirectPrefix)) {
            ((SignUpResponseHandler) this.listener).activity.showProgress(50);
            try {
                // Order of preference: code, then access_token, then response. Example:
                // "?code=abc&access_token=t" gives "abc" and sets the access-token flag false;
                // response leaves the flag as it was.
                Map splitQuery = splitQuery(new URL(url));
                if (splitQuery.containsKey("code")) {
                    RunTimeVariables.getInstance().setAccessToken(false);
                    authResult = (String) splitQuery.get("code");
                } else if (splitQuery.containsKey("access_token")) {
                    RunTimeVariables.getInstance().setAccessToken(true);
                    authResult = (String) splitQuery.get("access_token");
                } else if (splitQuery.containsKey("response")) {
                    authResult = (String) splitQuery.get("response");
                } else {
                    authResult = null;
                }
            } catch (UnsupportedEncodingException e) {
                AsdkLog.e(e);
                authResult = null;
            } catch (MalformedURLException e2) {
                AsdkLog.e(e2);
                authResult = null;
            }
            if (authResult != null) {
                AsdkLog.i("got authorization code");
                AsdkLog.v("code value received");
                ((SignUpResponseHandler) this.listener).onSignUpSuccess(authResult);
            } else {
                AsdkLog.d("code url doesn't match, check for server error");
                // No error parameter still ends in onSignUpError, with an empty description.
                Matcher matcher = ERROR_PATTERN.matcher(url);
                if (matcher.matches()) {
                    String group = matcher.group(1);
                    try {
                        group = URLDecoder.decode(group, "UTF-8");
                        AsdkLog.e("Got error from server: %s", group);
                    } catch (UnsupportedEncodingException e3) {
                        // If decoding fails, the raw value is passed on with a prefix.
                        group = Strings2.concat("unable to decode: ", group);
                    }
                    ((SignUpResponseHandler) this.listener).onSignUpError(group, url);
                } else {
                    ((SignUpResponseHandler) this.listener).onSignUpError("", url);
                }
            }
            return true;
        }
        // The URL goes to an external app when it contains "privacy-policy", or contains
        // "contact-us" after the account chooser was shown; every other URL stays in the WebView.
        if (!url.contains("contact-us") || !this.accountChooserShown) {
            if (!url.contains("privacy-policy")) {
                // A different origin, or an unknown current URL, is loaded without the custom
                // headers.
                if (!isSameOrigin(webView.getUrl(), url)) {
                    webView.loadUrl(url);
                    return true;
                }
                // Any failure while building the headers leaves the map null, and the URL is still
                // loaded with that null map.
                Map hashMap = null;
                try {
                    Context context = this.appContext;
                    HashMap hashMap2 = new HashMap();
                    AsdkLog.v("result DEVICE_AGENT: " + ("IAM_Device_Agent/2.0 Android/" + Build.VERSION.RELEASE));
                    hashMap2.put("asdkReqId", RunTimeVariables.getInstance().getClientId());
                    hashMap2.put("Device-Agent", "IAM_Device_Agent/2.0 Android/" + Build.VERSION.RELEASE);
                    hashMap2.put("accept-language", AppLocale.getValue(RunTimeVariables.getInstance().getLanguage()));
                    hashMap2.put("authorization", this.authorization);
                    // Signing gets the map as it is at this point, so x-device-id, added next, is
                    // not in it.
                    hashMap2.put("x-authorization", new PopImpl(RunTimeVariables.getInstance().getPopTokenTTL()).signGetWithPop(url, hashMap2));
                    hashMap2.put("x-device-id", DeviceUtils.getDeviceIdEncrypted(context));
                    hashMap = hashMap2;
                } catch (Exception e4) {
                    AsdkLog.e(e4);
                }
                webView.loadUrl(url, hashMap);
                return true;
            }
        }
        SignUpResponseHandler handler = (SignUpResponseHandler) this.listener;
        try {
            // Failure to start the activity, for example when no app handles the URL, is only
            // logged; true is still returned, so the WebView does not load it.
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            handler.activity.startActivity(intent);
        } catch (Exception e5) {
            AsdkLog.e("ActivityNotFoundException" + e5.getMessage());
        }
        return true;
    }

    private static String stripQuery(String url) {
        int end = url.length();
        int q = url.indexOf('?');
        if (q >= 0) {
            end = q;
        }
        int h = url.indexOf('#');
        if (h >= 0 && h < end) {
            end = h;
        }
        return url.substring(0, end);
    }

    private static boolean isSameOrigin(String currentUrl, String targetUrl) {
        if (currentUrl == null || targetUrl == null) {
            return false;
        }
        Uri current = Uri.parse(currentUrl);
        Uri target = Uri.parse(targetUrl);
        return current.getScheme() != null && current.getHost() != null
                && current.getScheme().equalsIgnoreCase(target.getScheme())
                && current.getHost().equalsIgnoreCase(target.getHost())
                && current.getPort() == target.getPort();
    }
}
