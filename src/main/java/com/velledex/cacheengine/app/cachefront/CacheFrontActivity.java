package com.velledex.cacheengine.app.cachefront;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.manager.CacheService2;
import com.velledex.cacheengine.manager.CommandListener;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.utilities.logging.MoboLogger;

import java.text.DecimalFormat;

import javax.inject.Inject;

import org.slf4j.Logger;

import app.core.PreferenceApi;
import app.optimize.OptimizeFragment;
import app.problemreport.PlatformRestrictions;
import client.ClientContext;

/**
 * Base of the full (not simple) front screen of the app, the Optimize feature's page: it holds the
 * engine's preferences and service state, follows the service's command results and state changes,
 * and leaves starting the cache service and opening the settings to the app's screen (the VPN app's
 * asks for VPN consent).
 */
public abstract class CacheFrontActivity extends AppCompatActivity implements CommandListener {

    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(CacheFrontActivity.class.getSimpleName());

    @Inject
    public PreferenceApi moboSharedPrefs;
    @Inject
    public CacheService2 serviceManagerState;
    @Inject
    public PlatformRestrictions platformRestrictions;
    @Inject
    public ClientContext clientContext;

    /** Starts the app's cache service. */
    public abstract void startCacheService();

    /** Opens the app's settings screen. */
    public abstract void startSettingsActivity();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ComponentProvider.INSTANCE.getInjector(getApplicationContext()).inject(this);
        // the full view of the data saver: the Optimize feature's page (savings, usage charts) under its title
        setTitle(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.optimizeFeatureScreenTitle.name()));
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, OptimizeFragment.newInstance()).commit();
        }
    }

    @Override
    public void onCommand(Context context, int command, int requestID, String response) {
        LOGGER.warn("command {} request {} -> {}", command, requestID, response);
    }

    @Override
    public void onStateChanged(Context context, CacheService2.ServiceState2 state) {
        LOGGER.warn("service state {}", state);
    }

    /**
     * A byte count with its unit: "512 B", "1.50 KB" (si: powers of 1000 and kB, MB, ...; otherwise
     * powers of 1024 and KiB, MiB, ...), the number written with the given format.
     */
    public static String readableBytes(long bytes, DecimalFormat format, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return format.format(bytes / Math.pow(unit, exp)) + " " + prefix + "B";
    }
}
