/*
 * Consumes WebView action items by casting each one to WebViewAction, so an item of another type
 * throws ClassCastException.
 */
package app.auth;

import com.valsaro.nalactivitysdk.models.WebViewAction;

import io.reactivex.functions.Consumer;

/**
 * consumer class for the webview action
 */
public final class WebViewActionConsumer
        implements Consumer {

    public WebViewActionConsumer() {
    }

    @Override
    public final void accept(Object obj) {
        WebViewAction webViewAction = (WebViewAction) obj;
    }
}
