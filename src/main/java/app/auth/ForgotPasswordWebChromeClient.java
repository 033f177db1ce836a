/*
 * WebChromeClient for the forgot-password web view. It logs each JavaScript console message
 * verbosely and passes page load progress to the activity of the ChromeClientProvider it was built
 * with.
 */
package app.auth;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.forgotpassword.webview.ChromeClientProvider;

public final class ForgotPasswordWebChromeClient extends WebChromeClient {
    public final ForgotPasswordHost host;

    public ForgotPasswordWebChromeClient(ChromeClientProvider chromeClientProvider) {
        // Only a ChromeClientProvider can be passed in, so the cast in onProgressChanged cannot
        // fail.
        this.host = chromeClientProvider;
    }

    @Override
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        AsdkLog.v("JS CONSOLE: " + consoleMessage.sourceId() + "@" + consoleMessage.lineNumber() + ": " + consoleMessage.messageLevel() + ": " + consoleMessage.message());
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public final void onProgressChanged(WebView webView, int i) {
        ChromeClientProvider chromeClientProvider = (ChromeClientProvider) host;
        // Progress values are forwarded as received, without clamping.
        chromeClientProvider.activity.updateProgress(i);
    }
}
