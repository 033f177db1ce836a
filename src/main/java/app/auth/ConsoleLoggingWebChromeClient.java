/*
 * WebChromeClient that writes every JavaScript console message to the verbose log as source@line:
 * level: message. It also forwards load progress to the LoadingListener given at construction.
 */
package app.auth;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

public final class ConsoleLoggingWebChromeClient extends WebChromeClient {
    public final LoadingListener host;

    public ConsoleLoggingWebChromeClient(LoadingListener webViewHost) {
        this.host = webViewHost;
    }

    @Override
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        AsdkLog.v("JS CONSOLE: " + consoleMessage.sourceId() + "@" + consoleMessage.lineNumber() + ": " + consoleMessage.messageLevel() + ": " + consoleMessage.message());
        // The superclass result is returned, so the default console handling is kept.
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public final void onProgressChanged(WebView webView, int progress) {
        host.loading(progress);
    }
}
