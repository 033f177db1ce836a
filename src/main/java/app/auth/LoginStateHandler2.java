/*
 * Reads the WebView cookies for a host, marks the user as logged in when a session cookie is
 * present, and parses the cookie header into a name-to-value map.
 */
package app.auth;

import android.content.Context;
import android.webkit.CookieManager;

import com.valsaro.commonssdk.models.LoginState;
import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import java.util.HashMap;
import java.util.regex.Pattern;

public final class LoginStateHandler2 {
    /**
     * matches() needs the whole string to match, so the leading and trailing .* let the session
     * name appear anywhere in the header, in a name or in a value.
     */
    public static final Pattern SESSION_COOKIE_PATTERN = Pattern.compile(".*IAM_SESSION_ID.*");
    public final Context context;
    /**
     * Filled only by initState; it is never cleared, so later calls add entries or overwrite them
     * by name.
     */
    public final HashMap cookies = new HashMap<>();
    public final RunTimeVariables runTimeVariables;

    public LoginStateHandler2(Context context) {
        this.context = context;
        this.runTimeVariables = RunTimeVariables.getInstance();
    }

    /**
     * Expired cookies are removed first, so they affect neither the login state nor the map; any
     * exception is caught and logged, which can leave the map partly filled.
     */
    public final void initState(String host) {
        AsdkLog.v("LoginStateHandler: initState");
        try {
            CookieManager instance = CookieManager.getInstance();
            instance.removeExpiredCookie();
            // The host is always combined with an https scheme; passing a value that already has a
            // scheme gives a malformed URL.
            String url = "https://" + host;
            String cookie = instance.getCookie(url);
            AsdkLog.v("cookie = ".concat(cookie == null ? "null" : "present"));
            if (cookie != null) {
                if (SESSION_COOKIE_PATTERN.matcher(cookie).matches()) {
                    AsdkLog.v("Got AUTHENTICATION cookie, change to LOGGED_IN");
                    // Only the LOGGED_IN state is set here; without the session cookie the
                    // existing login state is left as it is.
                    this.runTimeVariables.setLogin(LoginState.LOGGED_IN);
                }
                // Example: "A=1; IAM_SESSION_ID=x" splits into "A=1" and " IAM_SESSION_ID=x", then
                // the leading space is stripped, giving {A=1, IAM_SESSION_ID=x}.
                for (String entry : cookie.split(";")) {
                    while (entry.startsWith(" ")) {
                        entry = entry.substring(1);
                    }
                    // Splits on the first '=' only, so "a=b=c" keeps "b=c", and a bare name is stored
                    // with an empty value.
                    String[] split = entry.split("=", 2);
                    this.cookies.put(split[0], split.length > 1 ? split[1] : "");
                }
            }
        } catch (Exception e) {
            AsdkLog.e("LoginStateHandler: initState " + e);
        }
    }
}
