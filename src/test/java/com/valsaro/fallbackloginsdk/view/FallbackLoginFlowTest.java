package com.valsaro.fallbackloginsdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;

import app.auth.CookieWatcher;
import app.auth.FallbackUrlBuilder;
import app.auth.FallbackWebViewClient;
import app.auth.UrlLoadTracker;

import com.valsaro.commonssdk.models.AuthCodeResponse;
import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.commonssdk.utils.Response;
import com.valsaro.fallbackloginsdk.listener.FallbackResponseListener;
import com.valsaro.fallbackloginsdk.model.FallbackLoginAPIRequest;
import com.valsaro.fallbackloginsdk.model.FallbackLoginError;
import com.valsaro.ras.utils.RasPrefs;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.WebFlowSupport;

/** The fallback login page: its URL from the environment, its redirect result, its error page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FallbackLoginFlowTest {
    private static final String PAGE = "http://127.0.0.1:8089/fallback";
    private Activity host;
    private final HashMap<String, String> params = new HashMap<>();
    private final Recorder listener = new Recorder();
    private FallbackLoginWebViewActivity page;
    private FallbackWebViewClient client;

    static final class Recorder implements FallbackResponseListener {
        Response success;
        FallbackLoginError error;
        Exception exception;

        @Override public void onSuccess(Response response) { success = response; }
        @Override public void onError(FallbackLoginError e) { error = e; }
        @Override public void onError(Exception e) { exception = e; }
    }

    @Before
    public void setUp() throws Exception {
        host = WebFlowSupport.hostActivity();
        params.put("client_id", "app1");
        params.put("redirect_uri", "https://localhost/cb");
        FallbackLoginWebViewActivity.responseListener = listener;
        page = Robolectric.buildActivity(FallbackLoginWebViewActivity.class).get();
        page.apiRequest = new FallbackLoginAPIRequest("5551234", "token", "req-1", params);
        page.sessionActionList = new ArrayList();
        page.rasPrefs = RasPrefs.getInstance();
        page.rasPrefs.writeString("com.valsaro.userId", "5551234");
        page.cookieWatcher = new CookieWatcher(new ActivityBridge(page));
        client = new FallbackWebViewClient(page.cookieWatcher, params, new FallbackLoginWebViewCallback(page), page, "dat-1");
        UrlLoadTracker.getInstance().state = null;
        UrlLoadTracker.getInstance().track(PAGE + "?redirect_uri=https%3A%2F%2Flocalhost%2Fcb");
    }

    @Test
    public void pageUrlIsTheConfiguredPageWithTheRequestsParameters() throws Exception {
        WebFlowSupport.setConfig("PROD", FallbackUrlBuilder.CONFIG_KEY, PAGE);

        String url = FallbackUrlBuilder.build(page.apiRequest, "PROD", false);

        assertTrue(url, url.startsWith(PAGE + "?"));
        assertTrue(url, url.contains("client_id=app1"));
        assertTrue(url, url.contains("login_hint=5551234"));
    }

    @Test
    public void redirectCarryingTheCodeEndsTheFlowWithIt() {
        RunTimeVariables.getInstance().setAccessToken(false);

        assertTrue(client.shouldOverrideUrlLoading(new WebView(host),
                "https://localhost/cb?response=%7B%22code%22%3A%22AC-1%22%2C%22statusCode%22%3A%22200%22%7D"));

        assertNotNull(String.valueOf(listener.exception), listener.success);
        assertEquals("AC-1", ((AuthCodeResponse) listener.success.getResult()).getAuthCode().getCode());
        assertTrue(page.isFinishing());
    }

    @Test
    public void errorRedirectReachesTheErrorListener() {
        String url = "https://localhost/cb?error=access_denied";

        client.shouldOverrideUrlLoading(new WebView(host), url);

        assertNotNull(listener.error);
        assertEquals(url, listener.error.getFailingUrl());
        assertTrue(page.isFinishing());
    }
}
