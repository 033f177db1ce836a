package com.valsaro.signupsdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.ProgressBar;

import app.auth.CookieWatcher;
import app.auth.SignUpUrlBuilder;
import app.auth.SignUpViewModel;
import app.auth.SignUpWebViewClient;
import app.auth.UrlPrefixProvider;

import com.valsaro.commonssdk.models.AuthCodeResponse;
import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.commonssdk.utils.Response;
import com.valsaro.ras.utils.RasPrefs;
import com.valsaro.signupsdk.model.SignUpAPIRequest;
import com.valsaro.signupsdk.model.SignUpError;
import com.valsaro.signupsdk.responsecallbacklistener.SignUpResponseListener;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.WebFlowSupport;

/** The sign-up page: its URL from the environment, its redirect result, its error redirect. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SignUpFlowTest {
    private static final String PAGE = "http://127.0.0.1:8089/sign-up";
    private Activity host;
    private final HashMap<String, String> params = new HashMap<>();
    private final Recorder listener = new Recorder();
    private SignUpWebViewActivity page;
    private SignUpWebViewClient client;

    static final class Recorder implements SignUpResponseListener {
        Response success;
        SignUpError error;
        Exception exception;

        @Override public void onSuccess(Response response) { success = response; }
        @Override public void onError(SignUpError e) { error = e; }
        @Override public void onError(Exception e) { exception = e; }
    }

    @Before
    public void setUp() throws Exception {
        host = WebFlowSupport.hostActivity();
        params.put("client_id", "app1");
        params.put("redirect_uri", "https://localhost/cb");
        SignUpWebViewActivity.responseListener = listener;
        page = Robolectric.buildActivity(SignUpWebViewActivity.class).get();
        page.apiRequest = new SignUpAPIRequest("5551234", "token", "req-1", params);
        page.viewModel = new SignUpViewModel();
        page.rasPrefs = RasPrefs.getInstance();
        page.progressBar = new ProgressBar(host);
        page.cookieWatcher = new CookieWatcher(new WebViewBridge(page));
        client = new SignUpWebViewClient(page.cookieWatcher, new SignUpResponseHandler(page), page, params, "dat-1");
        page.authController = client;
        UrlPrefixProvider.getInstance().prefix = null;
        UrlPrefixProvider.getInstance().record(PAGE + "?redirect_uri=https%3A%2F%2Flocalhost%2Fcb");
    }

    @Test
    public void pageUrlIsTheConfiguredPageWithTheRequestsParameters() throws Exception {
        WebFlowSupport.setConfig("PROD", SignUpUrlBuilder.CONFIG_KEY, PAGE);

        String url = SignUpUrlBuilder.build(page.apiRequest, "PROD", false);

        assertTrue(url, url.startsWith(PAGE + "?"));
        assertTrue(url, url.contains("login_hint=5551234"));
    }

    @Test
    public void redirectCarryingTheResponseEndsTheFlowWithIt() {
        RunTimeVariables.getInstance().setAccessToken(false);
        assertTrue(client.shouldOverrideUrlLoading(new WebView(host),
                "https://localhost/cb?response=%7B%22code%22%3A%22AC-1%22%2C%22statusCode%22%3A%22200%22%7D"));

        assertNotNull(String.valueOf(listener.exception), listener.success);
        assertEquals("AC-1", ((AuthCodeResponse) listener.success.getResult()).getAuthCode().getCode());
        assertTrue(page.isFinishing());
    }

    @Test
    public void errorRedirectReachesTheErrorListener() {
        client.shouldOverrideUrlLoading(new WebView(host), "https://localhost/cb?error=%7B%22error%22%3A%22denied%22%7D");

        assertNotNull(String.valueOf(listener.exception), listener.error);
        assertEquals("https://localhost/cb?error=%7B%22error%22%3A%22denied%22%7D", listener.error.getFailingUrl());
        assertTrue(page.isFinishing());
    }
}
