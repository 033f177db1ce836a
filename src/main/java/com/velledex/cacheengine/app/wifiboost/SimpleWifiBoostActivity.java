/*
 * Shows the Wi-Fi boost screen on top of SimpleBaseActivity, filling the inherited widgets with
 * boost figures and driving the on/off switch through featureManager. Turning boost on goes
 * through a validator that refuses and explains when the injected ProxyTracker is not running.
 * onCreate loads the feature UI config before super.onCreate, so getFeatureUIConfig and
 * getBaseTitle already have a value if the base class calls them during its own setup. onResume
 * first refreshes from the current values, then starts a background MonthlyStatsTask, whose finish
 * refreshes the large counter and the percentage again.
 */
package com.velledex.cacheengine.app.wifiboost;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.AppComponent;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.app.SimpleBaseActivity;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;

import datasource.DataSourceFactory;
import datasource.AccountStats;
import java.util.Locale;

import javax.inject.Inject;

import org.slf4j.Logger;

import app.dcp.ProxyTracker;

import app.core.ValueGetter;
import app.core.PreferenceApi;

import app.cache3.CacheUsage;

import app.resources3.DrawableIds;
import app.resources3.IdRes;
import app.resources3.LayoutRes;

import objectstore.ObjectStoreManager2;
import versions.VersionNames;

public abstract class SimpleWifiBoostActivity extends SimpleBaseActivity {

    /**
     * These three views are looked up in onCreate after super.onCreate, and the refresh methods in
     * onResume expect them to be set.
     */
    protected TextView percentageIncrease;
    protected TextView mbBoosted;
    protected TextView mbBoostedUnits;
    private FeatureUIConfig.WifiBoostFeatureUIConfig featureUIConfig;
    @Inject
    protected ProxyTracker pathManager;
    /**
     * A new task is created on every resume, and only the latest one is kept here.
     */
    private MonthlyStatsTask monthlyStatsTask;

