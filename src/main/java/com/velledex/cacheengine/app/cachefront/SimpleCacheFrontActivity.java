package com.velledex.cacheengine.app.cachefront;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.velledex.cacheengine.AppComponent;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.R;
import com.velledex.cacheengine.app.misc.SendSupportRequestActivity;
import com.velledex.cacheengine.app.trial.SimpleIconTextActivity;
import com.velledex.cacheengine.manager.CacheService2;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;

import javax.inject.Inject;

import org.slf4j.Logger;

import app.cache2.NetworkStateTracker;
import app.cache3.DeviceInfo;
import app.cache3.ProblemReportService;
import app.core.FeatureType;
import app.core.PreferenceApi;
import app.core.TrialUtils;
import app.core.VpnController;
import app.problemreport.PlatformRestrictions;
import app.resources3.DrawableIds;
import client.ClientContext;
import permissions.PermResultHandlerFactory;

/**
 * The simple home screen: the feature buttons (secure Wi-Fi, data saver, safe web, Wi-Fi boost),
 * the enable toggle, the premium section and the status footer, drawn by {@link CacheFrontScreen}
 * and kept current by {@link CacheFrontPresenter}. Each build names its own feature screens and
 * settings screen; the VPN build adds the setup wizard, permissions and VPN start on resume.
 */
public abstract class SimpleCacheFrontActivity extends AppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(SimpleCacheFrontActivity.class.getSimpleName());

    @Inject
    public ClientContext clientContext;
    @Inject
    public PreferenceApi moboSharedPrefs;
    @Inject
    public TrialUtils trialUtils;
    @Inject
    public ProblemReportService prHelper;
    @Inject
    public CacheService2 serviceManagerState;
    @Inject
    public PlatformRestrictions platformRestrictions;
    @Inject
    public PermResultHandlerFactory permResultHandlerFactory;
    @Inject
    public FeatureManager featureManager;
    @Inject
    public DeviceInfo telephonyManager;
    @Inject
    public VpnController gpsLocation;
    @Inject
    public NetworkStateTracker connectionDetailsManager;
    @Inject
    public UiHelper uiHelper;

    public CacheFrontScreen ui;
    public CacheFrontPresenter presenter;

    /** The screen of the secure Wi-Fi feature. */
    public abstract Class<?> getSimpleSecureWifiClass();

    /** The screen of the data saver feature. */
    public abstract Class<?> getSimpleDataSaverClass();

    /** The screen of the safe web feature. */
    public abstract Class<?> getSimpleSafeWebClass();

    /** The screen of the Wi-Fi boost feature. */
    public abstract Class<?> getSimpleWifiBoostClass();

    /** Opens the app's settings screen. */
    public abstract void startSettingsActivity();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields first: the screen and presenter read them.
        ((AppComponent) ComponentProvider.INSTANCE.get(getApplicationContext()).getComponent()).inject(this);

        setContentView(R.layout.simple_cache_front);
        ui = new CacheFrontScreen(this, moboSharedPrefs, trialUtils, uiHelper);
        presenter = new CacheFrontPresenter(
                (AppComponent) ComponentProvider.INSTANCE.getHolder(getApplicationContext()).getComponent(), ui);
        bindFeatureButtons();
        presenter.start();
    }

    /**
     * A feature button acts only when the feature UI config makes it clickable; the presenter then
     * opens the feature or returns to the main view when the feature is not licensed. The premium
     * button offers the premium features.
     */
    private void bindFeatureButtons() {
        ui.secureWifiButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { if (ui.isSecureWifiClickable()) presenter.onEncryptToggled(); }
        });
        ui.dataSaverButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { if (ui.isDataSaverClickable()) presenter.onOptimizeToggled(); }
        });
        ui.safeWebButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { if (ui.isSafeWebClickable()) presenter.onBlockToggled(); }
        });
        ui.wifiBoostButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { if (ui.isWifiBoostClickable()) presenter.onBondToggled(); }
        });
        ui.getPremiumButton().setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { ui.showPremiumFeaturesDialog2(); }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        ui.featureScreenOpen = false;
        presenter.onResume();
        ui.setUiReady(true);
    }

    @Override
    public void onPause() {
        presenter.onPause();
        setShowingFalse();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        presenter.onDestroy();
        super.onDestroy();
    }

    /** Tells the service manager the home screen is no longer in front. */
    public void setShowingFalse() {
        serviceManagerState.setActivityShowing(getClass().getSimpleName(), false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cache_front, menu);
        ui.setMenu(menu);
        presenter.refreshMenu();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        presenter.onMenuPrepared(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return presenter.handleMenuItem(item);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (presenter != null) {
            presenter.onSharedPreferenceChanged(sharedPreferences, key);
        }
    }

    /** Hides the feature buttons and the enable toggle (the client is disabled by the console). */
    public void hideFeaturesUI() {
        ui.buttonLayout.setVisibility(View.GONE);
        ui.setToggleEnabledLayoutVisible(false);
    }

    /** Rebuilds the screen from the config (after a licence change). */
    public void reloadUI() {
        ui.refreshFeatureList();
        presenter.updateFeatureToggles();
        presenter.refreshMenu();
    }

    /** A thin line between two feature buttons, in the branding's divider colour. */
    public View getDivider() {
        View divider = new View(this);
        divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.cache_front_divider_height)));
        divider.setBackgroundColor(Color.parseColor(
                MoboConfigInstance.get().getGlobal().getBrandingConfig().getForegroundLineDividerColorHex()));
        return divider;
    }

    /** The trial is over: the end text of the trial replaces the home screen. */
    public void startEndOfTrialActivity() {
        SimpleIconTextActivity.start(this, DrawableIds.ic_launcher, trialUtils.getEndPhase().getEndDisplayText());
        finish();
    }

    /**
     * Opens the screen of the feature. autoOpened is true when the home screen opens the only
     * displayed feature by itself.
     */
    public void startFeatureActivity(FeatureType feature, boolean autoOpened) {
        Class<?> screen;
        switch (feature) {
            case ENCRYPT:
                screen = getSimpleSecureWifiClass();
                break;
            case OPTIMIZE:
                screen = getSimpleDataSaverClass();
                break;
            case BLOCK:
                screen = getSimpleSafeWebClass();
                break;
            case BOND:
                screen = getSimpleWifiBoostClass();
                break;
            default:
                LOGGER.warn("No screen for feature {}", feature);
                return;
        }
        LOGGER.warn("open feature {} auto={}", feature, autoOpened);
        ui.featureScreenOpen = true;
        startActivity(new Intent(this, screen));
    }

    public void startSupportRequestActivity() {
        SendSupportRequestActivity.start(this);
    }
}
