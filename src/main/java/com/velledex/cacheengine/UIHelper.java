/*
 * Holds UI helpers built around a set of statistics values kept in static fields. StatsLoaderTask
 * fills those fields on a background thread from a StatsReportBuilder and StatsLoader. The getters
 * read the fields back, and replacePlaceholders reads them by reflecting over this class, so a
 * text can embed tokens such as %%monthlyDataSavings%%. The remaining helpers build dialogs from
 * layout resources and turn URL spans into clicks that open an in-app web view or an external
 * browser, depending on configuration. They also configure a WebView and hide the soft keyboard.
 * Until a task writes them, the fields hold the defaults declared here.
 */
package com.velledex.cacheengine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import app.cache3.CacheUsage;
import app.core.Preconditions2;
import app.core.PreferenceApi;
import app.core.TextUtils2;
import app.core.WifiSessionCounts;
import app.accounts.factory.AccountLookupFactory;
import app.resources3.IdRes;
import app.resources3.LayoutRes;
import app.resources3.StyleRes;
import app.stats.StatsReportBuilder;
import app.stats.StatsLoader;

import com.velledex.apache.commons.StringUtils;
import com.velledex.cacheengine.app.main.web.WebViewActivity;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;

import datasource.AccountStats;
import datasource.DataSourceFactory;
import objectstore.ObjectStoreManager2;

import java.lang.reflect.Field;
import java.net.MalformedURLException;

import org.slf4j.Logger;

public class UIHelper {

    protected static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(UIHelper.class.getSimpleName());
    /**
     * The application-name token; createMessageDialog replaces this literal with the app label.
     */
    public static final String[] placeholders = { "%%APPNAME%%" };

    /**
     * Each field's name is also its placeholder token in replacePlaceholders, so renaming a field
     * changes which %%name%% text it fills.
     */
    protected static String monthlyDataSavings = "";
    protected static String maliciousSitesBlocked = "";
    protected static String safeWebRequestsScanned = "0";

    protected static String protectedWifiSessionsLastPeriod = "0";
    protected static String unProtectedWifiSessionsLastPeriod = "0";
    protected static String totalWifiSessionsLastPeriod = "0";

    protected static String wifiBytesProtectedLastPeriod = "0";
    /**
     * Long fields whose names contain units[0] are formatted with formatCountWithUnit when
     * substituted by replacePlaceholders. Other long fields are inserted as plain numbers.
     */
    protected static long websitesProtectedLastPeriod = 0;
    protected static long appsProtectedLastPeriod = 0;

    /**
     * Written by updateBoostedPeriodStats and updateAllTimeStats. A performance-increase field
     * keeps its previous value whenever the matching total is 0.
     */
    protected static double boostedPerformanceIncrease = 0.0;
    protected static double boostedPerformanceIncreaseAllTime = 0.0;
    protected static long boostedBytesLastPeriod = 0;
    protected static long totalBytesLastPeriod = 0;
    protected static long boostedBytesAllTime = 0;
    protected static long totalBytesAllTime = 0;

    protected static String protectedWifiSessionsAllTime = "0";
    protected static String unProtectedWifiSessionsAllTime = "0";
    protected static String totalWifiSessionsAllTime = "0";

    protected static String wifiBytesProtectedAllTime = "0";
    protected static long websitesProtectedAllTime = 0;
    protected static long appsProtectedAllTime = 0;

    protected static String totalWifiSessionsAcceleratedAllTime = "0";
    protected static String totalWifiSessionsAcceleratedLastPeriod = "0";

