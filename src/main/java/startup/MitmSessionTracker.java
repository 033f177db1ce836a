package startup;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import app.core.PrefKey;
import app.core.PreferenceApi;
import session.SessionTracker;

/**
 * The MITM state of the Wi-Fi session. The networks the user allowed are kept in the preferences
 * (SSID_IGNORE_SET) so the warning is not shown for them again; leaving a network disconnects the
 * device's Wi-Fi from it.
 */
@Singleton
public class MitmSessionTracker implements SessionTracker {
    private static final Logger LOG = MoboLogger.INSTANCE.getLogger(MitmSessionTracker.class.getSimpleName());

    private final Context context;
    private final PreferenceApi prefs;
    private volatile Handler handler;
    private volatile String ssid;
    private volatile ConnectionType connectionType = ConnectionType.NONE;
    private volatile boolean captive;
    private volatile boolean onWifi;

    @Inject
    public MitmSessionTracker(Context context, PreferenceApi prefs) {
        this.context = context;
        this.prefs = prefs;
    }

    @Override
    public void bindHandler(Handler handler) {
        this.handler = handler;
    }

    public Handler getHandler() {
        return handler;
    }

    @Override
    public void onNetworkChanged(String ssid, ConnectionType connectionType) {
        this.ssid = ssid;
        this.connectionType = connectionType == null ? ConnectionType.NONE : connectionType;
        this.onWifi = this.connectionType == ConnectionType.WIFI;
        this.captive = false;
    }

    @Override
    public void setCaptive(boolean captive) {
        this.captive = captive;
    }

    public boolean isCaptive() {
        return captive;
    }

    @Override
    public void setOnWifi(boolean onWifi) {
        this.onWifi = onWifi;
    }

    public boolean isOnWifi() {
        return onWifi;
    }

    public String getSsid() {
        return ssid;
    }

    @Override
    public void allowMitm(String ssid) {
        if (ssid == null) {
            return;
        }
        Set<String> allowed = new HashSet<>();
        Set<String> stored = prefs.getStringSet(PrefKey.SSID_IGNORE_SET);
        if (stored != null) {
            allowed.addAll(stored);
        }
        if (allowed.add(ssid)) {
            prefs.putStringSet2(PrefKey.SSID_IGNORE_SET, allowed);
        }
    }

    @Override
    public boolean isMitmAllowed(String ssid) {
        Set<String> stored = prefs.getStringSet(PrefKey.SSID_IGNORE_SET);
        return ssid != null && stored != null && stored.contains(ssid);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void disconnect() {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            LOG.warn("disconnecting from {}", ssid);
            wifi.disconnect();
        }
    }
}
