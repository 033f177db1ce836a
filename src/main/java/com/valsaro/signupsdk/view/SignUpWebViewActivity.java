/*
 * Hosts the sign-up web page in a WebView and reports how it ends to the static response listener.
 * onCreate reads the "apiRequest" and "datToken" extras and wires a progress-reporting chrome
 * client, a cookie watcher and a SignUpWebViewClient that calls back into SignUpResponseHandler.
 * It then builds the URL and loads it with signed headers. Every load starts a fresh REM session
 * action builder, while sessionActions collects the REM actions of the current attempt and is
 * cleared on close, back and errors. pauseFlags links user actions to onPause: once bit 2 is set,
 * the next pause reports a user-closed error and finishes.
 */
package com.valsaro.signupsdk.view;

import app.auth.CookieWatcher;
import app.auth.ConsoleLoggingWebChromeClient;
import app.auth.SignUpUrlBuilder;
import app.auth.SignUpViewModel;
import app.auth.SignUpWebViewClient;
import app.auth.UrlPrefixProvider;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.ContentLoadingProgressBar;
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
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.popsigning.PopImpl;
import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics;
import com.valsaro.ras.utils.RasPrefs;
import com.valsaro.remmodule.GenerateRemReport;
import com.valsaro.signupsdk.model.SignUpAPIRequest;
import com.valsaro.signupsdk.responsecallbacklistener.SignUpResponseListener;
import com.velledex.cacheengine.R;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.Pair;
import io.reactivex.disposables.Disposable;

/**
 * This class contains all the configuration aspects for the entire life cycle of {@link WebView}
 * which is being used in the sign up flow.
 */

public class SignUpWebViewActivity extends AppCompatActivity {
    public WebView webView;
    public String datToken;
    /**
     * Recreated by beginApiAction for each load; SignUpResponseHandler adds the HTTP status to it
     * before building the api response action.
     */
    public SessionAction.Builder sessionActionBuilder;
    public NetworkTime networkTime;
    public Toolbar toolbar;
    public SignUpAPIRequest apiRequest;
    public ProgressBar progressBar;
    public ContentLoadingProgressBar loadingBar;
    public AlertDialog dialog;
    /**
     * Bit 1 is set when the user leaves the app; bit 2 is set when the user closes or backs out,
     * and makes onPause report USER_CLOSED_UI.
     */
    public int pauseFlags = 0;
    /**
     * Subscriptions started for this screen, such as the access-token request; onDestroy disposes
     * each one.
     */
    public final ArrayList<Disposable> disposables = new ArrayList<>();
    public RasPrefs rasPrefs;
    /**
     * Static, so it is shared by every instance and read by SignUpResponseHandler; it must be set
     * before the activity starts for any result to be delivered.
     */
    public static SignUpResponseListener responseListener;
    public ConsoleLoggingWebChromeClient chromeClient;
    public SignUpWebViewClient authController;
    public CookieWatcher cookieWatcher;
    public SignUpViewModel viewModel;
    /**
     * Session actions of the current attempt; the response handler adds api and web_close actions,
     * and close, back and failure paths clear it.
     */
    public final ArrayList<SessionAction> sessionActions = new ArrayList<>();

