/*
 * Shows a web page inside the app under a branded progress bar. The address comes from the
 * intent's data URI when another app opens it, or else from the url and title extras set by
 * createIntent. Addresses with an http or https scheme load in the WebView, those ending in .pdf
 * through Google's document viewer, and other schemes go to external apps through an ACTION_VIEW
 * intent. A link containing the configured problem-report deep-link path opens in a fresh task and
 * ends this activity. The back key steps through page history before leaving.
 */
package com.velledex.cacheengine.app.main.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import javax.inject.Inject;
import org.apache.commons.lang3.StringUtils;
import com.velledex.cacheengine.AppComponent;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.app.main.base.BaseToolbarActivity;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;

import objectstore.ObjectStoreManager2;

import app.problemreport.ProblemReporterSubmitter;

import org.slf4j.Logger;

import app.core.PreferenceApi;

import app.cache3.ProblemReportService;

import app.resources3.IdRes;
import app.resources3.LayoutRes;
import app.resources3.MenuIds;

import webview.WebViewPresenter;
import webview.WebViewView;

/**
 * Activity displaying a webpage.
 */
public class WebViewActivity extends BaseToolbarActivity<WebViewView, WebViewPresenter> implements WebViewView {
    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(WebViewActivity.class.getName());
    public String pageTitle;
    public String url;
    public ProgressBar progressBar;
    public WebView webView;

    /**
     * These injected objects are used only in openDeepLink's fallback, as the receiver and
     * arguments of deepLinkRouter.submit; field injection leaves them null until
     * injectDependencies has run.
     */
    @Inject
    public ObjectStoreManager2 webRoute;
    @Inject
    public PreferenceApi linkResolver;
    @Inject
    public ProblemReportService deepLinkRouter;
    @Inject
    public ProblemReporterSubmitter analyticsTracker;
    @Inject
    public UiHelper sessionManager;

    @Override
    public int getLayoutId() {
        return LayoutRes.activity_webview_mobo;
    }


    @Override
    public void injectDependencies() {
        ((AppComponent) ComponentProvider.INSTANCE.getHolder(getApplicationContext()).getComponent()).inject(this);
    }


    @Override
    public WebViewPresenter createPresenter() {
        return new WebViewPresenter();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = (WebView) findViewById(IdRes.web_view);
        progressBar = (ProgressBar) findViewById(IdRes.progress_bar);

        // The drawable must be a LayerDrawable with the track at index 0 and the fill at index 1;
        // SRC_IN keeps each layer's shape but paints it in the branding color.
        LayerDrawable progressDrawable = (LayerDrawable) progressBar.getProgressDrawable();
        Drawable background = progressDrawable.getDrawable(0); // background layer
        Drawable progress = progressDrawable.getDrawable(1); // progress layer
        final BrandingConfig brandingConfig = MoboConfigInstance.get().getGlobal().getBrandingConfig();
        background.setColorFilter(Color.parseColor(brandingConfig.getForegroundLineDividerColorHex()), PorterDuff.Mode.SRC_IN);
        progress.setColorFilter(Color.parseColor(brandingConfig.getMainColorHex()), PorterDuff.Mode.SRC_IN);

        // url is set, this is a request from another app
        if (!StringUtils.isBlank(getIntent().getDataString())) {
            url = getIntent().getDataString();
        } else {
            pageTitle = getIntent().getStringExtra("title");
            url = getIntent().getStringExtra("url");
            setTitle(pageTitle);
        }

        WebSettings webSettings = webView.getSettings();

        // always load pages from the network
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new ProgressChromeClient());
        webView.setWebViewClient(new WebViewClient() {

            // NEW_TASK with CLEAR_TASK starts the handler in a fresh task; when no activity takes
            // the link, the problem-report service receives it instead.
            private void openDeepLink(final String returnUrl) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.setData(Uri.parse(returnUrl));
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    deepLinkRouter.submit(WebViewActivity.this, returnUrl, webRoute, linkResolver
                            , analyticsTracker, sessionManager);
                }
            }

