/*
 * Shows the data optimizer home screen with two rows. The Wi-Fi security row gets its usage,
 * description and click target from background work and the ServiceTypeHelper. The data optimizer
 * row is hidden when isRestrictedMccmnc is true or the type is VPN; otherwise it shows usage and
 * an ON/OFF state and opens PreloadSettings. onCreate builds the layout, injects and attaches the
 * data collector, while onResume rebuilds all row content each time, so returning to the screen
 * refreshes it. An AOID footer with the app version appears only when the stored AOID differs from
 * its preference default.
 */
package com.melvinor.cachefront.preload;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.common.manager.ServiceType;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;
import com.valsaro.secure.wifi.R;

import app.engine.core.CommonComponent;
import app.engine.core.SecureWifiUsage;
import app.engine.lifecycle.ActivityAware;
import app.engine.prefs.PreferenceDefaults;
import app.engine.prefs.PreferenceStore;
import app.engine.usage.StatsLoader;
import app.engine.usage.UsageTracker;
import app.engine.wifi.analytics.ActivityTracker;
import app.engine.wifi.collect.DataCollector;
import app.engine.wifi.config.ServiceTypeHelper;
import app.engine.wifi.data.cards.CardLoader;
import app.engine.wifi.data.cards.SecureWifiAdapter;
import app.engine.wifi.data.request.DataRequest;
import app.secure.preload.internal.DataOptimizerUsageTask;
import app.secure.preload.internal.PreloadComponent;
import app.secure.preload.internal.SecureWifiDescriptionTask;

import javax.inject.Inject;

import org.slf4j.Logger;

public class DataOptimizerMainScreenImpl extends AppCompatActivity {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(DataOptimizerMainScreenImpl.class.getName());

    /**
     * Set true in onPause and back to false in onResume.
     */
    public boolean paused = false;

    @Inject
    public PreferenceStore preferences;

    @Inject
    public SecureWifiAdapter secureWifiAdapter;
    @Inject
    public CardLoader cardLoader;
    @Inject
    public DataRequest dataRequest;
    @Inject
    public StatsLoader statsLoader;

    @Inject
    public DataCollector dataCollector;

    @Inject
    public ServiceTypeHelper serviceTypeHelper;

    @Inject
    public ActivityTracker activityTracker;

    @Inject
    public UsageTracker usageTracker;

