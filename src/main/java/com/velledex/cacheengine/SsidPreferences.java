package com.velledex.cacheengine;

import android.content.Context;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.SimpleCallbackAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.cache3.CacheSettings;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.ScopedPrefs;
import controller.SsidProvider;

/**
 * The per-network (SSID) settings: for each Wi-Fi network the user decided about, whether the app
 * secures it automatically and whether it may still warn about it, kept in a preferences file of
 * their own (CacheEngineModule.SSID_PREFS_FILE). It also follows the network in use: its SSID and
 * BSSID and the connection type.
 */
public class SsidPreferences implements CacheSettings {
    /** Setting bits of a network. */
    public static final int SECURE = 1;
    public static final int NO_WARNING = 2;
    /** Warnings about one unsecured network before the "do not warn again" choice is offered. */
    public static final int WARNING_COUNT = 3;
    private static final String KEY_PREFIX = "ssid.";
    private static final String KEY_SEEN_PREFIX = "seen.";

    private final Context context;
    private final SsidProvider ssidProvider;
    private final PreferenceApi prefs;
    private final ScopedPrefs store;
    private volatile String ssid;
    private volatile String bssid;
    private volatile String server;
    private volatile String path;
    private volatile ConnectionType connectionType = ConnectionType.NONE;
    private volatile long limit;
    private volatile boolean enabled = true;
    private volatile long timestamp;

    private final SimpleCallbackAPI<ConnectionType> callback = new SimpleCallbackAPI<ConnectionType>() {
        @Override
        public void callback(ConnectionType type) {
            setConnectionType(type);
        }
    };

    public SsidPreferences(Context context, SsidProvider ssidProvider, PreferenceApi prefs, ScopedPrefs store) {
        this.context = context;
        this.ssidProvider = ssidProvider;
        this.prefs = prefs;
        this.store = store;
    }

