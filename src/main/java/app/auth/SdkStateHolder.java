package app.auth;

import android.content.Context;

/**
 * Process-wide state of an SDK web page: the application context and the environment's web
 * host. The page makes it once and clears it (context and instance) when it is destroyed.
 */
public final class SdkStateHolder {
    public static SdkStateHolder instance;
    public Context context;
    public final String webViewHost;

    public SdkStateHolder(Context context, String webViewHost) {
        this.context = context;
        this.webViewHost = webViewHost;
    }
}
