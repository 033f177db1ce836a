package app.auth;

import com.valsaro.nalactivitysdk.models.WebViewAction;

import rh.c_2;

/**
 * consumer class for the webview action
 */
public final class WebViewActionConsumer
        implements c_2 {

    public WebViewActionConsumer() {
    }

    /**
     * The action is cast and then discarded, so no action has any effect.
     */
    @Override
    public final void accept(Object obj) {
        WebViewAction webViewAction = (WebViewAction) obj;
    }
}