    /**
     * requestFeature must come before content is set, since Android rejects window features
     * requested after setContentView. The launch intent must carry an "apiRequest" parcelable,
     * because its OAuth parameters are read unconditionally when the web client is built.
     */
    @Override
    public final void onCreate(android.os.Bundle savedInstanceState) {
        this.getWindow().requestFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        KotlinExtenstionsKt.disableScreenShot(this);
        setContentView(R.layout.asdk_sign_up_web_view_activity);

        new AppLifeCycle().initializeAnalyticsSDK();
        TmoAnalytics.activityLaunch("SignUpWebViewActivity")
                .componentId(this.getClass().getName())
                .build();

        viewModel = new ViewModelProvider(this).get(SignUpViewModel.class);

        // A missing RasPrefs is only logged; rasPrefs then stays null for the response handler.
        try {
            rasPrefs = RasPrefs.getInstance();
        } catch (Exception e) {
            AsdkLog.e(e);
        }

        webView = findViewById(R.id.webview);
        toolbar = findViewById(R.id.toolbar);
        progressBar = findViewById(R.id.webview_progress_bar);
        loadingBar = findViewById(R.id.circular_progress_bar);

        // The toolbar, and with it the close item, appears only when the runtime enables it.
        if (RunTimeVariables.getInstance().isWebFlowToolbarVisibility()) {
            setSupportActionBar(toolbar);
            toolbar.setVisibility(View.VISIBLE);

            if (RunTimeVariables.getInstance().isWebFlowToolbarCustomized()) {
                toolbar.setBackgroundColor(RunTimeVariables.getInstance().getWebFlowToolbarColor());
            }
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            toolbar.setOnMenuItemClickListener(this::onCloseMenuItem);
        }

        Bundle params = getIntent().getExtras();
        if (params != null) {
            apiRequest = params.getParcelable("apiRequest");
            datToken = params.getString("datToken");
        }
        // The chrome client reports page progress to updateProgress, which drives the horizontal
        // progress bar.
        chromeClient = new ConsoleLoggingWebChromeClient(this::updateProgress);
        cookieWatcher = new CookieWatcher(new WebViewBridge(this));
        authController = new SignUpWebViewClient(
                cookieWatcher,
                new SignUpResponseHandler(this),
                getApplicationContext(),
                apiRequest.getOauthParameters(),
                datToken
        );
        int currentOrientation = getResources().getConfiguration().orientation;
        viewModel.configureWebView(webView, chromeClient, authController, currentOrientation);

        // A URL build failure becomes a MISSING_INPUT exception. It is caught by the outer catch,
        // reported to the listener, and the activity finishes.
        try {

            // networkTime must be set before loadSignUpUrl, because beginApiAction there reads it
            // for apiStartTime.
            networkTime = NetworkTime.getInstance();
            String url;
            try {
                url = SignUpUrlBuilder.build(apiRequest, RunTimeVariables.getInstance().getEnvironment(),
                        RunTimeVariables.getInstance().isAccessToken());
            } catch (ASDKException e) {
                AsdkLog.e(e);
                throw ExceptionHandler.getInstance()
                        .getCustomException(ExceptionCode.MISSING_INPUT, "url for signup is missing");
            }
            loadSignUpUrl(url);
        } catch (ASDKException ase) {
            AsdkLog.e(ase);
            reportError(ase);
            finish();
        }
    }

    /**
     * Sets bit 2 and clears the session actions before finish, so the pause that follows reports
     * USER_CLOSED_UI with no pending actions. Returns true for every item, consuming the click.
     */
    private boolean onCloseMenuItem(MenuItem item) {
        if (R.id.closeSignUp == item.getItemId()) {
            pauseFlags |= 2;
            AsdkLog.d("SignUp Close Button Pressed");
            sessionActions.clear();
            RunTimeVariables.getInstance().setWebFlowToolbarCloseIconClicked(true);
            TmoAnalytics.iconClickEvent("Close", "page", "SIGN_UP")
                    .action("Close")
                    .controlName("Close")
                    .build();
            finish();
        }
        return true;
    }

    private void updateProgress(int progress) {
        showProgress(progress);
    }

