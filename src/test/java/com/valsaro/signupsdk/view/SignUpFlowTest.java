package com.valsaro.signupsdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.valsaro.asdk.AsdkAgent;
import com.valsaro.asdk.AsdkImpl;
import com.valsaro.commonssdk.models.AccessTokenResponse;
import com.valsaro.environmentsdk.Environment;
import com.valsaro.environmentsdk.EnvironmentSdkImpl;
import com.velledex.cacheengine.R;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import testsupport.DatServiceStandIn;
import testsupport.WebFlowSupport;

/**
 * A host asks the facade for an access token through sign-up: the SDK opens its sign-up page on the identity service's
 * local page (the environment setting), the page ends with the redirect to the host's redirect URI carrying the new
 * session, and the SDK exchanges that session for the access token the host gets. A number that already has an
 * account ends in the service's error message.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpFlowTest {

    /** The value of {@code name} in the URL query {@code query}. */
    public static String param(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** The end of a session the service opens now, a day ahead, as the service writes it. */
    public static String sessionEnd() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(System.currentTimeMillis() + 24 * 3600 * 1000L));
    }

    /** A host screen and the facade it created, on a device with a WebView and automatic time. */
    public static AppCompatActivity host(HashMap<String, String> oauthParams) throws Exception {
        ActivityController<AppCompatActivity> hostController = Robolectric.buildActivity(AppCompatActivity.class);
        hostController.get().setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
        AppCompatActivity host = hostController.setup().get();
        shadowOf(host.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);
        Settings.Global.putInt(host.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        Settings.Global.putInt(host.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);
        testsupport.FakeAndroidKeyStore.install();
        oauthParams.put("client_id", "client-1");
        AsdkImpl.getInstance(host.getApplication(), Environment.PROD, "trans-1", oauthParams);
        return host;
    }

    /**
     * Signs up through the facade against {@code identity} (DAT, sign-up page, token service) and checks each step:
     * the page opened on the local page with the DAT, its redirect ended in the session's access token.
     */
    public static AccessTokenResponse signUp(AppCompatActivity host, DatServiceStandIn identity,
            HashMap<String, String> oauthParams) throws Exception {
        AsdkAgent asdk = AsdkImpl.getInstance(host.getApplication(), Environment.PROD, "trans-1", oauthParams);
        String dat = DatServiceStandIn.dat("none", System.currentTimeMillis() / 1000 + 24 * 3600,
                Base64.getEncoder().encodeToString(identity.key.getPublic().getEncoded()));
        identity.serve("PROD", "API_LDAT", "/ldat", 200, DatServiceStandIn.answer(dat));
        // the page signs the user up and hands the new session to the host's redirect URI; a number that already has
        // an account gets the service's error instead
        Set<String> accounts = ConcurrentHashMap.newKeySet();
        identity.page("PROD", "API_WEBVIEW_SIGN_UP", "/sign-up", query -> param(query, "redirect_uri") + (accounts.add(param(query, "login_hint"))
                ? "?response=" + URLEncoder.encode("{\"sso_session_id\":\"sess-9\",\"user_input\":{\"msisdn\":\"" + param(query, "login_hint")
                        + "\"}}", StandardCharsets.UTF_8)
                : "?error=" + URLEncoder.encode("{\"errorCode\":\"account_exists\",\"error_description\":\"This number already has an account\","
                        + "\"statusCode\":409}", StandardCharsets.UTF_8)));
        identity.serve("PROD", "API_ACCESS_TOKEN", "/token", body -> body.contains("sess-9") ? 200 : 400,
                "{\"access_token\":\"at-9\",\"user_id\":\"uuid-9\",\"sso_session_id\":\"sess-9\",\"sso_session_ttl\":\""
                        + sessionEnd() + "\",\"id_tokens\":[]}");
        List<Object> results = new ArrayList<>();
        List<Object> errors = new ArrayList<>();

        asdk.requestAccessTokenSignUp(host, oauthParams, "4255550123").toObservable().subscribe(results::add, errors::add);
        DatServiceStandIn.until(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent started = shadowOf(host).getNextStartedActivity();
        SignUpWebViewActivity page = Robolectric.buildActivity(SignUpWebViewActivity.class, started).setup().get();
        WebView webView = page.findViewById(R.id.webview);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith(EnvironmentSdkImpl.INSTANCE.getEnvironmentConfig("PROD", "API_WEBVIEW_SIGN_UP") + "?"));
        assertTrue(url, url.contains("login_hint=4255550123"));
        assertEquals(dat, shadowOf(webView).getLastAdditionalHttpHeaders().get("authorization"));

        WebFlowSupport.openPage(webView);
        DatServiceStandIn.until(() -> !results.isEmpty() || !errors.isEmpty());
        assertEquals("[]", errors.toString());
        assertTrue(page.isFinishing());
        return (AccessTokenResponse) results.get(0);
    }

    @Test
    public void signUpPageEndsInTheAccessTokenOfItsSessionAndRefusesANumberWithAnAccount() throws Exception {
        HashMap<String, String> oauthParams = new HashMap<>();
        AppCompatActivity host = host(oauthParams);
        try (DatServiceStandIn identity = new DatServiceStandIn()) {
            assertEquals("at-9", signUp(host, identity, oauthParams).getAccessToken().getToken());

            List<Object> errors = new ArrayList<>();
            AsdkImpl.getInstance(host.getApplication(), Environment.PROD, "trans-1", oauthParams)
                    .requestAccessTokenSignUp(host, oauthParams, "4255550123").toObservable().subscribe(r -> { }, errors::add);
            DatServiceStandIn.until(() -> shadowOf(host).peekNextStartedActivity() != null);
            SignUpWebViewActivity page = Robolectric.buildActivity(SignUpWebViewActivity.class,
                    shadowOf(host).getNextStartedActivity()).setup().get();
            WebFlowSupport.openPage(page.findViewById(R.id.webview));
            DatServiceStandIn.until(() -> !errors.isEmpty());
            assertEquals("This number already has an account", ((Throwable) errors.get(0)).getMessage());
        }
    }
}
