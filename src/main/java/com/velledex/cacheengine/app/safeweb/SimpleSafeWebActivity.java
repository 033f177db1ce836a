/*
 * Drives the simple SafeWeb screen: an on/off button tied to featureManager's block state, a count
 * of blocked malicious sites, a 30-day count of scanned requests and an embedded preference
 * fragment. onCreate loads the feature UI config before the base class sets up, then injects
 * dependencies and wires the button. onResume re-reads the block state and both counters each time
 * the screen returns. Turning the feature on goes through buttonOnListener, whose positive branch
 * sets the button and then pushes the state to featureManager through onButtonStateChanged.
 */
package com.velledex.cacheengine.app.safeweb;

import androidx.fragment.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.app.SimpleBaseActivity;
import com.velledex.cacheengine.AppComponent;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import app.resources3.DrawableIds;
import app.resources3.IdRes;
import app.resources3.LayoutRes;

import app.stats.StatsReportBuilder;

/**
 * A simple SafeWeb screen with an on/off button, blocked and scanned item counts and a preference fragment.
 */
public abstract class SimpleSafeWebActivity extends SimpleBaseActivity {
    private GlobalConfig config;
    private FeatureUIConfig.SafeWebFeatureUIConfig featureUIConfig;
    private TextView itemsBlocked;

    // Number of days covered by the scanned items statistic.
    private static final int STATISTIC_DAYS = 30;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so getBaseTitle and getFeatureUIConfig already have a value
        // if the base class calls them during its own setup.
        config = MoboConfigInstance.get().getGlobal();
        featureUIConfig = config.getFeatureUI().getSafeWebFeatureUI();

        super.onCreate(savedInstanceState);
        AppComponent appComponent = (AppComponent) ComponentProvider.INSTANCE.from(getApplicationContext()).getComponent();
        // Injection runs after the base setup and before onResume uses featureManager and the
        // stats sources.
        appComponent.inject(this);

        itemsBlocked = (TextView) findViewById(IdRes.simple_safe_web_activity_textview_big);

        ((TextView) findViewById(IdRes.items_blocked_text)).setText(featureUIConfig.getItemsBlockedSuffix());
        firstIcon.setImageResource(DrawableIds.safe_web_files);

        // Process button click event.
        onOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning off goes through an alert first; turning on calls buttonOnListener
                // directly with BUTTON_POSITIVE and a null dialog, which the listener never reads.
                if (buttonOn) {
                    showOffAlert();
                } else {
                    buttonOnListener.onClick(null, DialogInterface.BUTTON_POSITIVE);
                }
            }
        });

        // Fix the preference fragment's height at 70dp.
        Fragment fragment = getSupportFragmentManager().findFragmentById(IdRes.simple_safe_web_preference_fragment_id);

        // Skipped when the layout holds no fragment with that id.
        if (fragment != null) {
            ViewGroup.LayoutParams fragmentParams = fragment.getView().getLayoutParams();
            // applyDimension scales by display density, so 70dp at density 2.0 becomes 140px; the
            // cast drops any fraction.
            fragmentParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70,
                    getResources().getDisplayMetrics());
            fragment.getView().setLayoutParams(fragmentParams);
        }
    }

    /**
     * Turns the button on when the positive dialog button is chosen.
     */
    protected DialogInterface.OnClickListener buttonOnListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Any other button, such as a negative answer, leaves both the button and the feature
            // state unchanged.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                setOnOffButtonOn();
                onButtonStateChanged(buttonOn);
            }
        }
    };

    @Override
    public String getBaseTitle() {
        return featureUIConfig.getFeatureTitle();
    }

    @Override
    public int getContentView() {
        return LayoutRes.simple_safe_web_activity;
    }

    @Override
    public FeatureUIConfig.BaseFeatureUIConfig getFeatureUIConfig() {
        return this.featureUIConfig;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshed on every resume so that changes made while the screen was hidden show up.
        updateButtonState();
        itemsBlocked.setText(UIHelper.getMaliciousSitesBlocked());

        // Groups thousands with the default locale's separator, so 1234567 becomes 1,234,567 in an
        // English locale.
        final NumberFormat nf_us = new DecimalFormat("#,###");
        StatsReportBuilder statsCalculator = UIHelper.createStatsCalculator(getApplicationContext(), moboSharedPrefs,
                dataUsageDataSourceFactory, domainBlacklistDataSourceFactory, objectStoreManager, cacheUsage);
        firstIconTextLarge.setText(nf_us.format(statsCalculator.countRequestsScanned(STATISTIC_DAYS)));
        firstIconTextSmall.setText(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.itemsScannedSuffix
                .name()));
    }

    @Override
    public void onButtonStateChanged(boolean enabled) {
        featureManager.setBlockEnabled(enabled);
    }

    /**
     * Syncs the on/off button with the feature state.
     */
    public final void updateButtonState() {
        if (featureManager.isBlockOn())
            setOnOffButtonOn();
        else
            setOnOffButtonOff();
    }
}