    /**
     * Loads the sign up url in the web view together with the headers required by the signup endpoint.
     *
     * @param url a string representing the url to load
     */
    public final void loadSignUpUrl(String url) {
        // Without a network the page is not loaded and no error is reported; the activity stays
        // open behind a dialog.
        if (!NetworkUtils.isNetworkAvailable()) {
            showErrorDialog(SignUpWebViewActivity.this, getResources().getString(R.string.app_name), getResources().getString(R.string.no_network_notice));
            return;
        }
        try {
            Context context = getApplicationContext();
            // The authorization header is the datToken extra as given, null if the extra was
            // absent.
            String authorization = datToken;
            HashMap<String, String> headers = new HashMap<>();
            String deviceAgent = "IAM_Device_Agent/2.0 Android/" + Build.VERSION.RELEASE;
            AsdkLog.v("result DEVICE_AGENT: " + deviceAgent);
            headers.put("asdkReqId", RunTimeVariables.getInstance().getClientId());
            headers.put("Device-Agent", deviceAgent);
            headers.put("accept-language", AppLocale.getValue(RunTimeVariables.getInstance().getLanguage()));
            headers.put("authorization", authorization);
            long secureTokenExpiryDays = RunTimeVariables.getInstance().getPopTokenTTL();
            PopImpl popimpl = new PopImpl(secureTokenExpiryDays);
            // signGetWithPop receives the url and the map while it holds only the four headers
            // above; x-device-id is added after the call.
            headers.put("x-authorization", popimpl.signGetWithPop(url, headers));
            headers.put("x-device-id", DeviceUtils.getDeviceIdEncrypted(context));

            AsdkLog.v("CookieWatcher: beforeLoad(\"" + url + "\")");
            AsdkLog.v(">>>>>>>>>>>> REQUEST");
            cookieWatcher.logCookies(url);
            AsdkLog.v(">>>>>>>>>>>>");
            // Starting the REM action before loadUrl puts apiStartTime ahead of the request.
            beginApiAction(url);
            webView.loadUrl(url, headers);
            SignUpViewModel.loadUrlWithHeaders(url, headers);
            UrlPrefixProvider provider;
            // Creates the shared UrlPrefixProvider once under the class lock, then clears its
            // prefix and records this url.
            synchronized (UrlPrefixProvider.class) {
                if (UrlPrefixProvider.instance == null) {
                    UrlPrefixProvider.instance = new UrlPrefixProvider();
                }
                provider = UrlPrefixProvider.instance;
            }
            provider.prefix = null;
            UrlPrefixProvider.getInstance().record(url);
        } catch (Exception e) {
            AsdkLog.e(e);
            reportError(e);
            finish();
        }
    }

    /**
     * Progress 0 shows the bar, and 100 hides it.
     */
    public final void showProgress(int progress) {
        // Values between 0 and 100 only move the bar, leaving its visibility as it was.
        if (progress == 0) {
            progressBar.setVisibility(View.VISIBLE);
        } else if (progress == 100) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        progressBar.setProgress(progress);
    }

    /**
     * Not cancelable, and OK only dismisses it. Kept in dialog so onDestroy can dismiss it if it
     * is still showing.
     */
    public final void showErrorDialog(Activity activity, String title, String reason) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(reason);
        builder.setPositiveButton(activity.getString(R.string.btn_ok), (dialog, which) -> dialog.dismiss());
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Bit 1 alone is only logged. Bit 2 stops loading, records the failure reason "User terminated
     * app", reports USER_CLOSED_UI and finishes.
     */
    @Override
    public final void onPause() {
        AsdkLog.d("Agent activity paused: " + ((pauseFlags & 2) != 0) + "/" + ((pauseFlags & 1) != 0));
        if ((pauseFlags & 2) != 0) {
            AsdkLog.d("Cancelling ongoing API call");
            if (webView != null) {
                webView.stopLoading();
            }
            try {
                // The exception from getCustomException is thrown and caught here so that
                // reportError receives it.
                throw ExceptionHandler.getInstance().getCustomException(ExceptionCode.USER_CLOSED_UI, ExceptionCode.USER_CLOSED_UI.getErrorDescription());
            } catch (Exception e) {
                AsdkLog.d("onPause Current signup page, finish()");
                GenerateRemReport.getPrimaryAppParams(viewModel.getRemPrefs()).setFAILUREREASON("User terminated app");
                reportError(e);
                finish();
            }
        }
        super.onPause();
        TmoAnalytics.pageViewStop("True Native", "SIGN_UP").componentId(this.getClass().getName()).build();
        AsdkLog.d("onPause");
    }

    @Override
    public final void onResume() {
        super.onResume();
        TmoAnalytics.pageViewStart("True Native", "SIGN_UP").componentId(this.getClass().getName()).build();
        TmoAnalytics.pageViewAdobe("True Native", "SIGN_UP").componentId(this.getClass().getName()).build();
    }

    /**
     * Refreshes networkTime each time the activity starts.
     */
    @Override
    public final void onStart() {
        super.onStart();
        networkTime = NetworkTime.getInstance();
    }

