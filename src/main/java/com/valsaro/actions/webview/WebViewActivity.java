/*
 * Hosts the server actions page in a WebView and reports how it ended. onCreate reads the OAuth
 * parameters and token from the intent, initComponents builds the shared state holders, the web
 * client and the view model, and loadActionsUrl checks the extras, builds the bio or standard URL
 * and hands it to startLoading, which checks the network, configures the WebView and loads the URL
 * with headers. The view model's progress flag drives the spinner, and the activity finishes once
 * it turns false. exitFlags records back presses and user-leave hints, and onPause reports a user
 * close only for a back press. onDestroy clears the shared singletons so the next launch starts
 * fresh.
 */
package com.valsaro.actions.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.lifecycle.ViewModelProvider;

import app.auth.AgentWebHelper;
import app.auth.CookieWatcher;
import app.auth.ManagedAccountBase;
import app.auth.RedirectUriResolver;
import app.auth.SdkStateHolder;
import app.auth.Strings2;
import app.auth.WebViewLogClient;
import app.auth.WebViewModel;
import app.auth.WebViewModelFactory;

import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.commonssdk.ntp.NetworkUtils;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.commonssdk.utils.AppLifeCycle;
import com.valsaro.commonssdk.utils.KotlinExtenstionsKt;
import com.valsaro.environmentsdk.EnvironmentSdkImpl;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics;
import com.valsaro.remmodule.GenerateRemReport;
import com.velledex.cacheengine.R;

import java.util.HashMap;
import java.util.Map;

import kotlin.Pair;

import org.json.JSONObject;

/**
 * Hosts the server actions web page in a WebView.
 */

public class WebViewActivity extends AppCompatActivity {

    public WebView webView;
    public ProgressBar progressBar;
    public boolean isBioFlow;
    public HashMap<String, String> oAuthParams;
    public CookieWatcher cookieWatcher;
    public ManagedAccountBase webViewClient;
    public AgentWebHelper stateHolder;
    public HashMap<String, String> additionalHeaders;
    public SdkStateHolder sessionHolder;
    public WebViewModel viewModel;
    public String actionsUrl;
    public String datToken;

    /**
     * These are bit flags that are OR-ed into exitFlags, so more than one reason can be held at
     * once; for example, a leave hint (1) followed by a back press (2) gives 3.
     */
    private static final int REASON_NONE = 0;
    private static final int REASON_BACKPRESSED = 2;
    private static final int REASON_USERLEAVEHINT = 1;
    protected static final String ACTIONS_ACTIVITY_TAG = "Actions Activity ";

    public AlertDialog alertDialog;

    /**
     * Set in setupWebView and then updated in onConfigurationChanged, so the page only hears about
     * an orientation change when the value really differs.
     */
    public int orientation = Configuration.ORIENTATION_UNDEFINED;

    /**
     * onResume resets this to REASON_NONE only when the WebView has no loaded URL, so a reason set
     * before a lock-screen pause survives the return.
     */
    public int exitFlags = REASON_NONE;

    public boolean sessionActive = false;

    // State used to indicate, whether finishing the activity is OK
    public boolean canFinish = false;

    // State used to indicate, wheter a stop event was already sent
    public boolean stopEventSent = false;

    /**
     * This function initiates the Web Views
     */