            // Returning true tells the WebView the URL was handled here, which includes loading it
            // in the view itself so the progress reset and the pdf rewrite apply; a blank URL
            // returns false and is left to the WebView.
            private boolean shouldLoadUrl(final WebView view, String url) {
                if (StringUtils.isBlank(url)) {
                    return false;
                }

                String deepLinkProblemReportUrl = MoboConfigInstance.get().getGlobal().getProblemReportConfig().getDeepLinkPathSendProblemReport();
                // A plain substring match: any URL containing the configured path counts as the
                // problem-report deep link, and this activity closes after handing it off.
                if (deepLinkProblemReportUrl != null && url.contains(deepLinkProblemReportUrl)) {
                    openDeepLink(url);
                    finish();
                    return true;
                }

                // http(s) pages load in the web view, other schemes go to an external app.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    if (url.endsWith(".pdf")) {
                        // the web view cannot show pdf, use Google's pdf viewer.
                        url = "https://docs.google.com/viewer?url=" + url;
                    }
                    // The bar is reset and shown again because ProgressChromeClient hid it when
                    // the previous page reached 100.
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.VISIBLE);
                    view.loadUrl(url);
                    return true;
                }
                // Schemes such as mailto: or tel: go to an external app; if none opens, the false
                // result lets the WebView try the URL itself after the error toast.
                return openInExternalApp(url);
            }

            // Both overloads route to shouldLoadUrl; the WebResourceRequest one is called on newer
            // platform versions and the String one on older ones, so link handling is the same
            // either way.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return shouldLoadUrl(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                return shouldLoadUrl(view, url);
            }
        });
        progressBar.setMax(100);

        UIHelper.configureWebView(webView);
        progressBar.setProgress(0);

        // only http(s) pages load in the web view, other schemes go to an external app.
        if (isWebUrl(url)) {
            webView.loadUrl(url.endsWith(".pdf") ? "https://docs.google.com/viewer?url=" + url : url);
        } else if (!StringUtils.isBlank(url)) {
            openInExternalApp(url);
            finish();
        }
    }

    private static boolean isWebUrl(final String url) {
        if (StringUtils.isBlank(url)) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Back key goes back in the web view history, otherwise leaves the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here, so super.onKeyDown never sees it.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                this.onBackPressed();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * The menu item appears only when the open-in-browser text has a translation; true is returned
     * either way.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // open in browser only if there's translation text
        if (MoboConfigInstance.get().getLocalizedText().hasTranslation(LocalizedTextConfig.CustomizableStrings.openInBrowser)) {
            getMenuInflater().inflate(MenuIds.web, menu);
            MenuItem openInBrowser = menu.findItem(IdRes.action_open_in_browser);
            openInBrowser.setTitle(UIHelper.toHtml(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.openInBrowser.name())));
            openInBrowser.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // url is the field set in onCreate, not the page currently shown, so after
                    // navigating within the view this still opens the starting address.
                    if (StringUtils.isBlank(url)) {
                        showErrorToast();
                        return false;
                    } else {
                        return openInExternalApp(url);
                    }
                }
            });
        }

        return true;
    }

    /**
     * View intent for external apps.
     */
    public final boolean openInExternalApp(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
            return true;
        } catch (Exception e) {
            LOGGER.debug("Unable to open URL with ACTION_VIEW intent", e);
            showErrorToast();
            return false;
        }
    }


    /**
     * Receives the 0 to 100 values from ProgressChromeClient, matching the bar's max of 100.
     */
    public void setProgress2(int progress) {
        progressBar.setProgress(progress);
    }


    public final void showErrorToast() {
        Toast.makeText(WebViewActivity.this, LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.errorToastMessage.name()), Toast.LENGTH_SHORT).show();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * True when the back step was spent on the WebView's history; false means there was no earlier
     * page to return to.
     */
    @Override
    public boolean handleBack() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return false;
        }
    }


    @Override
    public boolean showToolbarMenu() {
        return false;
    }


    /**
     * FLAG_ACTIVITY_NEW_TASK allows starting this intent from a Context that is not an Activity.
     */
    public static Intent createIntent(Context context, String url, String title) {
        Intent i = new Intent(context, WebViewActivity.class);
        i.putExtra("url", url);
        i.putExtra("title", title);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    public static void launch(Activity activity, String url, String title) {
        Intent intent = createIntent(activity, url, title);
        activity.startActivity(intent);
    }

    /**
     * Feeds load progress to the bar, hiding it at 100, and replaces the toolbar title with each
     * page's title, overriding any title extra.
     */
    public class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            setProgress2(newProgress);

            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            setTitle(title);
        }
    }
}