    /**
     * The returned transform passes the requested state through unchanged, except when turning on
     * while the tracker is not running. In that case it shows a non-cancelable dialog and returns
     * false, and the OK button sets bonding off again with no transform.
     */
    public static ValueGetter makeWifiBoostValidator(final ProxyTracker pathManager, final Activity activity, final FeatureManager featureManager) {
        return new ValueGetter() {
            public Boolean validate(Boolean newValue) {
                if (newValue && !pathManager.isRunning()) {
                    // Explain why boosting cannot be turned on.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    // The localized message gets two version names: the Lollipop name first, then
                    // the name of the device's current SDK level.
                    final String msg = String.format(
                            LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.bondUnsupportedMessage.name()),
                            VersionNames.nameOf(Build.VERSION_CODES.LOLLIPOP),
                            VersionNames.nameOf(Build.VERSION.SDK_INT));
                    builder.setTitle(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.bondUnsupportedTitle.name())).setCancelable(false)
                            .setMessage(msg)
                            .setPositiveButton(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.promptButtonOK.name()), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            featureManager.setBondEnabledWithTransform(false, null);
                        }
                    });
                    builder.show();
                    // Returning false makes the requested "on" become "off" before featureManager
                    // applies it.
                    return false;
                }
                return newValue;
            }

            @Override
            public Object func(Object o) {
                return validate((Boolean) o);
            }
        };
    }

    public final void refreshLargeText() {
        // The count comes from UIHelper, and the view is inherited from the base activity.
        firstIconTextLarge.setText(String.valueOf(UIHelper.getTotalWifiSessionsAccelerated(false)));
    }

    @Override
    public int getContentView() {
        return LayoutRes.simple_wifi_boost_activity;
    }

    @Override
    public FeatureUIConfig.BaseFeatureUIConfig getFeatureUIConfig() {
        return featureUIConfig;
    }

    @Override
    public String getBaseTitle() {
        return featureUIConfig.getFeatureTitle();
    }

    public final void refreshBoostedAmount() {
        String[] amountBoosted;
        // Amount and unit are separated by a space.
        amountBoosted = UIHelper.getBoostedBytesLastPeriodFormatted(getDataUnits()).split(" ");
        mbBoosted.setText(amountBoosted[0]);
        mbBoostedUnits.setText(amountBoosted[1]);
    }

    public final void refreshPercentageIncrease() {
        // Uses the default locale, so 12.345 shows as "12.3%" in English and "12,3%" in German.
        final String perfInc = String.format(Locale.getDefault(), "%.1f%%", UIHelper.getBoostedPerformanceIncrease());
        percentageIncrease.setText(perfInc);
    }

    public final void refreshOnOffButton() {
        if (featureManager.isBondOn()) {
            setOnOffButtonOn();
        } else {
            setOnOffButtonOff();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only request code 456 is handled: the overlay is shown and refreshed if overlay
        // permission is now granted, and other results are ignored.
        if (requestCode == 456) {
            if (Settings.canDrawOverlays(this)) {
                uiHelper.showOverlay();
                uiHelper.refreshOverlay();
            }
        }
    }

    @Override
    public void onButtonStateChanged(final boolean isChecked) {
        // Verify and change the state.
        featureManager.setBondEnabledWithTransform(isChecked, makeWifiBoostValidator(pathManager, this, featureManager));
        // Update the button.
        refreshOnOffButton();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Must come before super.onCreate, because getBaseTitle reads this field and fails while
        // it is null.
        featureUIConfig = MoboConfigInstance.get().getGlobal().getFeatureUI().getWifiBoostFeatureUI();
        super.onCreate(savedInstanceState);
        ((AppComponent) ComponentProvider.INSTANCE.get(getApplicationContext()).getComponent()).inject(this);
        // The inherited views used here are set only after super.onCreate has run.
        firstIcon.setImageResource(DrawableIds.secure_wifi_wifi);
        firstIconTextSmall.setText(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.bondSessionsBoostedShort.name()));
        percentageIncrease = (TextView) findViewById(IdRes.simple_wifiboost_activity_performance_percentage);
        final TextView boostedByNetworkText = (TextView) findViewById(IdRes.txt_boosted_by_cellular);
        boostedByNetworkText.setText(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.bondBoostedByCellular.name()));
        mbBoosted = (TextView) findViewById(IdRes.simple_wifiboost_activity_mb);
        mbBoostedUnits = (TextView) findViewById(IdRes.simple_wifiboost_bytes_mb);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh stats from the last period in a background thread.
        monthlyStatsTask = new MonthlyStatsTask(this, LOGGER, moboSharedPrefs, dataUsageDataSourceFactory, objectStoreManager, domainBlacklistDataSourceFactory, cacheUsage);
        monthlyStatsTask.execute();

        // These run right away with the values already stored; the task later runs the large-text
        // and percentage refreshes again.
        refreshOnOffButton();
        refreshLargeText();
        refreshPercentageIncrease();
        refreshBoostedAmount();
        uiHelper.handleResume(this);
    }

    /**
     * An inner class, so onStatsLoaded can call the enclosing activity's refresh methods directly.
     */
    public class MonthlyStatsTask extends UIHelper.StatsLoaderTask {
        public MonthlyStatsTask(final Context context, final Logger LOGGER, final PreferenceApi moboSharedPrefs,
                                final DataSourceFactory dataUsageDataSourceFactory,
                                final ObjectStoreManager2 objectStoreManager,
                                final AccountStats domainBlacklistDataSourceFactory,
                                final CacheUsage cacheUsage) {
            super(context, LOGGER, moboSharedPrefs, dataUsageDataSourceFactory, objectStoreManager, domainBlacklistDataSourceFactory, false, false, cacheUsage);
        }

        /**
         * The result string is not used; finishing the load only triggers the two refreshes.
         */
        public void onStatsLoaded(final String result) {
            refreshLargeText();
            refreshPercentageIncrease();
        }

        @Override
        public void onPostExecute(final Object result) {
            // The base task's result is cast to String here, so it must be a String or null.
            onStatsLoaded((String) result);
        }
    }

}