    public final void initComponents() throws ASDKException {
        // This spinner is captured by the progressVisible observer at the end of this method, so
        // it must be looked up before the observer is registered.
        ContentLoadingProgressBar actionsProgressBar = findViewById(R.id.circular_progress_bar);
        AsdkLog.d(ACTIONS_ACTIVITY_TAG + "Found webview UI element");
        webView = findViewById(R.id.webView);
        additionalHeaders = new HashMap<>();

        // onDestroy nulls AgentWebHelper.instance and this helper's context, so each activity
        // instance goes back to getInstance for the helper.
        stateHolder = AgentWebHelper.getInstance(getApplicationContext());

        AsdkLog.d(ACTIONS_ACTIVITY_TAG + "Created IAMAgentStateHolder & CookieWatcher instances");

        Context context = getApplicationContext();
        EnvironmentSdkImpl environmentSdk = EnvironmentSdkImpl.INSTANCE;
        String webViewHost = environmentSdk.getEnvironmentConfig(RunTimeVariables.getInstance().getEnvironment(), "WEBVIEW_HOST");
        // The class lock makes the check and the creation one step, so concurrent callers share a
        // single SdkStateHolder. onDestroy resets the instance to null, which lets the next launch
        // build one with a fresh context.
        synchronized (SdkStateHolder.class) {
            if (SdkStateHolder.instance == null) {
                SdkStateHolder.instance = new SdkStateHolder(context, webViewHost);
            }
            sessionHolder = SdkStateHolder.instance;
        }

        cookieWatcher = new CookieWatcher(environmentSdk.getEnvironmentConfig(RunTimeVariables.getInstance().getEnvironment(), "WEBVIEW_HOST"), new WebViewActivityCallback(this));

        AsdkLog.d(ACTIONS_ACTIVITY_TAG + "Created IAMWebViewClient instance");
        // The client takes oAuthParams and datToken as they stand, so onCreate has to read both
        // from the intent before calling this method.
        webViewClient = new ManagedAccountBase(this, oAuthParams, cookieWatcher, new WebViewClientCallbacks(this), datToken);


        // ViewModelProvider only uses the factory when this activity's store has no WebViewModel
        // yet. Otherwise it returns the existing instance, so later calls get the same client and
        // parameters.
        viewModel =
                new ViewModelProvider(this,
                        new WebViewModelFactory(this.getApplication(), webViewClient, oAuthParams))
                        .get(WebViewModel.class);
        AsdkLog.d(ACTIONS_ACTIVITY_TAG + "Created WebViewModel instance");

        // When the view model reports that loading has ended, the spinner is hidden and the task
        // is finished.
        viewModel.progressVisible.observe(this, visible ->
                updateProgressVisibility(actionsProgressBar, visible));
    }

    private void updateProgressVisibility(@NonNull ContentLoadingProgressBar actionsProgressBar, Boolean visible) {
        actionsProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        // A false value does more than hide the spinner: it closes the activity. Any path that
        // clears progressVisible therefore ends the flow.
        if (!visible) {
            finishTask();
        }
    }

    public final void finishTask() {
        // finishAndRemoveTask also drops the task from the recents list, where a plain finish
        // would leave it there.
        finishAndRemoveTask();
    }

    public final void loadActionsUrl() {
        // If the intent has no isBioFlow extra, the standard actions URL builder is used.
        isBioFlow = getIntent().getBooleanExtra("isBioFlow", false);
        AsdkLog.d(ACTIONS_ACTIVITY_TAG + "Is Bio server action flow: " + isBioFlow);
        String userId = getIntent().getStringExtra("user_id");
        String actions = getIntent().getStringExtra("actions");
        try {
            // Each missing-value check reports through the ExceptionHandler. Any ASDKException
            // raised here, by the URL builders or by startLoading goes to the catch below, which
            // returns the error and closes the activity.
            if (oAuthParams == null) {
                ExceptionHandler.getInstance().handleCustomException(ExceptionCode.NULL_VALUE, "OauthParams are missing");
            }
            if (datToken == null || TextUtils.isEmpty(datToken)) {
                ExceptionHandler.getInstance().handleCustomException(ExceptionCode.NULL_VALUE, "Dat token is missing");
            }
            if (actions == null || TextUtils.isEmpty(actions)) {
                ExceptionHandler.getInstance().handleCustomException(ExceptionCode.NULL_VALUE, "Actions are missing");
            }
            AsdkLog.d(ACTIONS_ACTIVITY_TAG + " Attempt to find actions url");
            if (isBioFlow) {
                actionsUrl = viewModel.buildBioActionsUrl(oAuthParams, actions, userId);
            } else {
                actionsUrl = viewModel.buildActionsUrl(oAuthParams, actions, userId);
            }
            AsdkLog.d(ACTIONS_ACTIVITY_TAG + " Actions url: " + actionsUrl);
            startLoading(actionsUrl);
        } catch (ASDKException ex) {
            AsdkLog.e(ACTIONS_ACTIVITY_TAG + " Unable to build actions url " + ex);
            // Setting canFinish first means a back press is accepted if the activity is still on
            // screen.
            canFinish = true;
            viewModel.returnException(ex);
            /* Return Exception */
            AsdkLog.d("Actions Activity returnException, finish()");
            finishAndRemoveTask();
        }
    }

