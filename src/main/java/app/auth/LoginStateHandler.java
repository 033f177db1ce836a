/*
 * Reads the WebView cookies for a host after removing expired ones. When an IAM_SESSION_ID cookie
 * is present it marks the shared runtime state as logged in, and it copies each cookie name and
 * value into the cookies map. Entries are added on each initState call and never cleared, so a
 * later call overwrites values with the same name and keeps the others.
 */
package app.auth;

import android.content.Context;
import android.webkit.CookieManager;

import com.valsaro.commonssdk.models.LoginState;
import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Login state handler
 */

public final class LoginStateHandler {
    public final HashMap<String, String> cookies = new HashMap<>();
    public final Context context;
    public final RunTimeVariables runTimeVariables;
    /**
     * matches() needs the whole string to match, so the leading and trailing .* let the name
     * appear anywhere in the cookie header.
     */
    public static final Pattern IAM_SESSION_PATTERN = Pattern.compile(".*IAM_SESSION_ID.*");

    public LoginStateHandler(Context applicationContext) {
        this.context = applicationContext;
        this.runTimeVariables = RunTimeVariables.getInstance();
    }

    public final void initState(String url) {
        AsdkLog.v("LoginStateHandler: initState");
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeExpiredCookie();
            // The scheme is prepended, so url must be passed without one; a value that already has
            // a scheme would get it twice.
            String cookie = cookieManager.getCookie("https://" + url);
            AsdkLog.v("cookie = " + (cookie == null ? "null" : "present"));
            if(cookie != null) {
                if(IAM_SESSION_PATTERN.matcher(cookie).matches()){
                        AsdkLog.v("Got AUTHENTICATION cookie, change to LOGGED_IN");
                        runTimeVariables.setLogin(LoginState.LOGGED_IN);
                    }
                     String[] split = cookie.split(";");
                     for(String entry : split){
                         // strip leading spaces
                         for(entry = entry; entry.startsWith(" "); entry = entry.substring(1)){
                         }
                         // Split on the first '=' only, so a value that contains '=' is kept whole.
                         final String[] split2 = entry.split("=", 2);
                         String val = "";
                         // A cookie with no '=' is stored with an empty value, so an entry flag
                         // maps to an empty string.
                         if(split2.length > 1) {
                             val = split2[1];
                         }
                         cookies.put(split2[0], val);
                     }
            }
        } catch (Exception e) {
            // Any failure is only logged, and the cookies read so far stay in the map.
            AsdkLog.e("LoginStateHandler: initState " + e);
        }
    }
}