    /**
     * Recreated and started on every onResume.
     */
    public UsageLoadTask usageTask;
    public Toolbar toolbar;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_optimizer_main_screen);

        CommonComponent component = (CommonComponent) MelvinorContextRegistry.INSTANCE
                .getMelvinorContext(getApplicationContext()).getComponent();
        ((PreloadComponent) component).inject(this);
        ((ActivityAware) dataCollector).attach(this);

        toolbar = (Toolbar) findViewById(R.id.data_optimizer_main_screen_toolbar);
        toolbar.setTitle(R.string.dataOptimizerTitle);
        setSupportActionBar(toolbar);
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }
    /**
     * Reuses SecureWifiUsage.CardLoadTask loading with both boolean flags false, replacing only
     * the result step.
     */
    public class UsageLoadTask extends SecureWifiUsage.CardLoadTask {

        public UsageLoadTask(Context context, Logger LOG, PreferenceStore preferences, SecureWifiAdapter secureWifiAdapter, DataRequest dataRequest, CardLoader cardLoader, StatsLoader statsLoader) {
            super(context, LOG, preferences, secureWifiAdapter, dataRequest, cardLoader, false, false, statsLoader);
        }

        @Override
        public void onPostExecute(Object result) {
            // The displayed text is formatted from the stored preferences by
            // SecureWifiUsage.formatUsage; a result that is not a String would throw
            // ClassCastException at this cast.
            String cardHTML = (String) result;

            // Views are looked up through the outer activity because the task holds no views of
            // its own.
            ViewGroup wifiSecurity = DataOptimizerMainScreenImpl.this.findViewById(
                    R.id.data_optimizer_main_screen_secure_wifi);
            TextView usageTextView = wifiSecurity.findViewById(R.id.data_optimizer_main_screen_item_usage);

            usageTextView.setText(SecureWifiUsage.formatUsage(DataOptimizerMainScreenImpl.this.preferences));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        activityTracker.onScreenResumed(getClass().getSimpleName());

        paused = false;

        long aoidValue = preferences.getLong(MelvinorPreference.AOID);
        // A fresh PreferenceDefaults supplies AOID's unset value, and any stored value different
        // from it counts as assigned; for example, a stored 12345 that differs from the default
        // makes the footer show 12345 and the version name.
        if(aoidValue != new PreferenceDefaults().get(
                MelvinorPreference.AOID).longValue()) {
            TextView textAoidValue = (TextView)  findViewById(R.id.aoid_view_aoid);
            String aoid = String.valueOf(aoidValue);

            textAoidValue.setText(aoid);
            TextView textAoidVersion = (TextView)  findViewById(R.id.aoid_view_version);
            // If the package lookup fails, the version view keeps whatever text the layout gave
            // it.
            try {
                final PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String version = pInfo.versionName;
                textAoidVersion.setText(version);
            } catch(PackageManager.NameNotFoundException e ) {

            }
        } else {
            // With no assigned AOID, the whole footer is removed from layout rather than left
            // blank.
            findViewById(R.id.aoid_view_parent).setVisibility(View.GONE);
        }
        // Built from this activity's injected collaborators and started at once; its result step
        // writes into the Wi-Fi security row's usage view.
        usageTask = new UsageLoadTask(this, LOG, preferences, secureWifiAdapter, dataRequest, cardLoader, statsLoader);
        usageTask.execute();

        ViewGroup wifiSecurity = (ViewGroup) findViewById(
                R.id.data_optimizer_main_screen_secure_wifi);

        final TextView title = (TextView) wifiSecurity.findViewById(R.id.data_optimizer_main_screen_item_title);
        final TextView desc = (TextView) wifiSecurity.findViewById(R.id.data_optimizer_main_screen_item_description);
        ImageView icon = (ImageView) wifiSecurity.findViewById(R.id.data_optimizer_main_screen_icon);
        icon.setImageResource(R.drawable.wifi_security_icon);
        title.setText(R.string.wifi_security_app_name);
        // A no-argument Handler binds to the current (UI) thread's looper;
        // SecureWifiDescriptionTask runs on its own thread and receives this handler together with
        // the desc view.
        final Handler handler = new Handler();
        Thread dataFetchThread = new Thread(new SecureWifiDescriptionTask(this, handler, desc));
        dataFetchThread.start();

        View.OnClickListener optimizerListener = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The target activity comes from ServiceTypeHelper; CLEAR_TOP with SINGLE_TOP
                // reuses an existing instance and clears the activities above it instead of
                // stacking a new copy.
                Intent secureWifiIntent = new Intent(arg0.getContext(), serviceTypeHelper.getSecureWifiActivityClass());
                secureWifiIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(secureWifiIntent);
            }
        };
        wifiSecurity.setOnClickListener(optimizerListener);

        ViewGroup dataOptimizer = (ViewGroup) findViewById(
                R.id.data_optimizer_main_screen_data_optimizer);
        String mccmnc = null;
        // Either condition hides the row; only otherwise are its views filled and its click
        // listener set.
        if (PreloadServiceManager.isRestrictedMccmnc(this, mccmnc, preferences)
                || serviceTypeHelper.getServiceType() == ServiceType.VPN) {
            dataOptimizer.setVisibility(View.GONE);
        } else {
            final TextView doTitle = (TextView) dataOptimizer.findViewById(
                    R.id.data_optimizer_main_screen_item_title);
            final TextView doDesc = (TextView) dataOptimizer.findViewById(
                    R.id.data_optimizer_main_screen_item_description);
            final TextView doUsage = (TextView) dataOptimizer.findViewById(
                    R.id.data_optimizer_main_screen_item_usage);
            final ImageView doIcon = (ImageView) dataOptimizer.findViewById(R.id.data_optimizer_main_screen_icon);
            doIcon.setImageResource(R.drawable.data_optimizer_icon);

            // Usage for this row is loaded on a separate thread that is given the doUsage view.
            Thread dataOptimizerUsageThread = new Thread(new DataOptimizerUsageTask(this, doUsage));
            dataOptimizerUsageThread.start();

            doTitle.setText(R.string.sdo_name);

            // Shows ON only when optimization is enabled and DISABLED_EXCESSIVE_RESTARTS is false;
            // for example, enabled with that flag true renders the description followed by a bold
            // OFF.
            doDesc.setText(Html.fromHtml(
                    getResources().getString(R.string.app_description) + ": <b>"
                            + (preferences.isOptimizationEnabled()
                            && !preferences.getBoolean(MelvinorPreference.DISABLED_EXCESSIVE_RESTARTS) ? "ON" : "OFF")
                            + "</b>"));

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(arg0.getContext(), PreloadSettings.class);
                    startActivity(intent);
                }
            };

            dataOptimizer.setOnClickListener(listener);
        }
    }
}