    static String normalize(String ssid) {
        if (ssid == null) {
            return null;
        }
        String s = ssid.trim();
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length() - 1);
        }
        return s;
    }

    private static String key(String ssid) {
        return KEY_PREFIX + normalize(ssid);
    }

    private int bits(String ssid) {
        return ssid == null ? 0 : store.getInt(key(ssid), 0);
    }

    private void setBit(String ssid, int bit, boolean on) {
        if (ssid == null) {
            return;
        }
        int value = on ? (bits(ssid) | bit) : (bits(ssid) & ~bit);
        if (value == 0) {
            store.remove(key(ssid));
        } else {
            store.putInt(key(ssid), value);
        }
        timestamp = System.currentTimeMillis();
    }

    /** Whether both names are the same network (quotes and surrounding blanks aside). */
    @Override
    public boolean matchesPair(String first, String second) {
        String a = normalize(first);
        String b = normalize(second);
        return a != null && !a.isEmpty() && a.equals(b);
    }

    /** The network in use. */
    @Override
    public String getName() {
        return ssid;
    }

    @Override
    public void setName(String name) {
        String normalized = normalize(name);
        if (normalized != null && !normalized.equals(ssid)) {
            bssid = null;
        }
        ssid = normalized;
        if (normalized != null) {
            prefs.setStringPref(PrefKey.LAST_CONNECTED_WIFI_SSID, normalized);
        }
    }

    @Override
    public void setPath(String path) {
        this.path = path;
    }

    /** How many warnings about an unsecured network come before "do not warn again" is offered. */
    @Override
    public int getWarningCount() {
        return WARNING_COUNT;
    }

    /** Sets whether the network (by SSID; BSSID of the access point) is secured automatically. */
    @Override
    public void setSecured(String ssid, String bssid, boolean secure) {
        setBit(ssid, SECURE, secure);
        if (matchesPair(ssid, this.ssid) && bssid != null) {
            this.bssid = bssid;
        }
    }

    /** Forgets every network's settings. */
    @Override
    public void reset() {
        for (Object entry : getEntries()) {
            store.remove(key((String) entry));
        }
        timestamp = System.currentTimeMillis();
    }

    @Override
    public void setLimit(long limit) {
        this.limit = limit;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Whether the app may warn about the network. */
    @Override
    public boolean isAllowed(String ssid) {
        return enabled && (bits(ssid) & NO_WARNING) == 0;
    }

    /** The networks with settings, by SSID. */
    @Override
    public List getEntries() {
        List<String> result = new ArrayList<>();
        Map all = store.getAll();
        if (all != null) {
            for (Object k : all.keySet()) {
                String name = String.valueOf(k);
                if (name.startsWith(KEY_PREFIX)) {
                    result.add(name.substring(KEY_PREFIX.length()));
                }
            }
        }
        Collections.sort(result);
        return result;
    }

    /** Sets both choices of the network at once. */
    @Override
    public void applyOptions(String ssid, boolean secure, boolean noWarning) {
        setBit(ssid, SECURE, secure);
        setBit(ssid, NO_WARNING, noWarning);
    }

    /** Whether the network is secured automatically. */
    @Override
    public boolean isSecured(String ssid) {
        return (bits(ssid) & SECURE) != 0;
    }

    @Override
    public long getTotal() {
        return getEntries().size();
    }

    @Override
    public void removeKey(String ssid) {
        if (ssid != null) {
            store.remove(key(ssid));
            timestamp = System.currentTimeMillis();
        }
    }

    /** The SSID of the network in use; null off Wi-Fi. */
    @Override
    public String getValue() {
        return connectionType == ConnectionType.WIFI || connectionType == ConnectionType.NONE ? ssid : null;
    }

    /** The settings file belongs to the device's user: a switch of user reads them again. */
    @Override
    public void onMultiUserChange() {
        ssid = null;
        bssid = null;
        timestamp = System.currentTimeMillis();
    }

    /** When the settings last changed. */
    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean isReady() {
        return prefs.isReady();
    }

    @Override
    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType == null ? ConnectionType.NONE : connectionType;
    }

    /** Records the network as seen unsecured (the pause manager does so on an open Wi-Fi). */
    @Override
    public void markSeenUnsecured(String ssid) {
        server = normalize(ssid);
        if (server != null) {
            store.putLong(KEY_SEEN_PREFIX + server, System.currentTimeMillis());
        }
    }

    /** Told of each change of the connection type (the proxy accessibility test hands it on). */
    @Override
    public SimpleCallbackAPI getCallback() {
        return callback;
    }

    /** The BSSID of the access point in use. */
    @Override
    public String getBssid() {
        return bssid;
    }

    @Override
    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    /** Whether the network can be decided about: a named network the user did not tell the app to ignore. */
    @Override
    public boolean isValid(String ssid) {
        String s = normalize(ssid);
        if (s == null || s.isEmpty() || "<unknown ssid>".equals(s)) {
            return false;
        }
        java.util.Set<String> ignored = prefs.getStringSet(PrefKey.SSID_IGNORE_SET);
        return ignored == null || !ignored.contains(s);
    }

    /** Whether the app secures the network (it is set so and the settings are on). */
    @Override
    public boolean isEnabledFor(String ssid) {
        return enabled && isSecured(ssid);
    }

    /**
     * Sets the network's warning choice (value 1: do not warn again, 0: warn) and returns the
     * network's setting bits afterwards.
     */
    @Override
    public int setWarningChoice(String ssid, String bssid, int value) {
        setBit(ssid, NO_WARNING, value != 0);
        if (bssid != null && matchesPair(ssid, this.ssid)) {
            this.bssid = bssid;
        }
        return bits(ssid);
    }

    /** Whether the network has settings at all. */
    @Override
    public boolean contains(String ssid) {
        return bits(ssid) != 0;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public String getPath() {
        return path;
    }

    public long getLimit() {
        return limit;
    }

    /** Warn on this network unless the user chose "do not warn" for it (the NO_WARNING bit alone decides). */
    @Override
    public boolean shouldWarn(String ssid) {
        return isValid(ssid) && (bits(ssid) & NO_WARNING) == 0;
    }
}