    public final void setupWebView() throws ASDKException {
        AsdkLog.d("Setup webview method started");
        // Cookies are written to persistent storage before the WebView is set up and the URL is
        // loaded.
        CookieManager.getInstance().flush();

        RunTimeVariables runTimeVariables = RunTimeVariables.getInstance();

        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.webview_progress_bar);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar is set up only when the runtime flag asks for it, and its background colour
        // is changed only when customisation is also on.
        if (runTimeVariables.isWebFlowToolbarVisibility()) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            // getSupportActionBar is non-null here because setSupportActionBar was just called
            // with the layout's toolbar.
            actionBar.setDisplayShowTitleEnabled(false);
            toolbar.setVisibility(View.VISIBLE);
            if (RunTimeVariables.getInstance().isWebFlowToolbarCustomized()) {
                toolbar.setBackgroundColor(runTimeVariables.getWebFlowToolbarColor());
            }

            toolbar.setOnMenuItemClickListener(item -> onToolbarItemClick(runTimeVariables, item));
        }

        // Clearing the cache is a one-shot request: the flag is reset right away so that a later
        // setup does not clear it again. Cookies are wiped only when the separate delete flag is
        // also set.
        if (runTimeVariables.isClearCache()) {
            runTimeVariables.setClearCache(false);
            webView.clearCache(true);
            //Clear all cookies
            try {
                if (RunTimeVariables.getInstance().isShouldDeleteCookies()) {
                    CookieManager.getInstance().removeAllCookie();
                }
            } catch (Exception e) {
                AsdkLog.v(e.getMessage());
                ExceptionHandler.getInstance().handleSystemException(e, e.getMessage());
            }

        }

        // File access and saved passwords are off, and scripts may run but cannot open windows on
        // their own. The overview and wide-viewport settings fit the page to the screen. Pinch
        // zoom works without on-screen zoom buttons.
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
        // The starting orientation is stored for onConfigurationChanged. Portrait adds nothing.
        // Landscape and any other value add a javascript: string to the client's callbacks list,
        // and that string does nothing on a page without IAMCallbacks.
        orientation = getResources().getConfiguration().orientation;
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                // nothing is queued for portrait
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                webViewClient.callbacks.add("javascript:if (IAMCallbacks) IAMCallbacks.orientationChanged('" + "LANDSCAPE" + "')");
                break;
            default:
                webViewClient.callbacks.add("javascript:if (IAMCallbacks) IAMCallbacks.orientationChanged('" + "UNDEFINED" + "')");
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before super.onCreate and setContentView, or
        // Android rejects the request.
        getWindow().requestFeature(android.view.Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        KotlinExtenstionsKt.disableScreenShot(this);

        AsdkLog.d(ACTIONS_ACTIVITY_TAG + "Xml attached");
        setContentView(R.layout.asdk_actions_web_view_activity);
        // Both extras may be missing. In that case oAuthParams or datToken stays null, and
        // loadActionsUrl reports it.
        oAuthParams = (HashMap<String, String>) getIntent().getSerializableExtra("oAuthParams");
        datToken = getIntent().getStringExtra("dat_token");
        new AppLifeCycle().initializeAnalyticsSDK();
        TmoAnalytics.activityLaunch("WebViewActivity").componentId(getClass().getName()).build();
        // initComponents has to run first, because loadActionsUrl uses the view model it creates.
        // An ASDKException from either call is only logged here.
        try {
            initComponents();
            loadActionsUrl();
        } catch (ASDKException e) {
            AsdkLog.e(e.getMessage());
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actions_toolbar_menu, menu);
        // When customisation is on, the icon of the menu's first item is replaced with the
        // configured close icon.
        if (RunTimeVariables.getInstance().isWebFlowToolbarCustomized()) {
            menu.getItem(0).setIcon(RunTimeVariables.getInstance().getWebFlowToolbarCloseIcon());
        }
        return true;
    }

    private boolean onToolbarItemClick(RunTimeVariables runTimeVariables, MenuItem item) {
        if (R.id.closeActions == item.getItemId()) {
            // Setting the back-pressed bit makes the onPause that follows finish() report
            // USER_CLOSED_UI. This handler returns true for every item, so all clicks are
            // consumed.
            exitFlags |= REASON_BACKPRESSED;
            AsdkLog.d("Actions Close Button Pressed");
            runTimeVariables.setWebFlowToolbarCloseIconClicked(true);
            TmoAnalytics.iconClickEvent("Close", "page", "ACTIONS").action("Close").controlName("Close").build();
            finish();
        }
        return true;
    }

    /**
     * This field is initialised with the object, and the method reference passes each progress
     * value the client reports on to setProgressValue.
     */
    public final WebViewLogClient chromeClient = new WebViewLogClient(this::setProgressValue);

    private void setProgressValue(int iprogress) {
        // Progress 0 marks a new page load and shows the bar; 100 hides it.
        if (iprogress == 0) {
            progressBar.setVisibility(View.VISIBLE);
        } else if (iprogress == 100) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        // Values from 1 to 99 only move the bar and leave its visibility as it was.
        progressBar.setProgress(iprogress);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        AsdkLog.d(ACTIONS_ACTIVITY_TAG + "configuration changed");
        // Script is injected only on a real change; for example, turning from landscape to
        // portrait sends 'PORTRAIT', and any value other than portrait or landscape sends
        // 'UNDEFINED'.
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation;
            AgentWebHelper.injectScript(webView, "IAMCallbacks.orientationChanged('" +
                    (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? "PORTRAIT" :
                            (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? "LANDSCAPE" : "UNDEFINED")) + "')", new String[]{"IAMCallbacks"});
        }
        super.onConfigurationChanged(newConfig);
    }

    @SuppressLint("LongLogTag")
    public final void startLoading(String url) throws ASDKException {
        AsdkLog.d(Strings2.concat(ACTIONS_ACTIVITY_TAG + " Start loading ", url));

        AsdkLog.d(ACTIONS_ACTIVITY_TAG + "Checks network availability");
        // When there is no network, the method returns before setupWebView runs, so the WebView is
        // never configured or loaded. canFinish lets the user leave with back, and OK in the
        // dialog opens system settings.
        if (!NetworkUtils.isNetworkAvailable()) {
            AsdkLog.d(ACTIONS_ACTIVITY_TAG + "No internet");
            showErrorDialog(
                    this,
                    getResources().getString(R.string.app_name),
                    getResources().getString(R.string.no_network_notice));
            canFinish = true;
            return;
        }
        AsdkLog.d(ACTIONS_ACTIVITY_TAG + "Setup webview");
        setupWebView();
        AsdkLog.d(ACTIONS_ACTIVITY_TAG + "Call cookie watcher beforLoadUrl");
        AsdkLog.v("CookieWatcher: beforeLoad(\"" + url + "\")");
        AsdkLog.v(">>>>>>>>>>>> REQUEST");
        cookieWatcher.logCookies(url);
        AsdkLog.v(">>>>>>>>>>>>");
        AsdkLog.d(ACTIONS_ACTIVITY_TAG + "------ started WebView flow ------");
        try {
            // The helper builds the headers for this URL and token, and additionalHeaders is
            // merged on top, winning on any shared key. additionalHeaders is cleared after the
            // load, so its entries apply to one request only.
            HashMap<String, String> defaultHeaders = stateHolder.buildHeaders(url, datToken);
            defaultHeaders.putAll(additionalHeaders);
            webView.loadUrl(url, defaultHeaders);
            logUrlAndHeaders(url, defaultHeaders);
            // The resolver's last redirect URI is cleared before it resolves the new URL, so no
            // value from an earlier load is left behind.
            RedirectUriResolver.getInstance().redirectUri = null;
            RedirectUriResolver.getInstance().resolveRedirectUri(url);
            additionalHeaders.clear();
        } catch (Exception e) {
            AsdkLog.e("%s %s", ACTIONS_ACTIVITY_TAG, e.getMessage() == null ? "No Message" : e.getMessage());
            viewModel.returnException(e);
            /* Return Exception */
            AsdkLog.d("Actions Activity returnException, finish()");
            finishAndRemoveTask();
        }
    }

    public static void logUrlAndHeaders(String url, HashMap<String, String> headers) {
        AsdkLog.v(Strings2.concat(ACTIONS_ACTIVITY_TAG + "URL:", url));
        // Only header names are logged, never their values.
        if (headers.size() > 0) {
            AsdkLog.v("Additional headers");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // header values may carry tokens, so only the names are logged
                AsdkLog.v(header.getKey());
            }
        }
    }

    @Override
    public final void onBackPressed() {
        AsdkLog.d("%s %s", ACTIONS_ACTIVITY_TAG, "onBackPressed");
        // Back is ignored until canFinish is set, so the page cannot be dismissed mid-flow by the
        // system back action; only a back press that closes the page is marked as one.
        if (!canFinish) {
            return;
        }
        exitFlags |= REASON_BACKPRESSED;

        super.onBackPressed();

    }

    @Override
    public final void onDestroy() {
        // An open dialog is dismissed before the window goes away, so it does not outlive the
        // activity.
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
        stopEventSent = false;
        canFinish = false;
        sessionActive = false;
        // Null existing pointers
        if (sessionHolder != null) {
            sessionHolder.context = null;
            SdkStateHolder.instance = null;
        }
        stateHolder.context = null;
        AgentWebHelper.instance = null;

        AsdkLog.d(ACTIONS_ACTIVITY_TAG + "onDestroy");
        super.onDestroy();
        TmoAnalytics.activityDestroy("WebViewActivity").componentId(getClass().getName()).build();
    }


    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first navigates the WebView history; only when there is no history does the key
        // reach the activity, whose onBackPressed sets the flag.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            AsdkLog.d(ACTIONS_ACTIVITY_TAG + "onBackPressed");
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public final void onPause() {
        AsdkLog.d(ACTIONS_ACTIVITY_TAG + "Agent activity paused: " +
                ((exitFlags & REASON_BACKPRESSED)!=0) + "/" +
                ((exitFlags & REASON_USERLEAVEHINT)!=0));

        // If back button was pressed and pause was triggered, cancel the whole thing
        if ((exitFlags & REASON_BACKPRESSED)!=0) {
            AsdkLog.d(ACTIONS_ACTIVITY_TAG + "Cancelling ongoing API call");

            if (webView != null)
                webView.stopLoading();

            //Return Exception
            try {
                // The user-closed error is raised through the ExceptionHandler. The failure reason
                // is recorded, the view model is told and the activity finishes only if that call
                // throws.
                ExceptionHandler.getInstance().handleCustomException(ExceptionCode.USER_CLOSED_UI, ExceptionCode.USER_CLOSED_UI.getErrorDescription());
            } catch (Exception ex) {
                GenerateRemReport.getPrimaryAppParams(viewModel.getRemFlowName(oAuthParams)).setFAILUREREASON("User terminated app");
                viewModel.returnException(ex);
                AsdkLog.d("onReceivedError, finish()");
                finish();
            }
        }
        super.onPause();
        TmoAnalytics.pageViewStop("True Native", "ACTIONS").componentId(getClass().getName()).build();
        AsdkLog.d(ACTIONS_ACTIVITY_TAG + "onPause");
    }

    @Override
    public final void onResume() {
        // The from-NAL flag is set to true on every resume.
        RunTimeVariables.getInstance().setFromNal(true);
        // A WebView that already has a URL means the user is returning to a loaded page, so
        // exitFlags is kept. Otherwise it goes back to REASON_NONE.
        if (webView != null && webView.getUrl() != null) {
            AsdkLog.d(ACTIONS_ACTIVITY_TAG + "resuming from lock screen");
        } else {
            exitFlags = REASON_NONE;
        }
        super.onResume();
        TmoAnalytics.pageViewStart("True Native", "ACTIONS").componentId(getClass().getName())
            .build();
        TmoAnalytics.pageViewAdobe("True Native", "ACTIONS")
            .componentId(getClass().getName())
            .build();
        AsdkLog.d(ACTIONS_ACTIVITY_TAG + "onResume");
    }

    @Override
    public final void onStop() {
        super.onStop();
        AsdkLog.d(ACTIONS_ACTIVITY_TAG + "onStop");
        // stopEventSent limits the view-stop log to once per instance; onDestroy resets it.
        if (!stopEventSent) {
            AsdkLog.d(ACTIONS_ACTIVITY_TAG + "Analytics Event Triggered for view stop");
            stopEventSent = true;
        }
    }

    @Override
    public final void onUserLeaveHint() {
        AsdkLog.d(ACTIONS_ACTIVITY_TAG + "onUserLeaveHint");
        // Only the user-leave bit is added here, and onPause ignores it, so leaving for another
        // app does not cancel the flow.
        exitFlags |= REASON_USERLEAVEHINT;
        super.onUserLeaveHint();
    }

    /**
     * Reports the error to the listener and REM, then closes the activity.
     */
    public final void returnError(int errorCode, String message, String details) {
        WebViewModel viewModel = this.viewModel;
        // The listener is told about the error first. The REM reporting that follows runs inside
        // the try, so a failure there is only logged and the activity still finishes.
        viewModel.errorCallback.onError(errorCode, message, details);
        try {
            AsdkLog.d("ReturnError REM webview close event captured");
            GenerateRemReport.getPrimaryAppParams(viewModel.remFlowName).setStatus("failed");
            SessionAction.Builder builder = viewModel.sessionActionBuilder;
            // An errorCode of -1 is reported as "500", and any other code is passed as is; for
            // example, 404 gives "404".
            String httpStatus = errorCode == -1 ? "500" : String.valueOf(errorCode);
            builder.addExtraAction(new Pair("apiHttpStatus", httpStatus));
            SessionAction.Builder responseBuilder = viewModel.sessionActionBuilder;
            Map responseData = viewModel.responseData;
            // The view model's response data is serialised as a JSON object and sent with the
            // message, the current or cached time and the flow name.
            SessionAction action = GenerateRemReport.buildApiResponseBody(responseBuilder, message, new JSONObject(responseData).toString(),
                    viewModel.timeProvider.getSystemOrCachedTime(), "", viewModel.remFlowName);
            GenerateRemReport.addSessionAction(viewModel.appContext, action, viewModel.remFlowName);
            viewModel.setLoading(false);
        } catch (Exception e) {
            AsdkLog.e(String.format("REM exception in ReturnError : %s %n %s ", e, e.getMessage()));
        }
        AsdkLog.d("Actions Activity returnError, finish()");
        finishAndRemoveTask();
    }

    public final void showErrorDialog(Activity context, String title, String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Because the dialog cannot be cancelled, OK is the only way to close it, and OK also
        // opens the system settings screen.
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(errorMessage);
        builder.setPositiveButton(context.getString(R.string.btn_ok), (dialog, which) -> {
            dialog.dismiss();
            context.startActivity(new Intent(Settings.ACTION_SETTINGS));
        });
        // The shown dialog is kept so that onDestroy can dismiss it if it is still open.
        alertDialog = builder.show();
    }
}
