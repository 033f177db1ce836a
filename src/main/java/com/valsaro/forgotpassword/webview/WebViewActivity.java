/*
 * Hosts the forgot-password web page in a WebView. onCreate first builds the SDK helpers and the
 * WebViewModel in initSdkComponents. It then asks the view model for the URL from the intent's
 * oAuthParams and user id, and loadUrl configures the WebView and loads the page with headers from
 * AgentWebHelper. exitFlags records how the user left: the 2 bit for the close button or an
 * allowed back press, the 1 bit for leaving the app. onPause with the 2 bit set reports a
 * user-closed exception and finishes. onDestroy clears the shared AgentWebHelper and
 * SdkStateHolder instances and their contexts.
 */
package com.valsaro.forgotpassword.webview;

import app.auth.AgentWebHelper;
import app.auth.CookieWatcher;
import app.auth.ForgotPasswordWebChromeClient;
import app.auth.IamWebViewClient;
import app.auth.RedirectUriResolver;
import app.auth.SdkStateHolder;
import app.auth.WebViewModel;
import app.auth.WebViewModelFactory;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.lifecycle.ViewModelProvider;

import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.commonssdk.ntp.NetworkUtils;
import com.valsaro.commonssdk.utils.AppLifeCycle;
import com.valsaro.commonssdk.utils.KotlinExtenstionsKt;
import com.valsaro.environmentsdk.EnvironmentSdkImpl;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.forgotpassword.utils.ForgotPasswordPrefs;
import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics;
import com.valsaro.remmodule.GenerateRemReport;
import com.velledex.cacheengine.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class WebViewActivity extends AppCompatActivity {
    /**
     * Looked up from the same view id in both initSdkComponents and setupWebView.
     */
    public WebView webView;
    /**
     * The no-network dialog; onDestroy dismisses it if it is still showing.
     */
    public AlertDialog dialog;
    public AgentWebHelper agentStateHolder;
    public IamWebViewClient webViewClient;
    public CookieWatcher cookieWatcher;
    public SdkStateHolder sdkHolder;
    public WebViewModel viewModel;

    /**
     * Read from the "isAuthCode" extra, false when absent, and passed to buildUrl.
     */
    public boolean isAuthCodeFlow;
    public String forgotPasswordUrl;
    /**
     * Extra headers merged over the agent headers on the next loadUrl and cleared after it, so
     * they apply to a single load.
     */
    public HashMap additionalHeaders;
    public HashMap oAuthParams;

    public ProgressBar progressBar;
    public ContentLoadingProgressBar circularProgressBar;
    public Toolbar toolbar;
    /**
     * Bit 2 means the user closed the flow (close button or allowed back press), bit 1 means the
     * user left the app; onResume resets both when no page is loaded.
     */
    public int exitFlags = 0;
    /**
     * Last known orientation, compared in onConfigurationChanged so the page is only told about
     * real changes.
     */
    public int orientation = Configuration.ORIENTATION_UNDEFINED;
    public String datToken;
    public boolean flowStarted = false;
    /**
     * Back presses are ignored until this is true; it is set when the URL cannot be built or the
     * no-network dialog is shown, so the user can still leave an empty screen.
     */
    public boolean canExit = false;
    /**
     * Lets onStop log its view-stop event once; onDestroy resets it.
     */
    public boolean viewStopTracked = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KotlinExtenstionsKt.disableScreenShot(this);
        AsdkLog.d("ForgotPassword Activity Xml attached");
        setContentView(R.layout.asdk_forgotpassword_web_view_activity);
        new AppLifeCycle().initializeAnalyticsSDK();
        TmoAnalytics.activityLaunch("WebViewActivity").componentId(this.getClass().getName()).build();
        // Both extras must be read before initSdkComponents, because the IamWebViewClient built
        // there receives oAuthParams and datToken.
        oAuthParams = (HashMap) getIntent().getSerializableExtra("oAuthParams");
        datToken = getIntent().getStringExtra("dat_token");

        // A failure here is logged and ends the activity, since the URL cannot be built without
        // the view model.
        try {
            initSdkComponents();
        } catch (ASDKException e) {
            AsdkLog.e(e);
            finish();
            return;
        }


        // A missing user_id becomes the empty string.
        String userId = getIntent().getExtras().getString("user_id", "");
        try {
            // Null params jump to the catch below, so no page loads and only canExit is set.
            if (oAuthParams == null) {
                throw ExceptionHandler.getInstance().getCustomException(
                        ExceptionCode.NULL_VALUE, "OauthParams are missing");
            }
            AsdkLog.d("ForgotPassword Activity  Attempt to find forgot password url");
            forgotPasswordUrl = viewModel.buildUrl(isAuthCodeFlow, oAuthParams, userId);
            AsdkLog.d("ForgotPassword Activity  Forgot password url: " + forgotPasswordUrl);
            loadUrl(forgotPasswordUrl);

        } catch (ASDKException e) {
            AsdkLog.e(e, "ForgotPassword Activity Unable to build forgot password url");
            canExit = true;
        }

    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.forgot_password_toolbar_menu, menu);
        // Replaces the icon of the menu's first item, taken to be the close item.
        if (RunTimeVariables.getInstance().isWebFlowToolbarCustomized()) {
            menu.getItem(0).setIcon(RunTimeVariables.getInstance().getWebFlowToolbarCloseIcon());
        }
        return true;
    }

    /**
     * Built by the field initializer at construction, before onCreate, so the chrome client gets
     * this activity through the provider.
     */
    public final ForgotPasswordWebChromeClient chromeClient = new ForgotPasswordWebChromeClient(new ChromeClientProvider(this));

    /**
     * Sets the user-close bit before finish so onPause reports USER_CLOSED_UI; returns true for
     * every item, so no click falls through to other handling.
     */
    private boolean handleToolbarItem(RunTimeVariables runTimeVariables, MenuItem menuItem) {
        if (R.id.closeFP == menuItem.getItemId()) {
            exitFlags |= 2;
            AsdkLog.d("Forgot Password Close Button Pressed");
            runTimeVariables.setWebFlowToolbarCloseIconClicked(true);
            TmoAnalytics.iconClickEvent("Close", "page", "FORGOT_PASSWORD").action("Close").controlName("Close").build();
            finish();
        }
        return true;
    }

    /**
     * Runs on each loadUrl that has network, and needs initSdkComponents to have built
     * webViewClient first.
     */
    public final void setupWebView() {
        AsdkLog.d("Setup webview method started");
        CookieSyncManager.getInstance().sync();
        RunTimeVariables runTimeVariables = RunTimeVariables.getInstance();
        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.webview_progress_bar);
        circularProgressBar = (ContentLoadingProgressBar) findViewById(R.id.circular_progress_bar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // The toolbar is only set up and wired to handleToolbarItem when the runtime flag asks for
        // it.
        if (runTimeVariables.isWebFlowToolbarVisibility()) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            if (RunTimeVariables.getInstance().isWebFlowToolbarCustomized())
                toolbar.setBackgroundColor(runTimeVariables.getWebFlowToolbarColor());
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setOnMenuItemClickListener(item -> handleToolbarItem(runTimeVariables, item));
        }
        // Clearing is one-shot: the flag is reset first, then the reset value (false) is stored in
        // the prefs.
        if (runTimeVariables.isClearCache()) {
            runTimeVariables.setClearCache(false);
            webView.clearCache(true);
            try {
                // A failure to remove cookies is only logged and does not stop the setup.
                CookieManager.getInstance().removeAllCookie();
            } catch (Exception e) {
                AsdkLog.v(e.getMessage());
            }
            ForgotPasswordPrefs.getInstance().writeBoolean("clearcache", runTimeVariables.isClearCache());
        }
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(webViewClient);
        orientation = getResources().getConfiguration().orientation;
        // Example: in landscape the queued script calls orientationChanged('LANDSCAPE'); in
        // portrait nothing is queued.
        if (orientation != Configuration.ORIENTATION_PORTRAIT) {
            // Queued so the page is told about the orientation once it is loaded
            webViewClient.pendingScripts.add("javascript:if (IAMCallbacks) IAMCallbacks.orientationChanged('" +
                    (orientation == Configuration.ORIENTATION_LANDSCAPE ? "LANDSCAPE" : orientation == Configuration.ORIENTATION_PORTRAIT ? "PORTRAIT" : "UNDEFINED") + "')");
        }

    }

    /**
     * Order matters: the CookieWatcher and ServerErrorListener go into the IamWebViewClient, which
     * goes into the factory for the view model. Getting the model through ViewModelProvider scopes
     * it to this activity. The loading observer is registered last.
     */
    public final void initSdkComponents() throws ASDKException {
        AsdkLog.d("ForgotPassword Activity Found webview UI element");
        webView = (WebView) findViewById(R.id.webView);
        additionalHeaders = new HashMap();
        agentStateHolder = AgentWebHelper.getInstance(getApplicationContext());
        AsdkLog.d("ForgotPassword Activity Created IAMAgentStateHolder & CookieWatcher instances");
        Context applicationContext = getApplicationContext();
        String webViewHost = EnvironmentSdkImpl.INSTANCE.getEnvironmentConfig(RunTimeVariables.getInstance().getEnvironment(), "WEBVIEW_HOST");
        // Created only when absent; onDestroy nulls it, so each new activity builds a fresh one.
        if (SdkStateHolder.instance == null) {
            SdkStateHolder.instance = new SdkStateHolder(applicationContext, webViewHost);
        }
        sdkHolder = SdkStateHolder.instance;
        cookieWatcher = new CookieWatcher(EnvironmentSdkImpl.INSTANCE.getEnvironmentConfig(RunTimeVariables.getInstance().getEnvironment(), "WEBVIEW_HOST"), new CookieWatcherListener(this));
        AsdkLog.d("ForgotPassword Activity Created IAMWebViewClient instance");
        webViewClient = new IamWebViewClient(this, cookieWatcher, new ServerErrorListener(this), oAuthParams, datToken);
        WebViewModelFactory factory = new WebViewModelFactory(getApplication(), webViewClient);
        viewModel = new ViewModelProvider(this, factory).get(WebViewModel.class);
        AsdkLog.d("ForgotPassword Activity Created WebViewModel instance");
        isAuthCodeFlow = getIntent().getBooleanExtra("isAuthCode",false);
        // Each loading change drives showLoading, and a false value closes the activity.
        viewModel.loadingState.observe(this, value -> showLoading((Boolean) value));
        AsdkLog.d("ForgotPassword Activity Is AuthCode flow: " + isAuthCodeFlow);
    }

    /**
     * Shows the spinner while loading; any false value hides it and ends the activity and its task
     * through closeActivity.
     */
    private void showLoading(Boolean show) {
        circularProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) closeActivity();
    }

    public final void loadUrl(String url) {
        AsdkLog.d("ForgotPassword Activity  Start loading " + url);
        AsdkLog.d("Checks network availability");
        // Without network nothing loads: a dialog that cannot be cancelled appears, its OK only
        // dismisses it, and canExit lets back close the activity.
        if (!NetworkUtils.isNetworkAvailable()) {
            AsdkLog.d("ForgotPassword Activity No internet");
            String title = this.getResources().getString(R.string.app_name);
            String message = this.getResources().getString(R.string.no_network_notice);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(
                    getString(R.string.btn_ok),
                    new DismissDialogListener());
            dialog = builder.create();
            dialog.show();
            canExit = true;
        } else {
            AsdkLog.d("ForgotPassword Activity Setup webview");
            setupWebView();
            AsdkLog.d("ForgotPassword Activity Call cookie watcher beforLoadUrl");
            AsdkLog.v("CookieWatcher: beforeLoad(\"" + url + "\")");
            AsdkLog.v(">>>>>>>>>>>> REQUEST");
            cookieWatcher.logCookies(url);
            AsdkLog.v(">>>>>>>>>>>>");
            AsdkLog.d("------ started WebView flow ------");
            try {
                HashMap headers = agentStateHolder.buildHeaders(url, datToken);
                // putAll runs after the agent headers are built, so an additional header replaces
                // an agent header with the same key.
                headers.putAll(additionalHeaders);
                AsdkLog.d("REM webview open event captured");
                webView.loadUrl(url, headers);
                logHeaders(url, headers);
                RedirectUriResolver resolver = RedirectUriResolver.getInstance();
                // The resolver's redirectUri is cleared before it resolves against the new URL.
                resolver.redirectUri = null;
                RedirectUriResolver.getInstance().resolveRedirectUri(url);
                additionalHeaders.clear();
            } catch (Exception e) {
                AsdkLog.e(e, "AgentException :");
                AsdkLog.e(e);
                viewModel.reportException(e);
                finish();

            }

        }
    }

    @Override
    public final void onBackPressed() {
        AsdkLog.d("onBackPressed");
        // While canExit is false every back press is swallowed and the activity stays open.
        if (!canExit)
            return;
        // Only a back press that canExit lets close the activity is marked as a user close.
        exitFlags |= 2;
        super.onBackPressed();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the web page history first; only with no history does the event reach the
        // default back handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView != null) {
            if (this.webView.canGoBack()) {
                AsdkLog.d("onBackPressed");
                this.webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onDestroy() {
        // Clears the context and instance references so the next launch builds new helpers.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        viewStopTracked = false;
        canExit = false;
        flowStarted = false;
        if (agentStateHolder != null) {
            agentStateHolder.context = null;
        }
        AgentWebHelper.instance = null;
        // The client's helper may be a different object from agentStateHolder, so its context is
        // cleared as well.
        AgentWebHelper webHelper = webViewClient != null ? webViewClient.agentWebHelper : null;
        if (webHelper != null) {
            webHelper.context = null;
            AgentWebHelper.instance = null;
        }
        if (sdkHolder != null) {
            sdkHolder.context = null;
        }
        SdkStateHolder.instance = null;
        AsdkLog.d("onDestroy");
        super.onDestroy();
        TmoAnalytics.activityDestroy("WebViewActivity").componentId(this.getClass().getName()).build();
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        AsdkLog.d("configuration changed");
        // Example: a portrait to landscape change stores LANDSCAPE and injects
        // orientationChanged('LANDSCAPE'); a change that keeps the orientation injects nothing.
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation;
            agentStateHolder.injectScript(webView, "IAMCallbacks.orientationChanged('" + (orientation == Configuration.ORIENTATION_LANDSCAPE ? "LANDSCAPE" : orientation == Configuration.ORIENTATION_PORTRAIT ? "PORTRAIT" : "UNDEFINED") + "')", new String[]{"IAMCallbacks"});
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public final void onPause() {
        AsdkLog.d("Agent activity paused: " + ((exitFlags & 2) != 0) + "/" + ((exitFlags & 1) != 0));
        // Only the user-close bit triggers the report; the leave-app bit is just logged.
        if ((exitFlags & 2) != 0) {
            AsdkLog.d("Cancelling ongoing API call");
            if (webView != null) {
                webView.stopLoading();
            }
            try {
                // Thrown and caught at once so the report receives it as an exception. The catch
                // takes any Exception, so the report and finish still happen if building the
                // custom exception throws instead.
                throw ExceptionHandler.getInstance().getCustomException(
                        ExceptionCode.USER_CLOSED_UI, ExceptionCode.USER_CLOSED_UI.getErrorDescription());
            } catch (Exception e) {
                GenerateRemReport.getPrimaryAppParams(viewModel.getRemFlowName(oAuthParams)).setFAILUREREASON("User terminated app");
                viewModel.reportException(e);
                AsdkLog.d("onReceivedError, finish()");
                finish();
            }
        }
        super.onPause();
        TmoAnalytics.pageViewStop("True Native","FORGOT_PASSWORD").componentId(this.getClass().getName()).build();
        AsdkLog.d("onPause");

    }

    @Override
    public final void onResume() {
        // A loaded page means the user is coming back to a running flow, so the flags are kept;
        // otherwise they are reset.
        if (webView != null && webView.getUrl() != null) {
            AsdkLog.d("resuming from lock screen");
        } else {
            exitFlags = 0;
        }
        super.onResume();
        AsdkLog.d("onResume");
        TmoAnalytics.pageViewStart("True Native","FORGOT_PASSWORD").componentId(this.getClass().getName()).build();
        TmoAnalytics.pageViewAdobe("True Native", "FORGOT_PASSWORD").componentId(this.getClass().getName()).build();
    }

    @Override
    public final void onStop() {
        super.onStop();
        AsdkLog.d("onStop");
        // The view-stop log fires at most once per activity instance.
        if (!viewStopTracked) {
            AsdkLog.e("Analytics Event Triggered for view stop");
            viewStopTracked = true;
        }
    }

    @Override
    public final void onUserLeaveHint() {
        AsdkLog.d("onUserLeaveHint");
        // Marks that the user left the app; onPause only logs this bit.
        exitFlags |= 1;
        super.onUserLeaveHint();
    }

    /**
     * Verbose log of the URL and each header entry, with keys and values cast to String.
     */
    public static void logHeaders(String url, HashMap headers) {
        AsdkLog.v("vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv");
        AsdkLog.v("URL:" + url);
        if (headers.size() > 0) {
            AsdkLog.v("Additional headers");
            for (Map.Entry<String, String> entry : ((Set<Map.Entry<String, String>>) headers.entrySet())) {
                AsdkLog.v(entry.getKey() + "=" + entry.getValue());
            }
        }
        AsdkLog.v("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
    }

    public final void closeActivity() {
        // Unlike finish, this also removes the activity's task.
        finishAndRemoveTask();
    }

    public final void updateProgress(int value) {
        AsdkLog.v("" + value);
        // 0 shows the bar, 100 hides it, and other values only move it; for example 45 sets the
        // progress and keeps the current visibility.
        if (value == 0) {
            progressBar.setVisibility(View.VISIBLE);
        } else if (value == 100) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        progressBar.setProgress(value);
    }


}
