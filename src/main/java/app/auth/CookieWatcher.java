package app.auth;

import android.webkit.CookieManager;

import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import java.util.HashMap;

/**
 * Watches the cookies the web view holds for the URLs of an SDK web flow: before a load and
 * after each page it reads them from the CookieManager into {@link #cookies} (name to value) and
 * logs them. The owner (the flow's activity bridge) is only kept for the flow's lifetime.
 */
public final class CookieWatcher {
    /** Cookie name to value, as last read. */
    public final HashMap<String, String> cookies = new HashMap<>();
    /** The flow's web host (WEBVIEW_HOST), or null when the flow did not name one. */
    public final String host;
    public final Object owner;

    public CookieWatcher(String host, EmptyListener listener) {
        this.host = host;
        this.owner = listener;
    }

    public CookieWatcher(String host, BaseStatisticsDataSource listener) {
        this(host, (Object) listener);
    }

    public CookieWatcher(LoginFlowListener listener) {
        this(null, listener);
    }

    public CookieWatcher(SessionListener listener) {
        this(null, listener);
    }

    private CookieWatcher(String host, Object owner) {
        this.host = host;
        this.owner = owner;
    }

    /** Called before a URL is loaded: reads and logs the cookies that go with it. */
    public final void beforeLoad(String url) {
        checkCookies(url);
    }

    public final void logCookies(String url) {
        checkCookies(url);
    }

    /**
     * Reads the cookies of url ("a=1; b=2") into {@link #cookies}; a null url or a URL without
     * cookies leaves the map as it was.
     */
    public final void checkCookies(String url) {
        if (url == null) {
            return;
        }
        String header;
        try {
            header = CookieManager.getInstance().getCookie(url);
        } catch (Exception e) {
            AsdkLog.e(e);
            return;
        }
        if (header == null || header.isEmpty()) {
            AsdkLog.v("no cookies for " + url.split("[?#]", 2)[0]);
            return;
        }
        for (String part : header.split(";")) {
            String pair = part.trim();
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String name = pair.substring(0, eq);
                cookies.put(name, pair.substring(eq + 1));
                // Values may be session secrets, so only names are logged.
                AsdkLog.v("cookie: " + name);
            }
        }
    }
}
