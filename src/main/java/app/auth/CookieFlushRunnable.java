/*
 * Flushes WebView cookies to persistent storage; any exception is logged by its message only and
 * swallowed, so run never throws.
 */
package app.auth;

import android.webkit.CookieManager;

import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

public final class CookieFlushRunnable implements Runnable {

    public CookieFlushRunnable() {
    }

    @Override
    public void run() {
        try {
            CookieManager.getInstance().flush();
        } catch (Exception exc) {
            AsdkLog.v(exc.getMessage());
        }
    }
}
