/*
 * Shows the data saver screen: an on/off switch for optimization, the cache percentage summary and
 * this month's saved data, with rough counts of emails, web pages and videos that amount would
 * cover. Config and injection are set up in onCreate. Each onResume shows the savings value
 * UIHelper already holds, then starts a MonthlyStatsTask whose onPostExecute calls updateSavings
 * again with the loaded figure. A change to the cache percentage preference refreshes its summary
 * through onSharedPreferenceChanged. Subclasses supply the activity opened when the clickable
 * header is tapped.
 */
package com.velledex.cacheengine.app.datasaver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.app.SimpleBaseActivity;
import com.velledex.cacheengine.AppComponent;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.MoboConfigInstance;

import datasource.AccountStats;
import datasource.DataSourceFactory;

import objectstore.ObjectStoreManager2;
import org.slf4j.Logger;

import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.TextUtils2;

import app.cache3.CacheUsage;

import app.resources3.IdRes;
import app.resources3.LayoutRes;
import app.resources3.StringIds;
import app.resources3.DrawableIds;

/**
 * Abstract so each subclass can choose, through getCacheFrontActivity, which activity the header
 * tap opens.
 */
public abstract class SimpleDataSaverActivity extends SimpleBaseActivity {

    private FeatureUIConfig.DataDoubleFeatureUIConfig featureUIConfig;
    protected LinearLayout savingsLayout;
    protected View marginView;
    protected TextView savingsTextView;
    MonthlyStatsTask monthlyStatsTask;


    public abstract Class getCacheFrontActivity();


    public final void updateCachePercentSummary() {
        // When the config hides the cache usage setting, the summary and the CACHE_PERCENT copy
        // are both left untouched.
        if (featureUIConfig.isHideSettingCacheUsage()) return;

        // get the updated label
        @SuppressWarnings("deprecation")
        ListPreference cachePctPref = (ListPreference) ((PreferenceFragmentCompat) getSupportFragmentManager()
                .findFragmentById(IdRes.simple_data_saver_preference_fragment_id))
                .findPreference(PrefKey.CACHE_PERCENTAGE_NEW.getKey());
        // The list preference stores its value as a string, so it is parsed here; for example "30"
        // gives 30, while a missing or non-numeric value falls back to 50.
        final String currentPctValue = moboSharedPrefs.getString(PrefKey.CACHE_PERCENTAGE_NEW);

        int pct;
        try {
            pct = Integer.parseInt(currentPctValue);
        } catch (Exception e) {
            LOGGER.warn("updateCachePercentSummary - couldn't parse " + currentPctValue + ": " + e);
            pct = 50;
        }

        cachePctPref.setSummary(pct + "%%");
        // Keeps an int copy of the chosen percentage under a second key, for readers that want a
        // number rather than the list's string.
        moboSharedPrefs.putInt(PrefKey.CACHE_PERCENT, pct);
    }

    public final void updateOnOffButton() {
        if (featureManager.isOptimizeOn())
            setOnOffButtonOn();
        else
            setOnOffButtonOff();
    }

    @Override
    public String getBaseTitle() {
        return featureUIConfig.getFeatureTitle();
    }

    @Override
    public int getContentView() {
        return LayoutRes.simple_data_saver_activity;
    }

    @Override
    public FeatureUIConfig.BaseFeatureUIConfig getFeatureUIConfig() {
        return featureUIConfig;
    }


