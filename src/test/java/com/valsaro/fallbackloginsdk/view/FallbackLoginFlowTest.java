package com.valsaro.fallbackloginsdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.valsaro.commonssdk.models.AccessTokenResponse;
import com.google.gson.JsonParser;
import com.valsaro.environmentsdk.EnvironmentSdkImpl;
import com.valsaro.pr.eventcollector.EventCollector;
import com.valsaro.pr.eventcollector.models.EventReference;
import com.valsaro.signupsdk.view.SignUpFlowTest;
import com.velledex.cacheengine.R;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import testsupport.DatServiceStandIn;
import testsupport.SignInScreen;
import testsupport.WebFlowSupport;

/**
 * A host asks the facade for a token; the token service can't check passwords now and answers without a token, so
 * the sign-in screen offers its fallback login; the user accepts, the SDK opens its fallback page on the identity
 * service's local page with the DAT, and the page's redirect ends in the token the host gets. A page that ends in the
 * service's error leaves the user on the sign-in screen, whose failed login is reported with the service's message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen: the form does not scroll
public class FallbackLoginFlowTest {
    /** Reads the analytics store off the main thread, which Room refuses. */
    private static final ExecutorService STORE = Executors.newSingleThreadExecutor();

    @Test
    public void acceptedFallbackOpensTheFallbackPageWhoseRedirectAnswersTheHost() throws Exception {
        try (SignInScreen screen = new SignInScreen()) {
            screen.server.serve("PROD", "API_ACCESS_TOKEN", "/token-down", 403, "{\"statusCode\":\"403\",\"id_tokens\":[]}");
            // the page refuses the first sign-in with the service's error, and answers the next with the token
            AtomicInteger pages = new AtomicInteger();
            screen.server.page("PROD", "API_WEBVIEW_FALLBACK_LOGIN", "/fallback", query -> SignUpFlowTest.param(query, "redirect_uri")
                    + (pages.incrementAndGet() == 1 ? "?error=" + URLEncoder.encode("{\"errorCode\":\"locked\","
                    + "\"error_description\":\"This account is locked for an hour\",\"statusCode\":423}", StandardCharsets.UTF_8)
                    : "?response=" + URLEncoder.encode("{\"access_token\":\"at-7\",\"statusCode\":\"200\",\"id_tokens\":[],\"sso_session_id\":\"s-7\","
                    + "\"sso_session_ttl\":\"" + SignUpFlowTest.sessionEnd() + "\"}", StandardCharsets.UTF_8)));
            // a device with a WebView
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);
            Activity nal = screen.open();

            FallbackLoginWebViewActivity refused = fallbackPage(nal, true);
            WebFlowSupport.openPage(refused.webView);
            SignInScreen.waitFor(() -> failedLogins().contains("This account is locked for an hour"));
            assertTrue(refused.isFinishing());
            assertEquals(null, screen.hostGot.get());

            FallbackLoginWebViewActivity page = fallbackPage(nal, false);
            String url = shadowOf(page.webView).getLastLoadedUrl();
            assertTrue(url, url.startsWith(EnvironmentSdkImpl.INSTANCE.getEnvironmentConfig("PROD", "API_WEBVIEW_FALLBACK_LOGIN") + "?"));
            assertTrue(url, url.contains("login_hint=4255550123"));
            assertTrue(shadowOf(page.webView).getLastAdditionalHttpHeaders().get("authorization").endsWith(".sig"));

            WebFlowSupport.openPage(page.webView);
            SignInScreen.waitFor(() -> screen.hostGot.get() != null);
            assertTrue(String.valueOf(screen.hostGot.get()), screen.hostGot.get() instanceof AccessTokenResponse);
            assertEquals("at-7", ((AccessTokenResponse) screen.hostGot.get()).getAccessToken().getToken());
            assertTrue(page.isFinishing());
            // the redirect that carried the token is logged without its query
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                assertFalse(item.msg, String.valueOf(item.msg).startsWith("Override URL") && item.msg.contains("at-7"));
            }
        }
    }

    /**
     * The user signs in on {@code nal} (the first time answering the fingerprint offer), the token service is down: the
     * user accepts the fallback login, whose page opens.
     */
    private static FallbackLoginWebViewActivity fallbackPage(Activity nal, boolean first) throws Exception {
        SignInScreen.signIn(nal, "4255550123", "some-pass");
        if (first) {
            SignInScreen.fingerprintLater();
        }
        assertEquals(nal.getString(R.string.error500_message), SignInScreen.alert(android.R.id.button1));

        SignInScreen.waitFor(() -> shadowOf(nal).peekNextStartedActivity() != null);
        Intent started = shadowOf(nal).getNextStartedActivity();
        return Robolectric.buildActivity(FallbackLoginWebViewActivity.class, started).setup().get();
    }

    /** The failure reasons of the failed logins the SDK has reported to its analytics so far. */
    private static String failedLogins() {
        try {
            List<EventReference> events = STORE.submit(() -> EventCollector
                    .getEventCollector(RuntimeEnvironment.getApplication()).getEventDao().selectAllEvents()).get(10, TimeUnit.SECONDS);
            StringBuilder reasons = new StringBuilder();
            for (EventReference event : events) {
                if ("user_login_outcome".equals(event.eventName) && event.jsonStr.contains("\"login_success\":false")) {
                    reasons.append(JsonParser.parseString(event.jsonStr).getAsJsonObject().get("login_fail_reason").getAsString()).append('\n');
                }
            }
            return reasons.toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
