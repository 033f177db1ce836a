package com.velledex.cacheengine.app.wifisecurity;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velledex.cacheengine.AppComponent;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.R;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.utilities.logging.MoboLogger;

import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;

import app.core.BillingCategory;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.notifications.ProductLicense;
import app.subscription.SubscriptionListener;
import billing.AbstractProductManagerFactory;
import billing.ProductManager;
import datasource.DataSourceFactory;
import listeners.SettingsChangeListener;

/**
 * Settings of the secure Wi-Fi subscription: the secure Wi-Fi licences stored on the device, each
 * of which can be unsubscribed (confirmed in a dialog, run on the task scheduler through the
 * secure Wi-Fi product manager). The home screen opens it when secure Wi-Fi is licensed but the
 * licence is not active.
 */
public class SecureWifiSettings extends AppCompatActivity implements SettingsChangeListener {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(SecureWifiSettings.class.getSimpleName());

    @Inject
    public PreferenceApi preferences;
    @Inject
    public SubscriptionListener analyticsLogger;
    @Inject
    public AbstractProductManagerFactory productManagerFactory;

    public ProductManager licenseManager;
    public Toolbar toolbar;
    /** Tag of the analytics flow the screen is opened from (the home screen's menu). */
    public String analyticsFlowTag = "menu";
    /** An unsubscribe is running; further clicks are ignored. */
    public boolean purchaseInProgress = false;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        ((AppComponent) ComponentProvider.INSTANCE.get(getApplicationContext()).getComponent()).inject(this);
        setContentView(R.layout.secure_wifi_settings);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        licenseManager = productManagerFactory.getProductManager(BillingCategory.SECURE_WIFI, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        showLicenses();
    }

    /** One row per stored licence; a click asks whether to unsubscribe it. */
    @SuppressWarnings("unchecked")
    public void showLicenses() {
        ViewGroup list = findViewById(R.id.licenses_layout);
        list.removeAllViews();
        List<ProductLicense> licenses = licenseManager.getDbLicenses();
        if (licenses == null)
            return;
        for (final ProductLicense license : licenses) {
            if (license == null)
                continue;
            TextView row = new TextView(this);
            row.setText(license.getLocalizedLicenseName());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUnsubscribeDialog(license);
                }
            });
            list.addView(row);
        }
    }

    public void showUnsubscribeDialog(final ProductLicense license) {
        View content = LayoutInflater.from(this).inflate(R.layout.secure_wifi_unsubscribe_dialog, null);
        ((TextView) content.findViewById(R.id.license_name)).setText(license.getLocalizedLicenseName());
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.unsubscribeTitleText.name()))
                .setView(content).create();
        Button unsubscribe = content.findViewById(R.id.unsubscribe_button);
        unsubscribe.setText(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.unsubscribeButtonText.name()));
        unsubscribe.setOnClickListener(new SecureWifiSettings$UnsubscribeClickListener(this, license, dialog));
        dialog.show();
    }

    /** A developer option was edited ("key:value"). */
    public static void onDevOptionChanged(SecureWifiSettings settings, String change) {
        LOG.warn("dev option changed {}", change);
        Toast.makeText(settings, change, Toast.LENGTH_SHORT).show();
    }

    /** Whether a secure Wi-Fi licence is active (read after an unsubscribe was started). */
    public static boolean hasSubscriptionFlag(SecureWifiSettings settings) {
        boolean active = settings.preferences.getBoolean(PrefKey.LICENSE_ACTIVE);
        LOG.warn("licence active: {}", active);
        return active;
    }

    /** Runs on the scheduler just before the unsubscribe request. */
    public static void beforeUnsubscribe(SecureWifiSettings settings, ProductLicense license) {
        LOG.warn("unsubscribing {} ({})", license.getLicenseId(), settings.analyticsFlowTag);
    }

    /**
     * Removes every product and licence from the local database and clears the active-licence flag,
     * then shows the message (developer option "activate all licences").
     */
    public static class RemoveLicensesTask extends AsyncTask<Void, Void, Boolean> {
        private final DataSourceFactory dataSources;
        private final PreferenceApi preferences;
        private final Context context;
        private final String message;

        public RemoveLicensesTask(DataSourceFactory dataSources, PreferenceApi preferences, Context context, String message) {
            this.dataSources = dataSources;
            this.preferences = preferences;
            this.context = context;
            this.message = message;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                dataSources.getProductDatabase().open();
                dataSources.getProductDatabase().reset();
            } catch (SQLException e) {
                LOG.error("removing local licences", e);
                return false;
            } finally {
                dataSources.getProductDatabase().close();
            }
            preferences.putBoolean(PrefKey.LICENSE_ACTIVE, false);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean removed) {
            if (removed)
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }
}