    @Override
    public void onButtonStateChanged(boolean enabled) {
        featureManager.setOptimizeEnabled(enabled);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Loaded before super.onCreate so getBaseTitle and getFeatureUIConfig already have a value
        // if the base class calls them while it sets up.
        featureUIConfig = MoboConfigInstance.get().getGlobal().getFeatureUI().getDataDoublerFeatureUI();

        super.onCreate(savedInstanceState);
        ((AppComponent) ComponentProvider.INSTANCE.get(getApplicationContext()).getComponent()).inject(this);

        updateOnOffButton();

        savingsLayout = (LinearLayout) findViewById(IdRes.simple_data_saver_activity_savings_layout);
        marginView = findViewById(IdRes.simple_parent_activity_gray_margin);
        savingsTextView = (TextView) findViewById(IdRes.simple_data_saver_activity_savings_textview);

        firstIcon.setImageResource(DrawableIds.data_saver_vise);

        // Only a clickable config makes the whole container a link to the subclass's cache
        // activity.
        if (featureUIConfig.isClickable()) {
            ViewGroup container = (ViewGroup) findViewById(IdRes.simple_parent_activity_viewgroup);
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent startActivityIntent = new Intent(v.getContext(), getCacheFrontActivity());
                    startActivity(startActivityIntent);
                }
            });

        }

    }


    @Override
    public void onResume() {
        super.onResume();

        // A new task is made on every resume, so the monthly figures are reloaded each time the
        // screen comes back.
        monthlyStatsTask = new MonthlyStatsTask(
                this, LOGGER, moboSharedPrefs, dataUsageDataSourceFactory,
                objectStoreManager, domainBlacklistDataSourceFactory, cacheUsage);
        monthlyStatsTask.execute();
        updateOnOffButton();
        updateCachePercentSummary();
        // Shows the value UIHelper already has at once; the task's result replaces it when loading
        // finishes.
        updateSavings(UIHelper.getMonthlyDataSavings());
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        // The key is compared without regard to case, and only the cache percentage key needs work
        // here.
        if (key.equalsIgnoreCase(PrefKey.CACHE_PERCENTAGE_NEW.getKey()))
            updateCachePercentSummary();
        // else - nothing to update here
    }


    /**
     * The argument is a humanized byte count such as "12 MB", not an email address; the first word
     * fills the large text and the second fills the unit text. Input with fewer than two
     * space-separated words changes nothing.
     */
    public void updateSavings(String email) {


        String[] parts = email.split(" ");
        if (parts.length >= 2) {
            String value = parts[0];
            String unit = parts[1];
            firstIconTextLarge.setText(value);
            firstIconTextSmall.setText(String.format(getString(StringIds.data_savings_unit_saved), unit));

            // The whole string, number and unit together, is turned back into a byte count using
            // the activity's data units.
            long usageBytes = TextUtils2.parseScaledValue(email, getDataUnits());

            final long bytesPerJpegMedium = 50000L;
            final long bytesPerWebPage = 750000L;
            final long bytesPerVideo = 7000000L;

            // Integer division rounds down; for example 10,000,000 bytes gives 200 emails, 13 web
            // pages and 1 video.
            final long savedEmails = usageBytes / bytesPerJpegMedium;
            final long savedWebPages = usageBytes / bytesPerWebPage;
            final long savedVideos = usageBytes / bytesPerVideo;

            // The checks below use "greater than", so a line appears only for a count of 3 or
            // more; in the example above the video line is left out.
            final long EMAIL_THRESHOLD = 2;
            final long WEBPAGE_THRESHOLD = 2;
            final long VIDEO_THRESHOLD = 2;

            String saveAmountString = "";
            if (savedEmails > EMAIL_THRESHOLD) {
                saveAmountString += "\n" + String.format(getString(StringIds.data_savings_more_emails), savedEmails);
            }
            if (savedWebPages > WEBPAGE_THRESHOLD) {
                saveAmountString += "\n" + String.format(getString(StringIds.data_savings_more_web_pages), savedWebPages);
            }
            if (savedVideos > VIDEO_THRESHOLD) {
                saveAmountString += "\n" + String.format(getString(StringIds.data_savings_more_videos), savedVideos);
            }

            // When no count passes its threshold, the savings box and its gray margin are hidden
            // instead of showing only a heading.
            if (saveAmountString.length() > 0) {
                saveAmountString = getString(StringIds.these_savings) + saveAmountString;

                savingsTextView.setText(saveAmountString);
                savingsLayout.setVisibility(View.VISIBLE);
                marginView.setVisibility(View.VISIBLE);
            } else {
                savingsLayout.setVisibility(View.GONE);
                marginView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Inner (not static) class, so it can call the enclosing activity's updateSavings when loading
     * ends.
     */
    public class MonthlyStatsTask extends UIHelper.StatsLoaderTask {

        public MonthlyStatsTask(Context ctx, Logger LOGGER, PreferenceApi moboSharedPrefs, DataSourceFactory dataUsageDataSourceFactory, ObjectStoreManager2 objectStoreManager, AccountStats accountStats, CacheUsage cacheUsage) {
            super(ctx, LOGGER, moboSharedPrefs, dataUsageDataSourceFactory, objectStoreManager, accountStats, false, false, cacheUsage);
        }

        public void showStats(String humanizedByteCount) {
            updateSavings(humanizedByteCount);
        }

        @Override
        public void onPostExecute(Object string) {
            // The loader's result is cast to String, so it must be the humanized byte count that
            // updateSavings splits.
            showStats((String) string);
        }
    }

}
