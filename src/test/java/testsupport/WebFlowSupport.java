package testsupport;

import android.app.Activity;

import com.valsaro.environmentsdk.EnvironmentSdkImpl;
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

/** Shared set-up of the web flow tests: key store, SDK context, and environment config values. */
public final class WebFlowSupport {
    private WebFlowSupport() {
    }

    public static Activity hostActivity() {
        FakeAndroidKeyStore.install();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AsdkContextProvider.initializeContextIfNeeded(activity);
        return activity;
    }

    /** Stores an environment config value the way EnvironmentSdkImpl keeps what it loaded. */
    public static void setConfig(String environment, String key, String value) {
        EnvironmentSdkImpl.INSTANCE.getEnvPrefs().writeInt("ASDK_ENVIRONMENT_version", 1008);
        EnvironmentSdkImpl.INSTANCE.getEnvPrefs().writeString("ASDK_ENVIRONMENT_" + environment + "_" + key, value);
    }

    /**
     * Does what the WebView does with the page the screen loaded (Robolectric's WebView loads nothing): requests it
     * with the screen's headers, tells the screen's client the page started, and hands it the redirect that ends the
     * page's flow. Returns that redirect.
     */
    public static String openPage(WebView webView) throws IOException {
        ShadowWebView shadow = Shadows.shadowOf(webView);
        String url = shadow.getLastLoadedUrl();
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        page.setInstanceFollowRedirects(false);
        Map<String, String> headers = shadow.getLastAdditionalHttpHeaders();
        if (headers != null) {
            headers.forEach((name, value) -> page.setRequestProperty(name, value == null ? "" : value));
        }
        String location = page.getHeaderField("Location");
        page.disconnect();
        shadow.getWebViewClient().onPageStarted(webView, url, null);
        shadow.getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(location); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return true; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
        return location;
    }
}