    /**
     * Swaps a URLSpan for a ClickableSpan over the same range with the same flags, so taps go
     * through openLink. Start, end and flags are read before removeSpan, because after removal the
     * builder no longer reports them for that span.
     */
    public static void replaceUrlSpan(SpannableStringBuilder builder, final URLSpan span, final Activity activity) {
        int start = builder.getSpanStart(span);
        int end = builder.getSpanEnd(span);
        int flags = builder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                final String url = span.getURL();
                try {
                    // Constructing a java.net.URL only checks the syntax. A malformed URL skips
                    // openLink, goes to Preconditions2.check with a false condition and is logged.
                    new java.net.URL(url);
                    openLink(url, activity);
                } catch (MalformedURLException e) {
                    Preconditions2.check(false, "URL is malformed" + url);
                    LOGGER.error("URL is malformed: {}", url);
                }
            }
        };
        builder.setSpan(clickable, start, end, flags);
        builder.removeSpan(span);
    }

    public static boolean isNotBlank(String next) {
        return UiHelper.isNotBlank(next);
    }

    // Replaces %%fieldName%% tokens with the values of this class's static fields.
    public static String replacePlaceholders(String next, String[] units) {
        // Returns null for null or empty input. Each declared field of UIHelper is checked,
        // including LOGGER and placeholders, and a matching token is replaced by String.valueOf of
        // the field's static value. For example, with monthlyDataSavings set to "2 MB", "Saved
        // %%monthlyDataSavings%%" becomes "Saved 2 MB".
        if (StringUtils.isEmpty(next)) {
            return null;
        }
        for (Field field : UIHelper.class.getDeclaredFields()) {
            if (next.contains("%%" + field.getName() + "%%")) {
                String value;
                try {
                    field.setAccessible(true);
                    Object val = field.get(null);
                    // units must have at least one element whenever a long field's token appears,
                    // because units[0] is read then. Both units[0] and its lowercase form are
                    // tested against the field name.
                    if (val instanceof Long && (field.getName().contains(units[0]) ||
                            (field.getName().contains(units[0].toLowerCase())))) {
                        boolean abbreviate = true;
                        val = TextUtils2.formatCountWithUnit(field.getLong(null), abbreviate, units);
                    }
                    value = String.valueOf(val);
                } catch (IllegalAccessException e) {
                    // Rethrown unchecked, so callers see an IllegalStateException carrying only
                    // the message text.
                    throw new IllegalStateException(e.getMessage());
                }
                // String.replace fills every occurrence, so a token repeated in the text is
                // substituted each time.
                next = next.replace("%%" + field.getName() + "%%", value);
            }
        }
        return next;
    }

    /**
     * Turns on JavaScript, DOM storage, zoom with on-screen controls and automatic image loading.
     * File access is turned off, and LOAD_NO_CACHE makes each load skip the WebView cache.
     */
    public static void configureWebView(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    /**
     * The title is the app label, and the next button opens the system battery-optimization
     * settings. The returned dialog is already showing.
     */
    public static AlertDialog showBatterySaverDialog(final Context context) {
        AlertDialog dialog = createMessageDialog(context, StyleRes.myDialog,
                LayoutRes.add_security_dialog_title, IdRes.add_security_dialog_title_text,
                CacheInitializer.getAppLabel(context),
                LayoutRes.battery_saver_disabled_dialog, IdRes.dialog_description,
                LocalizedTextConfig.get(
                        LocalizedTextConfig.CustomizableStrings.batterySaverReenableDetailed.name()),
                IdRes.dialog_next_button,
                new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
                IdRes.dialog_cancel_button, true);
        dialog.show();
        return dialog;
    }

    /**
     * Uses the same layouts as the battery dialog, with configured title and text. The next button
     * names the system data-usage activity explicitly, so startActivity throws
     * ActivityNotFoundException on a device without that activity.
     */
    public static AlertDialog showDataBlockedDialog(final Context context) {
        AlertDialog dialog = createMessageDialog(context, StyleRes.myDialog,
                LayoutRes.add_security_dialog_title, IdRes.add_security_dialog_title_text,
                LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.dataBlockedTitle.name()),
                LayoutRes.battery_saver_disabled_dialog, IdRes.dialog_description,
                LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.dataBlockedDetailed.name()),
                IdRes.dialog_next_button,
                new Intent().setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity")),
                IdRes.dialog_cancel_button, true);
        dialog.show();
        return dialog;
    }

    /**
     * A null result from getBoostedBytes leaves all three period fields unchanged. A total of 0
     * stores the byte counts but keeps the previous boostedPerformanceIncrease.
     */
    public static void updateBoostedPeriodStats(StatsReportBuilder statsCalculator, int days, Logger logger) {
        StatsReportBuilder.DataPair wifiBoostedBytesInfo = statsCalculator.getBoostedBytes(days);
        if (wifiBoostedBytesInfo != null) {
            boostedBytesLastPeriod = wifiBoostedBytesInfo.getBoosted();
            totalBytesLastPeriod = wifiBoostedBytesInfo.getTotal();
            if (totalBytesLastPeriod != 0) {
                boostedPerformanceIncrease = wifiBoostedBytesInfo.getPerformanceIncrease();
                logger.warn("DTSTAT: PerformanceIncrease: {}", boostedPerformanceIncrease);
            } else {
                logger.warn("Last period total bytes not available");
            }
        } else {
            logger.warn("wifiBoostedBytesInfo is null, not updating wi-fi boosted bytes info");
        }
    }

    /**
     * Passing null instead of a day count asks getBoostedBytes for all-time figures. The same null
     * and zero-total rules apply to the AllTime fields.
     */
    public static void updateAllTimeStats(StatsReportBuilder statsCalculator, Logger logger) {
        StatsReportBuilder.DataPair wifiBoostedBytesAllTimeInfo = statsCalculator.getBoostedBytes(null);
        if (wifiBoostedBytesAllTimeInfo != null) {
            boostedBytesAllTime = wifiBoostedBytesAllTimeInfo.getBoosted();
            totalBytesAllTime = wifiBoostedBytesAllTimeInfo.getTotal();
            logger.warn("DTSTAT: All time boostedBytes: {} totalBytes: {}", boostedBytesAllTime, totalBytesAllTime);
            if (totalBytesAllTime != 0) {
                boostedPerformanceIncreaseAllTime = wifiBoostedBytesAllTimeInfo
                        .getPerformanceIncrease();
                logger.warn("DTSTAT: PerformanceIncreaseAllTime: {}", boostedPerformanceIncreaseAllTime);
            } else {
                logger.warn("All time total bytes not available");
            }
        } else {
            logger.warn("All time wifiBoostedBytesInfo is null, not updating wi-fi boosted bytes info");
        }
    }

    /**
     * days decides which fields are written: a number fills the LastPeriod strings, and null fills
     * the AllTime strings. The total is protected plus unprotected sessions, so 3 and 5 give "8".
     * Accelerated sessions are stored separately and not added to the total.
     */
    public static void updateWifiSessionCounts(DataSourceFactory dataSource, Integer days, Logger logger) {
        WifiSessionCounts stats = StatsLoader.loadStats(dataSource, days, logger);
        if (days != null) {
            protectedWifiSessionsLastPeriod = String.valueOf(stats.getProtectedSessions());
            unProtectedWifiSessionsLastPeriod = String.valueOf(stats.getUnprotectedSessions());
            totalWifiSessionsLastPeriod = String.valueOf(stats.getProtectedSessions() + stats.getUnprotectedSessions());
            totalWifiSessionsAcceleratedLastPeriod = String.valueOf(stats.getAcceleratedSessions());
            logger.warn("DTSTAT: updateWifiSessionCounts() days=" + days
                    + "\nprotectedWifiSessionsLastPeriod=" + protectedWifiSessionsLastPeriod
                    + "\nunProtectedWifiSessionsLastPeriod = " + unProtectedWifiSessionsLastPeriod
                    + "\ntotalWifiSessionsLastPeriod = " + totalWifiSessionsLastPeriod
                    + "\ntotalWifiSessionsAcceleratedLastPeriod = " + totalWifiSessionsAcceleratedLastPeriod);
        } else {
            protectedWifiSessionsAllTime = String.valueOf(stats.getProtectedSessions());
            unProtectedWifiSessionsAllTime = String.valueOf(stats.getUnprotectedSessions());
            totalWifiSessionsAllTime = String.valueOf(stats.getProtectedSessions() + stats.getUnprotectedSessions());
            totalWifiSessionsAcceleratedAllTime = String.valueOf(stats.getAcceleratedSessions());
            logger.warn("DTSTAT: updateWifiSessionCounts() days=NULL"
                    + "\nprotectedWifiSessionsAllTime=" + protectedWifiSessionsAllTime
                    + "\nunProtectedWifiSessionsAllTime = " + unProtectedWifiSessionsAllTime
                    + "\ntotalWifiSessionsAllTime = " + totalWifiSessionsAllTime
                    + "\ntotalWifiSessionsAcceleratedAllTime = " + totalWifiSessionsAcceleratedAllTime);
        }
    }

    public static void refreshAllTimeStats(StatsReportBuilder statsCalculator, Logger logger) {
        updateAllTimeStats(statsCalculator, logger);
    }

    public static long getAppsProtectedFromStats(StatsReportBuilder statsCalculator, boolean allTime) {
        return statsCalculator.countAppsProtected(allTime);
    }

    public static long fetchWebsitesProtected(StatsReportBuilder statsCalculator, boolean allTime) {
        return statsCalculator.countBrowserSites(allTime);
    }

    /**
     * When allTime is true, null is passed as the range; otherwise the configured maximum server
     * quota range is used. The resulting count is formatted with the given units.
     */
    public static String getWifiBytesProtectedFromStats(StatsReportBuilder statsCalculator, boolean allTime,
            String[] units) {
        boolean abbreviate = true;
        String sites = TextUtils2.formatCountWithUnit(
                statsCalculator.computeWifiBytesProtected(
                        allTime ? null : MoboConfigInstance.get().getGlobal().getMaxServerQuotaRange()),
                abbreviate, units);
        return sites;
    }

    public static Spanned toHtml(String text) {
        // Empty or missing text that StringUtils.i accepts becomes an empty Spanned rather than reaching
        // Html.fromHtml.
        return Html.fromHtml(StringUtils.isEmpty(text) ? "" : text);
    }

    public static String getMaliciousSitesBlocked() {
        return maliciousSitesBlocked;
    }

    /**
     * Like the other paired getters below, returns the AllTime field when allTime is true and the
     * LastPeriod field otherwise. Nothing is recomputed here.
     */
    public static long getAppsProtectedCount(boolean allTime) {
        if (allTime) {
            return appsProtectedAllTime;
        } else {
            return appsProtectedLastPeriod;
        }
    }

    public static String getWifiBytesProtected(boolean allTime) {
        if (allTime) {
            return wifiBytesProtectedAllTime;
        } else {
            return wifiBytesProtectedLastPeriod;
        }
    }

    public static long getWebsitesProtected(boolean allTime) {
        if (allTime) {
            return websitesProtectedAllTime;
        } else {
            return websitesProtectedLastPeriod;
        }
    }

    public static String getMonthlyDataSavings() {
        return monthlyDataSavings;
    }

    public static String getSafeWebRequestsScanned() {
        return safeWebRequestsScanned;
    }

    public static String getProtectedWifiSessions(boolean allTime) {
        if (allTime) {
            return protectedWifiSessionsAllTime;
        } else {
            return protectedWifiSessionsLastPeriod;
        }
    }

    public static String getUnProtectedWifiSessions(boolean allTime) {
        if (allTime) {
            return unProtectedWifiSessionsAllTime;
        } else {
            return unProtectedWifiSessionsLastPeriod;
        }
    }

    public static String getTotalWifiSessionsAccelerated(boolean allTime) {
        if (allTime) {
            return totalWifiSessionsAcceleratedAllTime;
        } else {
            return totalWifiSessionsAcceleratedLastPeriod;
        }
    }

    public static double getBoostedPerformanceIncrease() {
        return boostedPerformanceIncrease;
    }

    public static double getBoostedPerformanceIncreaseAllTime() {
        return boostedPerformanceIncreaseAllTime;
    }

    /**
     * Formats with the caller's units through formatCountWithUnit. The two text getters after it
     * use formatBytes and take no units.
     */
    public static String getBoostedBytesLastPeriodFormatted(final String[] units) {
        boolean abbreviate = true;
        return TextUtils2.formatCountWithUnit(boostedBytesLastPeriod, abbreviate, units);
    }

    public static String getBoostedBytesAllTimeText() {
        return TextUtils2.formatBytes(boostedBytesAllTime);
    }

    public static String getBoostedBytesLastPeriodText() {
        return TextUtils2.formatBytes(boostedBytesLastPeriod);
    }

    /**
     * Background task that refreshes the static fields in doInBackground. allTimeEnabled decides
     * whether the AllTime fields are updated, and scanRequested decides whether the
     * scanned-request count is.
     */
    public abstract static class StatsLoaderTask extends AsyncTask {

        public final Context context;
        public final Logger logger;
        public final PreferenceApi appSettings;
        public final DataSourceFactory dataSource;
        public final ObjectStoreManager2 managerHub;
        public final AccountStats accountStats;
        public boolean scanRequested;
        public boolean allTimeEnabled;
        public final CacheUsage sessionTracker;

        public StatsLoaderTask(Context context, Logger logger, PreferenceApi appSettings, DataSourceFactory dataSource,
                ObjectStoreManager2 managerHub, AccountStats accountStats, boolean scanRequested, boolean allTimeEnabled,
                CacheUsage sessionTracker) {
            this.context = context;
            this.logger = logger;
            this.appSettings = appSettings;
            this.dataSource = dataSource;
            this.managerHub = managerHub;
            this.accountStats = accountStats;
            this.scanRequested = scanRequested;
            this.allTimeEnabled = allTimeEnabled;
            this.sessionTracker = sessionTracker;
        }

        @Override
        public String doInBackground(Object... objects) {
            StatsReportBuilder statsCalculator = createStatsCalculator(context, appSettings, dataSource,
                    accountStats, managerHub, sessionTracker);
            // The builder's units are converted to an array once and reused for every formatting
            // call in this run.
            String[] units = (String[]) StatsReportBuilder.units.toArray(new String[] {});
            monthlyDataSavings = statsCalculator.formatMonthlySavings(units);
            // The configured reporting period in days is passed to every last-period figure below,
            // so they all cover the same number of days.
            int currentConfigPeriod = MoboConfigInstance.get().getGlobal().getWifiSessionsReportingPeriodDays();

            updateWifiSessionCounts(dataSource, currentConfigPeriod, logger);
            if (allTimeEnabled) {
                updateWifiSessionCounts(dataSource, null, logger);
            }

            wifiBytesProtectedLastPeriod = getWifiBytesProtectedFromStats(statsCalculator, false, units);
            appsProtectedLastPeriod = getAppsProtectedFromStats(statsCalculator, false);
            websitesProtectedLastPeriod = fetchWebsitesProtected(statsCalculator, false);

            if (allTimeEnabled) {
                wifiBytesProtectedAllTime = getWifiBytesProtectedFromStats(statsCalculator, true, units);
                appsProtectedAllTime = getAppsProtectedFromStats(statsCalculator, true);
                websitesProtectedAllTime = fetchWebsitesProtected(statsCalculator, true);
            }

            // Refreshed only when accountStats is set. Otherwise maliciousSitesBlocked keeps its
            // previous value, which starts as an empty string.
            if (accountStats != null) {
                maliciousSitesBlocked = String.valueOf(statsCalculator.countBlockedSites(currentConfigPeriod));
            }
            // Without scanRequested, safeWebRequestsScanned keeps its previous value, which starts
            // as "0".
            if (scanRequested) {
                safeWebRequestsScanned = String.valueOf(statsCalculator.countRequestsScanned(currentConfigPeriod));
            }

            updateBoostedPeriodStats(statsCalculator, currentConfigPeriod, logger);
            if (allTimeEnabled) {
                refreshAllTimeStats(statsCalculator, logger);
            }

            // Returns the same monthly savings text that was stored in monthlyDataSavings at the
            // start of the run.
            return monthlyDataSavings;
        }
    }

    /**
     * Returned without being shown. Because it is not cancelable, the back key does not dismiss
     * it, so the caller must dismiss it.
     */
    public static Dialog createLoadingDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(context, StyleRes.myDialog));
        builder.setMessage(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.loading.name()));
        builder.setCancelable(false);
        return builder.create();
    }

    /**
     * Hands every argument to AccountLookupFactory and returns what its create method builds.
     * StatsLoaderTask calls this once per run.
     */
    public static StatsReportBuilder createStatsCalculator(Context context,
                                                                PreferenceApi appSettings, DataSourceFactory dataSource, AccountStats accountStats,
                                                                ObjectStoreManager2 managerHub, CacheUsage sessionTracker) {
        AccountLookupFactory accountLookupFactory = new AccountLookupFactory(context, appSettings, dataSource,
                accountStats,
                managerHub, sessionTracker);
        return accountLookupFactory.create();
    }

    /**
     * Every URLSpan is replaced so that taps go through openLink. LinkMovementMethod is what lets
     * a TextView deliver clicks to ClickableSpans.
     */
    public static void setLinkedText(TextView textView, CharSequence text, final Activity activity) {
        SpannableStringBuilder spanBuilder = new SpannableStringBuilder(text);
        Object[] spans = spanBuilder.getSpans(0, text.length(), URLSpan.class);
        for (final URLSpan span : ((URLSpan[])spans)) {
            LOGGER.warn("links detected: {}", span.getURL());
            replaceUrlSpan(spanBuilder, span, activity);
        }
        textView.setText(spanBuilder);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The displayInApp setting chooses between the in-app WebViewActivity and an ACTION_VIEW
     * intent. The intent throws ActivityNotFoundException when no installed app handles the URL.
     */
    public static void openLink(String url, Activity activity) {
        if (MoboConfigInstance.get().getGlobal().getExternalLinks().isDisplayInApp()) {
            WebViewActivity.launch(activity, url, "");
            LOGGER.warn("start webView for: {}", url);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
            LOGGER.warn("start browser for: {}", url);
        }
    }
    /**
     * With the secure feature enabled, returns the protected session count; otherwise it returns
     * the unprotected count. Either is followed by its localized label, and isAllTime picks
     * between the AllTime and LastPeriod values.
     */
    public static String getWifiSessionsText(PreferenceApi appSettings, boolean isAllTime) {
        if (MoboConfigInstance.get().getGlobal().getFeature().isSecureEnabled()) {
            return getProtectedWifiSessions(isAllTime) + " " +
                    LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.wifiSessionsProtected.name());
        } else {
            return getUnProtectedWifiSessions(isAllTime) + " " +
                    LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.wifiSessionsUnprotected.name());
        }
    }

    /**
     * The last-period form of getWifiSessionsText.
     */
    public static String getWifiSessionsSummary(PreferenceApi appSettings) {
        return getWifiSessionsText(appSettings, false);
    }

    /**
     * Inflates the title and body layouts and looks up views by id inside them. Any id missing
     * from its layout makes findViewById return null, and the following setText or
     * setOnClickListener throws. Title and message are parsed as HTML, and %%APPNAME%% in the
     * message becomes the app label. The next button starts nextButtonIntent and then dismisses;
     * cancel only dismisses. The dialog is returned without being shown.
     */
    public static AlertDialog createMessageDialog(final Context context, int themeStyle, int titleLayoutId,
                                                  int titleTextViewId, String title, int dialogLayoutId,
                                                  int dialogTextId, String message, int nextBtnId,
                                                  Intent nextButtonIntent, int cancelBtnId, boolean cancelable) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogTitle = inflater.inflate(titleLayoutId, null);
        TextView dialogTitleText = (TextView)dialogTitle.findViewById(titleTextViewId);
        dialogTitleText.setText(Html.fromHtml(title));
        View dialogView = inflater.inflate(dialogLayoutId, null);
        TextView dialogTextView = (TextView)dialogView.findViewById(dialogTextId);
        dialogTextView.setText(Html.fromHtml(
                message.replace("%%APPNAME%%", CacheInitializer.getAppLabel(context))));
        final AlertDialog dialog = new AlertDialog.Builder(
                new ContextThemeWrapper(context, themeStyle))
                .setCustomTitle(dialogTitle).setView(dialogView).setCancelable(cancelable).create();

        dialogView.findViewById(nextBtnId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(nextButtonIntent);
                dialog.dismiss();
            }
        });

        dialogView.findViewById(cancelBtnId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        return dialog;
    }

    /**
     * Returns early when there is no input method service or no input is active. A focused view
     * loses focus and its window token is used to hide the keyboard. Otherwise the token comes
     * from a new View that is not attached to any window, so it is null.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm == null || !imm.isActive()) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view != null) {
            view.clearFocus();
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } else {
            imm.hideSoftInputFromWindow(new View(activity).getWindowToken(), 0);
        }
    }

}
