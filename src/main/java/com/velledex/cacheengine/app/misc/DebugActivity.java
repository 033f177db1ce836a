package com.velledex.cacheengine.app.misc;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velledex.cacheengine.AppComponent;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.R;
import com.velledex.utilities.logging.MoboLogger;

import javax.inject.Inject;

import org.slf4j.Logger;

import app.cache3.CacheUsage;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.dcp.UidResolverApi;
import datasource.AccountStats;
import datasource.DataSourceFactory;
import objectstore.ObjectStoreManager2;

/**
 * Debug screen (home menu "Debug", shown to initialised clients): the engine's state as text, the
 * number of accounts whose cache is tracked and every preference with its current value. The
 * fields are set by {@link DebugActivityInjector}.
 */
public class DebugActivity extends AppCompatActivity {

    static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(DebugActivity.class.getSimpleName());

    @Inject
    CacheUsage cacheUsage;
    @Inject
    DataSourceFactory dataSourceFactory;
    @Inject
    AccountStats accountStats;
    @Inject
    PreferenceApi preferences;
    @Inject
    ObjectStoreManager2 objectStoreManager;
    @Inject
    UidResolverApi uidResolver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((AppComponent) ComponentProvider.INSTANCE.get(getApplicationContext()).getComponent()).inject(this);
        setContentView(R.layout.activity_debug);
        ((TextView) findViewById(R.id.debug_text)).setText(buildDebugText());
    }

    /** "name: value" lines: tracked cache accounts, then each preference key. */
    public String buildDebugText() {
        StringBuilder text = new StringBuilder();
        if (cacheUsage != null) {
            text.append("tracked accounts: ").append(cacheUsage.getTrackedAccountCount()).append('\n');
        }
        if (preferences != null && preferences.isReady()) {
            for (PrefKey key : PrefKey.values()) {
                try {
                    text.append(key.getKey()).append(": ").append(preferences.getValue(key)).append('\n');
                } catch (RuntimeException e) {
                    LOGGER.warn("debug: {} unreadable: {}", key.getKey(), e.getMessage());
                }
            }
        }
        return text.toString();
    }
}
