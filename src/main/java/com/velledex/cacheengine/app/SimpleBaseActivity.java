package com.velledex.cacheengine.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.R;
import com.velledex.cacheengine.manager.CacheService2;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.manager.EventBus;
import com.velledex.utilities.logging.MoboLogger;

import javax.inject.Inject;

import org.slf4j.Logger;

import app.cache3.CacheUsage;
import app.core.PreferenceApi;
import app.problemreport.PlatformRestrictions;
import client.ClientContext;
import app.resources3.IdRes;
import app.stats.StatsReportBuilder;
import datasource.AccountStats;
import datasource.DataSourceFactory;
import objectstore.ObjectStoreManager2;

/**
 * Base of the simple feature screens (secure Wi-Fi, data saver, safe web, Wi-Fi boost): a titled
 * screen with the feature's on/off button and a first icon with a large and a small text (the
 * feature's main figure), above the feature's own content view. The screen listens to preference
 * changes while it is in front. The injected fields are set when the subclass injects itself.
 */
public abstract class SimpleBaseActivity extends AppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    protected static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(SimpleBaseActivity.class.getSimpleName());

    @Inject
    protected PreferenceApi moboSharedPrefs;
    @Inject
    protected FeatureManager featureManager;
    @Inject
    protected DataSourceFactory dataUsageDataSourceFactory;
    @Inject
    protected AccountStats domainBlacklistDataSourceFactory;
    @Inject
    protected ObjectStoreManager2 objectStoreManager;
    @Inject
    protected CacheUsage cacheUsage;
    @Inject
    protected UiHelper uiHelper;
    @Inject
    protected CacheService2 serviceManagerState;
    @Inject
    protected EventBus eventBus;
    @Inject
    protected ClientContext clientContext;
    @Inject
    protected PlatformRestrictions platformRestrictions;

    protected ImageView firstIcon;
    protected TextView firstIconTextLarge;
    protected TextView firstIconTextSmall;
    protected Button onOffButton;
    /** The on/off button shows "on". */
    protected boolean buttonOn = false;

    /** The screen's title. */
    public abstract String getBaseTitle();

    /** Layout of the feature's own content, placed under the on/off button. */
    public abstract int getContentView();

    /** The feature's UI config (button texts). */
    public abstract FeatureUIConfig.BaseFeatureUIConfig getFeatureUIConfig();

    /** Opens the app's settings screen. */
    public abstract void startSettingsActivity();

    /** The user switched the feature on or off with the button. */
    public abstract void onButtonStateChanged(boolean enabled);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_parent_activity);
        ViewGroup content = findViewById(IdRes.simple_parent_activity_viewgroup);
        LayoutInflater.from(this).inflate(getContentView(), content, true);
        setTitle(getBaseTitle());

        firstIcon = findViewById(R.id.first_icon);
        firstIconTextLarge = findViewById(R.id.first_icon_text_large);
        firstIconTextSmall = findViewById(R.id.first_icon_text_small);
        onOffButton = findViewById(R.id.on_off_button);
        // Turning off is confirmed first; turning on is immediate. Subclasses may set their own.
        onOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonOn) {
                    showOffAlert();
                } else {
                    setOnOffButtonOn();
                    onButtonStateChanged(true);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    /** Shows the feature as on: the config's enabled text, in the branding's enabled colours. */
    public void setOnOffButtonOn() {
        buttonOn = true;
        BrandingConfig branding = MoboConfigInstance.get().getGlobal().getBrandingConfig();
        onOffButton.setText(getFeatureUIConfig().getEnabledButtonText());
        onOffButton.setBackgroundColor(Color.parseColor(branding.getButtonEnabledBackgroundColorHex()));
        onOffButton.setTextColor(Color.parseColor(branding.getButtonEnabledTextColorHex()));
    }

    /** Shows the feature as off: the config's disabled text, in the branding's disabled colours. */
    public void setOnOffButtonOff() {
        buttonOn = false;
        BrandingConfig branding = MoboConfigInstance.get().getGlobal().getBrandingConfig();
        onOffButton.setText(getFeatureUIConfig().getDisabledButtonText());
        onOffButton.setBackgroundColor(Color.parseColor(branding.getButtonDisabledBackgroundColorHex()));
        onOffButton.setTextColor(Color.parseColor(branding.getButtonDisabledTextColorHex()));
    }

    /** Asks before turning the feature off; OK turns it off. */
    public void showOffAlert() {
        new AlertDialog.Builder(this)
                .setMessage(String.format(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.turnOffConfirmation.name()), getBaseTitle()))
                .setPositiveButton(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.promptButtonOK.name()),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setOnOffButtonOff();
                                onButtonStateChanged(false);
                            }
                        })
                .setNegativeButton(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.promptButtonCancel.name()), null)
                .show();
    }

    /** The byte unit labels the statistics are formatted with. */
    public String[] getDataUnits() {
        return StatsReportBuilder.unitLabels();
    }
}