    @Override
    public final void onUserLeaveHint() {
        AsdkLog.d("onUserLeaveHint");
        // Leaving through Home or an app switch sets bit 1, which onPause only logs.
        pauseFlags |= 1;
        super.onUserLeaveHint();
    }

    /**
     * Dismissing the dialog keeps its window from outliving the activity, and disposing the
     * subscriptions stops pending work tied to this screen.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        for (Disposable disposable : disposables) disposable.dispose();
        TmoAnalytics.activityDestroy("SignUpWebViewActivity")
                .componentId(this.getClass().getName())
                .build();
    }

    /**
     * Back with web history goes back inside the page instead of leaving the activity. Bit 2 stays
     * set only when the key falls through. If apiRequest is null, the extras are re-read and the
     * key falls through to the default handling.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null && webView.canGoBack()) {
                pauseFlags |= 2;
                AsdkLog.d("onBackPressed");
                if (apiRequest != null) {
                    pauseFlags &= ~2;
                    webView.goBack();
                    return true;
                }
                Bundle params = getIntent().getExtras();
                if (params != null) {
                    apiRequest = params.getParcelable("apiRequest");
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sets bit 2 and clears sessionActions before the default handling finishes the activity, so
     * the following onPause reports USER_CLOSED_UI.
     */
    @Override
    public final void onBackPressed() {
        pauseFlags |= 2;
        AsdkLog.d("onBackPressed");
        sessionActions.clear();
        super.onBackPressed();
    }

    /**
     * A fresh builder replaces any earlier one, so extra actions from a previous load are dropped.
     * Throws when network time cannot be obtained; reportError passes an empty route when no load
     * began.
     */
    public final void beginApiAction(String url) throws CustomException.TimeNotAvailableException {
        sessionActionBuilder = new SessionAction.Builder();
        sessionActionBuilder.addExtraAction(
                new Pair("actionName", "SignUp"),
                new Pair("apiRoute", url),
                new Pair("apiProvider", "eui")
        ).addTimestamp("apiStartTime", networkTime.getSystemOrCachedTime());
    }

    /**
     * Assumes the close item is the first item in the inflated menu.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.signup_toolbar_menu, menu);
        if (RunTimeVariables.getInstance().isWebFlowToolbarCustomized()) {
            //Close icon in ToolBar
            MenuItem item = menu.getItem(0);
            item.setIcon(RunTimeVariables.getInstance().getWebFlowToolbarCloseIcon());
        }
        return true;
    }

    /**
     * Recording error in REM and passing it to the response listener.
     */
    public final void reportError(Exception e) {
        // With no earlier load, an action with an empty route is started so there is a builder to
        // report on. REM failures are only logged and do not stop the listener call below, and
        // recordCloseAction(true) empties sessionActions.
        try {
            AsdkLog.d("REM webview close event captured");
            if (sessionActionBuilder == null) {
                beginApiAction("");
            }
            GenerateRemReport.handleCheckedException(sessionActionBuilder, e, networkTime.getSystemOrCachedTime(), viewModel.getRemPrefs());
            GenerateRemReport.addSessionAction(getApplicationContext(), sessionActionBuilder.build(), viewModel.getRemPrefs());
            recordCloseAction(true);
        } catch (Exception ex) {
            AsdkLog.e(ex, "REM exception :" + ex.getMessage());
        }
        if (responseListener != null) {
            responseListener.onError(e);
        }
    }

    /**
     * Records a web close session action in REM.
     */
    public final void recordCloseAction(boolean clear) throws ASDKException {
        // Log session action
        SessionAction action = new SessionAction.Builder()
                .addExtraAction(new Pair("actionName", "web_close"))
                .addTimestamp("actionStartTime", networkTime.getSystemOrCachedTime())
                .build();
        // Failure paths pass true, emptying sessionActions instead of keeping the close action;
        // success passes false to append it. REM receives the action in both cases.
        if (clear) {
            sessionActions.clear();
        } else {
            sessionActions.add(action);
        }
        GenerateRemReport.addSessionAction(this, action, viewModel.getRemPrefs());
    }


}
