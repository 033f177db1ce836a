/*
 * Chrome client that copies WebView JavaScript console output to the verbose log and forwards page
 * load progress to a LoadingListener.
 */
package app.auth;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

/**
 * Webview client
 */
public final class WebViewLogClient extends WebChromeClient {
    public final LoadingListener callbacks;

    public WebViewLogClient(LoadingListener loadingListener) {
        this.callbacks = loadingListener;
    }

    @Override
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        AsdkLog.v("JS CONSOLE: " + consoleMessage.sourceId() + '@' + consoleMessage.lineNumber() + ": " + consoleMessage.messageLevel() + ": " + consoleMessage.message());
        // The superclass result is returned, so the console message is still reported as not
        // handled.
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public final void onProgressChanged(WebView webView, int progress) {
        callbacks.loading(progress);
    }
}
