package com.valsaro.actions.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import app.auth.CookieWatcher;
import app.auth.ManagedAccountBase;
import app.auth.RedirectUriResolver;
import app.auth.WebViewModel;

import com.valsaro.actions.ActionsAgentImpl;
import com.valsaro.actions.ResponseCallbackListener;
import com.valsaro.commonssdk.models.AuthCodeResponse;
import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.commonssdk.utils.Response;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.WebFlowSupport;

/** The server actions page: its URL from the environment, its redirect result, its error redirect. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ActionsWebFlowTest {
    private static final String PAGE = "http://127.0.0.1:8089/actions";
    private Activity host;
    private final HashMap<String, String> params = new HashMap<>();
    private final Recorder listener = new Recorder();
    private WebViewActivity page;
    private ManagedAccountBase client;

    static final class Recorder implements ResponseCallbackListener {
        Response success;
        Exception exception;
        String error;

        @Override public void onSuccess(Response response) { success = response; }
        @Override public void onError(int code, String message, String url) { error = code + " " + message + " " + url; }
        @Override public void onError(Exception e) { exception = e; }
    }

    @Before
    public void setUp() throws Exception {
        host = WebFlowSupport.hostActivity();
        shadowOf(host.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);
        RunTimeVariables.getInstance().setUserId(null);
        params.put("client_id", "app1");
        params.put("redirect_uri", "https://localhost/cb");
        ActionsAgentImpl.getInstance().showServerActionPage(host, "dat-1", params, "verify", "5551234", listener);
        page = Robolectric.buildActivity(WebViewActivity.class).get();
        page.oAuthParams = params;
        page.cookieWatcher = new CookieWatcher("127.0.0.1", new WebViewActivityCallback(page));
        client = new ManagedAccountBase(page, params, page.cookieWatcher, new WebViewClientCallbacks(page), "dat-1");
        page.webViewClient = client;
        page.viewModel = new WebViewModel(host.getApplication(), client, params);
        RedirectUriResolver.getInstance().redirectUri = null;
        RedirectUriResolver.getInstance().resolveRedirectUri(PAGE + "?redirect_uri=https%3A%2F%2Flocalhost%2Fcb");
    }

    @Test
    public void pageUrlIsTheConfiguredPageWithTheActions() throws Exception {
        WebFlowSupport.setConfig("PROD", WebViewModel.ACTIONS_CONFIG_KEY, PAGE);
        RunTimeVariables.getInstance().setEnvironment("PROD");

        String url = page.viewModel.buildActionsUrl(params, "verify", "5551234");

        assertTrue(url, url.startsWith(PAGE + "?"));
        assertTrue(url, url.contains("actions=verify"));
        assertTrue(url, url.contains("login_hint=5551234"));
    }

    @Test
    public void redirectCarryingTheCodeEndsTheFlowWithIt() {
        RunTimeVariables.getInstance().setAuthCode(true);

        assertTrue(client.shouldOverrideUrlLoading(new WebView(host),
                "https://localhost/cb?response=%7B%22code%22%3A%22AC-1%22%2C%22statusCode%22%3A%22200%22%7D"));

        assertNotNull(String.valueOf(listener.exception), listener.success);
        assertEquals("AC-1", ((AuthCodeResponse) listener.success.getResult()).getAuthCode().getCode());
        assertTrue(page.isFinishing());
    }

    @Test
    public void pageLoadedToTheEndHidesTheProgressBar() {
        page.progressBar = new ProgressBar(host);
        WebViewClientCallbacks callbacks = new WebViewClientCallbacks(page);
        callbacks.loading(0);
        callbacks.loading(60);
        callbacks.loading(100);

        assertEquals(View.INVISIBLE, page.progressBar.getVisibility());
    }

    @Test
    public void backWithinThePageHistoryMarksNoClose() {
        page.webView = new WebView(host);
        shadowOf(page.webView).pushEntryToHistory(PAGE);
        shadowOf(page.webView).pushEntryToHistory(PAGE + "/next");

        assertTrue(page.webView.canGoBack());
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        assertEquals(0, page.exitFlags);
    }

    @Test
    public void backIgnoredBeforeThePageLoadsMarksNoClose() {
        page.onBackPressed();

        assertEquals(0, page.exitFlags);
    }

    @Test
    public void errorRedirectReachesTheErrorListener() {
        client.shouldOverrideUrlLoading(new WebView(host), "https://localhost/cb?error=access%20denied");

        assertEquals("-1 access denied https://localhost/cb?error=access%20denied", listener.error);
        assertTrue(page.isFinishing());
    }
}
