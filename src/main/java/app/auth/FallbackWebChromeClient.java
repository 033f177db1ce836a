/*
 * WebView chrome client for the fallback login screen. It forwards every JavaScript console
 * message to the verbose log and drives the screen's progress bar from page-load progress. The
 * host field is cast back to ActivityHolder to reach its activity. That cast holds because the
 * only constructor accepts an ActivityHolder.
 */
package app.auth;

import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.fallbackloginsdk.view.ActivityHolder;
import com.valsaro.fallbackloginsdk.view.FallbackLoginWebViewActivity;

public final class FallbackWebChromeClient extends WebChromeClient {
    public final FallbackLoginCallback host;

    public FallbackWebChromeClient(ActivityHolder activityHolder) {
        this.host = activityHolder;
    }

    @Override
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Builds "JS CONSOLE: source@line: LEVEL: message", e.g. "JS CONSOLE: app.js@12: ERROR:
        // boom".
        StringBuilder sb = new StringBuilder("JS CONSOLE: ");
        sb.append(consoleMessage.sourceId());
        sb.append("@");
        sb.append(consoleMessage.lineNumber());
        sb.append(": ");
        sb.append(consoleMessage.messageLevel());
        sb.append(": ");
        sb.append(consoleMessage.message());
        AsdkLog.v(sb.toString());
        // Returns the default result so WebView's own console handling still applies.
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public final void onProgressChanged(WebView webView, int newProgress) {
        FallbackLoginWebViewActivity fallbackLoginWebViewActivity = ((ActivityHolder) this.host).activity;
        // Progress 0 shows the bar, and 100 hides it.
        if (newProgress == 0) {
            fallbackLoginWebViewActivity.progressBar.setVisibility(View.VISIBLE);
        } else if (newProgress == 100) {
            fallbackLoginWebViewActivity.progressBar.setVisibility(View.INVISIBLE);
        }
        // The value is set on every call, including 0 and 100, so the bar always shows the latest
        // progress.
        fallbackLoginWebViewActivity.progressBar.setProgress(newProgress);
    }
}
