package com.valsaro.forgotpassword.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;

import app.auth.CookieWatcher;
import app.auth.IamWebViewClient;
import app.auth.RedirectUriResolver;
import app.auth.WebViewModel;

import com.valsaro.commonssdk.models.AuthCodeResponse;
import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.commonssdk.utils.Response;
import com.valsaro.forgotpassword.ForgotPasswordAgentImpl;
import com.valsaro.forgotpassword.ForgotPasswordResponseCallbackListener;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.WebFlowSupport;

/** The forgot-password page: its URL from the environment, its redirect result, its error page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ForgotPasswordFlowTest {
    private static final String PAGE = "http://127.0.0.1:8089/forgot-password";
    private Activity host;
    private final HashMap<String, String> params = new HashMap<>();
    private final Recorder listener = new Recorder();

    static final class Recorder implements ForgotPasswordResponseCallbackListener {
        Response success;
        Exception exception;
        String error;

        @Override public void onSuccess(Response response) { success = response; }
        @Override public void onError(int code, String description, String url) { error = code + " " + description + " " + url; }
        @Override public void onError(Exception e) { exception = e; }
    }

    @Before
    public void setUp() {
        host = WebFlowSupport.hostActivity();
        RunTimeVariables.getInstance().setUserId(null);
        params.put("client_id", "app1");
        params.put("redirect_uri", "https://localhost/cb");
        ForgotPasswordAgentImpl.instance = null;
        ((ForgotPasswordAgentImpl) ForgotPasswordAgentImpl.getInstance()).listeners.add(listener);
        RedirectUriResolver.getInstance().redirectUri = null;
        RedirectUriResolver.getInstance().resolveRedirectUri(PAGE + "?redirect_uri=https%3A%2F%2Flocalhost%2Fcb");
    }

    private IamWebViewClient client(WebViewActivity page) {
        return new IamWebViewClient(page, new CookieWatcher("127.0.0.1", new CookieWatcherListener(page)), new ServerErrorListener(page), params, "dat-1");
    }

    @Test
    public void pageUrlIsTheConfiguredPageWithTheOAuthParameters() throws Exception {
        WebFlowSupport.setConfig("PROD", "API_WEBVIEW_FORGOT_PASSWORD", PAGE);
        RunTimeVariables.getInstance().setEnvironment("PROD");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class).get();
        WebViewModel model = new WebViewModel(host.getApplication(), client(page));

        String url = model.buildUrl(true, params, "5551234");

        assertTrue(url, url.startsWith(PAGE + "?"));
        assertTrue(url, url.contains("client_id=app1"));
        assertTrue(url, url.contains("login_hint=5551234"));
    }

    @Test
    public void redirectCarryingTheCodeEndsTheFlowWithIt() {
        RunTimeVariables.getInstance().setAuthCode(true);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class).get();
        IamWebViewClient client = client(page);
        WebViewModel model = new WebViewModel(host.getApplication(), client);
        model.userId = "5551234";

        boolean consumed = client.shouldOverrideUrlLoading(new WebView(host),
                "https://localhost/cb?response=%7B%22code%22%3A%22AC-1%22%2C%22statusCode%22%3A%22200%22%7D");

        assertTrue(consumed);
        assertNotNull(String.valueOf(listener.exception), listener.success);
        assertEquals("AC-1", ((AuthCodeResponse) listener.success.getResult()).getAuthCode().getCode());
        assertFalse(model.loadingState.getValue());
    }

    @Test
    public void errorRedirectReachesTheErrorListenerAndClosesThePage() {
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class).get();
        IamWebViewClient client = client(page);
        page.viewModel = new WebViewModel(host.getApplication(), client);

        client.shouldOverrideUrlLoading(new WebView(host), "https://localhost/cb?error=access%20denied");

        assertEquals("-1 access denied https://localhost/cb?error=access%20denied", listener.error);
        assertTrue(page.isFinishing());
    }
}
