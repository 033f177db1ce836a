/*
 * Shows the fallback login page in a WebView and reports how the attempt ends. onCreate reads the
 * request and token from the intent extras and wires the chrome client, cookie watcher and web
 * view client into the WebView. onResume then builds the page URL and hands it to loadPage, which
 * sends signed headers, starts a session action and tracks the URL. cancelFlags records whether
 * the user closed or backed out, and onPause turns that into a user-closed error. Failures go
 * through handleError, which needs networkTime from onResume and the session action builder from
 * loadPage, and ends by calling the static responseListener.
 */
package com.valsaro.fallbackloginsdk.view;

import app.auth.CookieWatcher;
import app.auth.FallbackLoginViewModel;
import app.auth.FallbackUrlBuilder;
import app.auth.FallbackWebChromeClient;
import app.auth.FallbackWebViewClient;
import app.auth.UrlLoadTracker;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.commonssdk.ntp.NetworkTime;
import com.valsaro.commonssdk.ntp.NetworkUtils;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.commonssdk.utils.AppLifeCycle;
import com.valsaro.commonssdk.utils.AppLocale;
import com.valsaro.commonssdk.utils.DeviceUtils;
import com.valsaro.commonssdk.utils.KotlinExtenstionsKt;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.fallbackloginsdk.listener.FallbackResponseListener;
import com.valsaro.fallbackloginsdk.model.FallbackLoginAPIRequest;
import com.valsaro.popsigning.PopImpl;
import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics;
import com.valsaro.ras.utils.RasPrefs;
import com.valsaro.remmodule.GenerateRemReport;
import com.velledex.cacheengine.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import kotlin.Pair;
import io.reactivex.disposables.Disposable;

public class FallbackLoginWebViewActivity extends AppCompatActivity {
    /**
     * The field is static and shared by every instance; handleError calls onError on it, so it
     * must be assigned before any error is handled.
     */
    public static FallbackResponseListener responseListener;
    public WebView webView;
    public ProgressBar progressBar;
    public Toolbar toolbar;
    public FallbackLoginAPIRequest apiRequest;
    public FallbackWebViewClient loginFlow;
    public CookieWatcher cookieWatcher;
    public FallbackLoginViewModel viewModel;
    public RasPrefs rasPrefs;
    public NetworkTime networkTime;
    public AlertDialog alertDialog;
    public String datToken;
    public SessionAction.Builder sessionActionBuilder;
    /**
     * Stays null when the extras hold no request, and is then passed as null to
     * FallbackWebViewClient.
     */
    public HashMap oauthParameters;
    /**
     * Session actions recorded while this screen is open; handleError and addWebCloseAction append
     * to it, and a back press empties it.
     */
    public ArrayList sessionActionList;
    /**
     * onDestroy disposes each entry in this list.
     */
    public final ArrayList disposables = new ArrayList();
    /**
     * Bit flags: 2 means the user closed the screen or pressed back, and 1 means the user left
     * through onUserLeaveHint. Only bit 2 makes onPause cancel; bit 1 is only logged.
     */
    public int cancelFlags = 0;

    /**
     * Returns true for every item, so every click is consumed, but only the close item acts. Bit 2
     * is set before finish() so that the following onPause reports a user close.
     */
    private boolean handleToolbarItem(MenuItem item) {
        if (R.id.closeFL == item.getItemId()) {
            cancelFlags |= 2;
            AsdkLog.d("FallbackLogin Close Button Pressed");
            RunTimeVariables.getInstance().setWebFlowToolbarCloseIconClicked(true);
            TmoAnalytics.iconClickEvent("Close", "page", "FALLBACK")
                    .action("Close")
                    .controlName("Close")
                    .build();
            finish();
        }
        return true;
    }

