package com.valsaro.fallbackloginsdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.valsaro.commonssdk.models.AccessTokenResponse;
import com.valsaro.environmentsdk.EnvironmentSdkImpl;
import com.valsaro.signupsdk.view.SignUpFlowTest;
import com.velledex.cacheengine.R;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import testsupport.DatServiceStandIn;
import testsupport.SignInScreen;
import testsupport.WebFlowSupport;

/**
 * A host asks the facade for a token; the token service can't check passwords now and answers without a token, so
 * the sign-in screen offers its fallback login; the user accepts, the SDK opens its fallback page on the identity
 * service's local page with the DAT, and the page's redirect ends in the token the host gets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen: the form does not scroll
public class FallbackLoginFlowTest {

    @Test
    public void acceptedFallbackOpensTheFallbackPageWhoseRedirectAnswersTheHost() throws Exception {
        try (SignInScreen screen = new SignInScreen()) {
            screen.server.serve("PROD", "API_ACCESS_TOKEN", "/token-down", 403, "{\"statusCode\":\"403\",\"id_tokens\":[]}");
            screen.server.page("PROD", "API_WEBVIEW_FALLBACK_LOGIN", "/fallback", query -> SignUpFlowTest.param(query, "redirect_uri")
                    + "?response=" + URLEncoder.encode("{\"access_token\":\"at-7\",\"statusCode\":\"200\",\"id_tokens\":[],\"sso_session_id\":\"s-7\","
                    + "\"sso_session_ttl\":\"" + SignUpFlowTest.sessionEnd() + "\"}", StandardCharsets.UTF_8));
            // a device with a WebView
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);
            Activity nal = screen.open();

            SignInScreen.signIn(nal, "4255550123", "some-pass");
            SignInScreen.fingerprintLater();
            assertEquals(nal.getString(R.string.error500_message), SignInScreen.alert(android.R.id.button1));

            SignInScreen.waitFor(() -> shadowOf(nal).peekNextStartedActivity() != null);
            Intent started = shadowOf(nal).getNextStartedActivity();
            FallbackLoginWebViewActivity page = Robolectric.buildActivity(FallbackLoginWebViewActivity.class, started).setup().get();
            String url = shadowOf(page.webView).getLastLoadedUrl();
            assertTrue(url, url.startsWith(EnvironmentSdkImpl.INSTANCE.getEnvironmentConfig("PROD", "API_WEBVIEW_FALLBACK_LOGIN") + "?"));
            assertTrue(url, url.contains("login_hint=4255550123"));
            assertTrue(shadowOf(page.webView).getLastAdditionalHttpHeaders().get("authorization").endsWith(".sig"));

            WebFlowSupport.openPage(page.webView);
            SignInScreen.waitFor(() -> screen.hostGot.get() != null);
            assertTrue(String.valueOf(screen.hostGot.get()), screen.hostGot.get() instanceof AccessTokenResponse);
            assertEquals("at-7", ((AccessTokenResponse) screen.hostGot.get()).getAccessToken().getToken());
            assertTrue(page.isFinishing());
        }
    }
}
