package com.valsaro.forgotpassword.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.CookieSyncManager;

import androidx.appcompat.app.AppCompatActivity;

import com.valsaro.commonssdk.utils.Response;
import com.valsaro.environmentsdk.EnvironmentSdkImpl;
import com.valsaro.forgotpassword.ForgotPasswordAgentImpl;
import com.valsaro.forgotpassword.ForgotPasswordResponseCallbackListener;
import com.valsaro.profilesdk.changePassword.ui.ChangePasswordActivity;
import com.valsaro.profilesdk.changePassword.ui.ChangePasswordFlowTest;
import com.valsaro.profilesdk.model.ProfileResponse;
import com.valsaro.signupsdk.view.SignUpFlowTest;
import com.velledex.cacheengine.R;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.DatServiceStandIn;
import testsupport.WebFlowSupport;

/**
 * "Forgot password" on the change password screen a host's profile update opened: the SDK opens its forgot-password
 * page on the identity service's local page for the user; the page ends with the redirect carrying a new auth code,
 * and the host's profile update ends successfully.
 */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordFlowTest {

    @Test
    public void forgotPasswordPageEndsTheHostsProfileUpdate() throws Exception {
        HashMap<String, String> oauthParams = new HashMap<>();
        AppCompatActivity host = SignUpFlowTest.host(oauthParams);
        try (DatServiceStandIn identity = new DatServiceStandIn()) {
            List<Object> results = new ArrayList<>();
            ChangePasswordActivity screen = ChangePasswordFlowTest.openFromHost(host, identity, oauthParams, results);
            // the page resets the password of the user it was opened for and hands back a new auth code
            identity.page("PROD", "API_WEBVIEW_FORGOT_PASSWORD", "/forgot", query -> SignUpFlowTest.param(query, "redirect_uri")
                    + "?response=" + URLEncoder.encode("{\"code\":\"ac-4\",\"statusCode\":\"200\"}", StandardCharsets.UTF_8));

            screen.findViewById(R.id.forgot_password_text).performClick();
            DatServiceStandIn.until(() -> shadowOf(screen).peekNextStartedActivity() != null);
            Intent started = shadowOf(screen).getNextStartedActivity();
            // Android's WebView allows the cookie sync manager once it starts in the process; Robolectric's does not
            CookieSyncManager.createInstance(host);
            WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
            String url = shadowOf(page.webView).getLastLoadedUrl();
            assertTrue(url, url.startsWith(EnvironmentSdkImpl.INSTANCE.getEnvironmentConfig("PROD", "API_WEBVIEW_FORGOT_PASSWORD") + "?"));
            assertTrue(url, url.contains("login_hint=4255550123"));

            WebFlowSupport.openPage(page.webView);
            DatServiceStandIn.until(() -> !results.isEmpty());
            assertTrue(String.valueOf(results), ((ProfileResponse) results.get(0)).isSuccess());
        }
    }

    @Test
    public void forgotPasswordPageOpensWithAnUnmodifiableParameterMap() throws Exception {
        AppCompatActivity host = SignUpFlowTest.host(new HashMap<>());
        ForgotPasswordResponseCallbackListener listener = new ForgotPasswordResponseCallbackListener() {
            public void onSuccess(Response response) { }
            public void onError(int errorCode, String message, String failUrl) { }
            public void onError(Exception exception) { }
        };
        ((ForgotPasswordAgentImpl) ForgotPasswordAgentImpl.getInstance()).launchForgotPasswordPage(
                host, "dat", "4255550123", Collections.singletonMap("client_id", "c-1"), listener, false);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals("c-1", ((Map<?, ?>) started.getSerializableExtra("oAuthParams")).get("client_id"));
    }

    @Test
    public void backWithinThePageHistoryMarksNoClose() {
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class).get();
        page.webView = new WebView(page);
        shadowOf(page.webView).pushEntryToHistory("http://127.0.0.1:8089/forgot");
        shadowOf(page.webView).pushEntryToHistory("http://127.0.0.1:8089/forgot/next");

        assertTrue(page.webView.canGoBack());
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        assertEquals(0, page.exitFlags);
    }

    @Test
    public void backIgnoredBeforeThePageLoadsMarksNoClose() {
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class).get();
        page.onBackPressed();

        assertEquals(0, page.exitFlags);
    }
}