    @Override
    public final void onBackPressed() {
        // Bit 2 is set before super, which finishes the activity, so that onPause treats the exit
        // as a user close.
        cancelFlags |= 2;
        AsdkLog.d("onBackPressed");
        sessionActionList.clear();
        super.onBackPressed();
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        AsdkLog.d("FallbackLoginActivity: %s", configuration);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // Window features must be requested before content is set, so this call comes before
        // setContentView.
        getWindow().requestFeature(2);
        super.onCreate(bundle);
        KotlinExtenstionsKt.disableScreenShot(this);
        setContentView(R.layout.activity_fallbacklogin_webview);
        new AppLifeCycle().initializeAnalyticsSDK();
        TmoAnalytics.activityLaunch("FallbackLoginWebViewActivity").componentId(getClass().getName()).build();
        viewModel = (FallbackLoginViewModel) new ViewModelProvider(this).get(FallbackLoginViewModel.class);
        // A failure to get RasPrefs is logged and tolerated, leaving rasPrefs null.
        try {
            this.rasPrefs = RasPrefs.getInstance();
        } catch (Exception e) {
            AsdkLog.e(e);
        }
        this.webView = findViewById(R.id.webview);
        this.progressBar = findViewById(R.id.webview_progress_bar);
        this.toolbar = findViewById(R.id.toolbar);
        // Without this runtime flag the toolbar is not made the action bar and no menu click
        // listener is set.
        if (RunTimeVariables.getInstance().isWebFlowToolbarVisibility()) {
            setSupportActionBar(this.toolbar);
            if (RunTimeVariables.getInstance().isWebFlowToolbarCustomized()) {
                this.toolbar.setBackgroundColor(RunTimeVariables.getInstance().getWebFlowToolbarColor());
            }
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            this.toolbar.setVisibility(View.VISIBLE);
            this.toolbar.setOnMenuItemClickListener(item -> {
                return handleToolbarItem(item);
            });
        }
        Bundle extras = getIntent().getExtras();
        this.sessionActionList = new ArrayList();
        // Without extras, apiRequest, oauthParameters and datToken all stay null.
        if (extras != null) {
            FallbackLoginAPIRequest fallbackLoginAPIRequest = (FallbackLoginAPIRequest) extras.getParcelable("apiRequest");
            this.apiRequest = fallbackLoginAPIRequest;
            if (fallbackLoginAPIRequest != null) {
                this.oauthParameters = fallbackLoginAPIRequest.getOauthParameters();
            }
            this.datToken = extras.getString("datToken");
        }
        FallbackWebChromeClient chromeClient = new FallbackWebChromeClient(new ActivityHolder(this));
        this.cookieWatcher = new CookieWatcher(new ActivityBridge(this));
        this.loginFlow = new FallbackWebViewClient(this.cookieWatcher, this.oauthParameters, new FallbackLoginWebViewCallback(this), this, this.datToken);
        int orientation = getResources().getConfiguration().orientation;
        FallbackLoginViewModel model = this.viewModel;
        WebView webView = this.webView;
        FallbackWebViewClient client = this.loginFlow;
        // getClass() here only throws NullPointerException if the view model is null; setUpWebView
        // itself is static. The same pattern recurs below.
        model.getClass();
        FallbackLoginViewModel.setUpWebView(webView, chromeClient, client, orientation);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.fallback_login_toolbar_menu, menu);
        // Item 0 is assumed to be the close item from the inflated menu.
        if (RunTimeVariables.getInstance().isWebFlowToolbarCustomized()) {
            menu.getItem(0).setIcon(RunTimeVariables.getInstance().getWebFlowToolbarCloseIcon());
        }
        return true;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // A dialog still showing is dismissed before the window goes away.
        if (this.alertDialog != null && this.alertDialog.isShowing()) {
            this.alertDialog.dismiss();
        }
        Iterator it = this.disposables.iterator();
        while (it.hasNext()) {
            ((Disposable) it.next()).dispose();
        }
        TmoAnalytics.activityDestroy("FallbackLoginWebViewActivity").componentId(getClass().getName()).build();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // With WebView history and a request present, back moves within the WebView and clears bit
        // 2 again, so onPause does not cancel, and returns true to consume the key. With no
        // request, bit 2 stays set, the request is read again from extras, and the key falls
        // through to default handling, as it also does when there is no history.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            WebView webView = this.webView;
            if (webView != null && webView.canGoBack()) {
                this.cancelFlags |= 2;
                AsdkLog.d("onBackPressed");
                if (this.apiRequest != null) {
                    this.cancelFlags &= ~2;
                    this.webView.goBack();
                    return true;
                }
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    this.apiRequest = (FallbackLoginAPIRequest) extras.getParcelable("apiRequest");
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onPause() {
        AsdkLog.d("Agent activity paused: " + ((this.cancelFlags & 2) != 0) + "/" + ((this.cancelFlags & 1) != 0));
        // Only bit 2 cancels: the page load is stopped and USER_CLOSED_UI goes to the exception
        // handler.
        if ((this.cancelFlags & 2) != 0) {
            AsdkLog.d("Cancelling ongoing API call");
            WebView webView = this.webView;
            if (webView != null) {
                webView.stopLoading();
            }
            try {
                ExceptionHandler instance = ExceptionHandler.getInstance();
                ExceptionCode exceptionCode = ExceptionCode.USER_CLOSED_UI;
                instance.handleCustomException(exceptionCode, exceptionCode.getErrorDescription());
            } catch (Exception e) {
                AsdkLog.d("onPause Current fallback page, finish()");
                FallbackLoginViewModel viewModel = this.viewModel;
                viewModel.getClass();
                GenerateRemReport.getPrimaryAppParams(FallbackLoginViewModel.getReportKey()).setFAILUREREASON( "User terminated app");
                handleError(e);
                finish();
            }
        }
        super.onPause();
        TmoAnalytics.pageViewStop("True Native", "FALLBACK").componentId(getClass().getName()).build();
        AsdkLog.d("onPause");
    }

    @Override
    public final void onResume() {
        super.onResume();
        try {
            // networkTime must be set before loadPage and handleError, because both read the time
            // from it.
            this.networkTime = NetworkTime.getInstance();
            FallbackLoginViewModel model = this.viewModel;
            FallbackLoginAPIRequest fallbackLoginAPIRequest = this.apiRequest;
            model.getClass();
            // The URL stays empty if the builder throws. If the MISSING_INPUT handler then throws
            // ASDKException, the outer catch sends it to handleError and loadPage is skipped;
            // otherwise loadPage runs with the empty string.
            String url = "";
            try {
                url = FallbackUrlBuilder.build(fallbackLoginAPIRequest, RunTimeVariables.getInstance().getEnvironment(), RunTimeVariables.getInstance().isAccessToken());
            } catch (ASDKException e) {
                AsdkLog.e(e);
                ExceptionHandler.getInstance().handleCustomException(ExceptionCode.MISSING_INPUT, "url for fallback is missing");
            }
            loadPage(url);
        } catch (ASDKException e) {
            handleError(e);
        }
        // These page-view events are sent whether or not the load succeeded.
        TmoAnalytics.pageViewStart("True Native", "FALLBACK").componentId(getClass().getName()).build();
        TmoAnalytics.pageViewAdobe("True Native", "FALLBACK").componentId(getClass().getName()).build();
    }

    @Override
    public final void onStop() {
        super.onStop();
        AsdkLog.d("FallbackLoginActivity: onStop");
    }

    @Override
    public final void onUserLeaveHint() {
        AsdkLog.d("onUserLeaveHint");
        // Sets bit 1, which onPause logs but does not act on.
        this.cancelFlags |= 1;
        super.onUserLeaveHint();
    }

    /**
     * Logs the message, builds a session action from the builder that loadPage created, and adds
     * it to the local list and the report. A reporting failure is only logged, so the web_close
     * action and the listener call still happen for every error.
     */
    public final void handleError(Exception exc) {
        if (exc.getMessage() != null) {
            AsdkLog.d(exc.getMessage());
        }
        try {
            SessionAction.Builder builder = this.sessionActionBuilder;
            long systemOrCachedTime = this.networkTime.getSystemOrCachedTime();
            FallbackLoginViewModel model = this.viewModel;
            model.getClass();
            GenerateRemReport.handleCheckedException(builder, exc, systemOrCachedTime, FallbackLoginViewModel.getReportKey());
            SessionAction action = this.sessionActionBuilder.build();
            this.sessionActionList.add(action);
            FallbackLoginViewModel viewModel = this.viewModel;
            viewModel.getClass();
            GenerateRemReport.addSessionAction(this, action, FallbackLoginViewModel.getReportKey());
        } catch (ASDKException reportException) {
            if (reportException.getMessage() != null) {
                AsdkLog.e(reportException.getMessage());
            } else {
                AsdkLog.e("Fallback Login: Error occurred with no error message.");
            }
        }
        addWebCloseAction();
        responseListener.onError(exc);
    }

    public final void loadPage(String url) throws ASDKException {
        // With no network, any dialog already showing is replaced by a non-cancelable alert whose
        // OK only dismisses it. The method returns without loading, so no session action builder
        // is created for this attempt.
        if (!NetworkUtils.isNetworkAvailable()) {
            String title = getResources().getString(R.string.app_name);
            String message = getResources().getString(R.string.no_network_notice);
            if (this.alertDialog != null && this.alertDialog.isShowing()) {
                this.alertDialog.dismiss();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(getString(R.string.btn_ok), new DismissDialogListener());
            AlertDialog dialog = builder.create();
            this.alertDialog = dialog;
            dialog.show();
            return;
        }
        try {
            HashMap<String, String> headers = new HashMap<>();
            // The Android release string from Build.VERSION.RELEASE is appended after the fixed
            // agent prefix.
            String deviceAgent = "IAM_Device_Agent/2.0 Android/" + Build.VERSION.RELEASE;
            headers.put("asdkReqId", RunTimeVariables.getInstance().getClientId());
            AsdkLog.v("result DEVICE_AGENT: " + deviceAgent);
            headers.put("Device-Agent", deviceAgent);
            headers.put("accept-language", AppLocale.getValue(RunTimeVariables.getInstance().getLanguage()));
            headers.put("authorization", this.datToken);
            headers.put("x-device-id", DeviceUtils.getDeviceIdEncrypted(this));
            // The signature covers the URL and the headers put so far, so any header meant to be
            // signed must be added before this line.
            headers.put("x-authorization", new PopImpl(RunTimeVariables.getInstance().getPopTokenTTL()).signGetWithPop(url, headers));
            CookieWatcher cookieWatcher = this.cookieWatcher;
            cookieWatcher.getClass();
            AsdkLog.v("CookieWatcher: beforeLoad(\"" + url + "\")");
            AsdkLog.v(">>>>>>>>>>>> REQUEST");
            // The cookie watcher is told about the URL before the WebView starts loading it.
            cookieWatcher.beforeLoad(url);
            AsdkLog.v(">>>>>>>>>>>>");
            // A new builder for each load means handleError reports the route and start time of
            // the most recent load.
            this.sessionActionBuilder = new SessionAction.Builder();
            this.sessionActionBuilder.addExtraAction(new Pair("actionName", "FallBackLogin"), new Pair("apiRoute", url), new Pair("apiProvider", "eui")).addTimestamp("apiStartTime", this.networkTime.getSystemOrCachedTime());
            this.webView.loadUrl(url, headers);
            FallbackLoginViewModel model = this.viewModel;
            model.getClass();
            FallbackLoginViewModel.trackRequest(url, headers);
            // Lazily create the tracker and clear its state before tracking the new URL
            UrlLoadTracker tracker;
            // Locking on the class stops two threads from both creating a tracker, while the state
            // reset after the lock is unsynchronized.
            synchronized (UrlLoadTracker.class) {
                if (UrlLoadTracker.instance == null) {
                    UrlLoadTracker.instance = new UrlLoadTracker();
                }
                tracker = UrlLoadTracker.instance;
            }
            tracker.state = null;
            UrlLoadTracker.getInstance().track(url);
        } catch (Exception e) {
            // Any exception in the block, including header signing or device id failures, is
            // reported as NO_WEB_VIEW.
            ExceptionHandler.getInstance().handleCustomException(ExceptionCode.NO_WEB_VIEW, "webview not installed");
        }
    }

    /**
     * Uses a builder of its own, separate from sessionActionBuilder, stamped with the current
     * network time. A report failure is logged at info level and nothing is rethrown.
     */
    public final void addWebCloseAction() {
        try {
            SessionAction action = new SessionAction.Builder().addExtraAction(new Pair("actionName", "web_close")).addTimestamp("actionStartTime", this.networkTime.getSystemOrCachedTime()).build();
            this.sessionActionList.add(action);
            FallbackLoginViewModel model = this.viewModel;
            model.getClass();
            GenerateRemReport.addSessionAction(this, action, FallbackLoginViewModel.getReportKey());
        } catch (ASDKException e) {
            AsdkLog.i(e.getMessage());
        }
    }
}
