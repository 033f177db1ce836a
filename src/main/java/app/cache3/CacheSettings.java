package app.cache3;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.SimpleCallbackAPI;

import java.util.List;

/**
 * Settings for a cache, shown only as a method list; parameter names carry no meaning, so
 * behaviour must be read from the implementations.
 */
public interface CacheSettings {
    boolean matchesPair(String p0, String p1);
    String getName();
    void setName(String p0);
    void setPath(String p0);
    int getCount();
    void setCredentials(String p0, String p1, boolean p2);
    void reset();
    void setLimit(long p0);
    void setEnabled(boolean p0);
    boolean isAllowed(String p0);
    List getEntries();
    void applyOptions(String p0, boolean p1, boolean p2);
    boolean hasKey(String p0);
    long getTotal();
    void removeKey(String p0);
    String getValue();
    void onMultiUserChange();
    long getTimestamp();
    boolean isReady();
    void setConnectionType(ConnectionType p0);
    void setServer(String p0);
    SimpleCallbackAPI getCallback();
    String getToken();
    void setToken(String p0);
    boolean isValid(String p0);
    boolean isEnabledFor(String p0);
    int compareTo(String p0, String p1, int p2);
    boolean contains(String p0);

    /** The SSID of the Wi-Fi network in use (null off Wi-Fi). */
    default String getCurrentSsid() {
        return getValue();
    }

    /** The SSID of the Wi-Fi network in use (null off Wi-Fi). */
    default String getSsid() {
        return getValue();
    }

    /** Whether the network is secured automatically (the subtype does not change that). */
    default boolean isAutoSecured(String ssid, String subtype) {
        return hasKey(ssid);
    }

    /**
     * Whether the SSID could not be read: Android hands out "&lt;unknown ssid&gt;" (or nothing)
     * without the location permission.
     */
    default boolean isMissingPermission(String ssid) {
        String s = ssid == null ? "" : ssid.trim();
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length() - 1);
        }
        return s.isEmpty() || "<unknown ssid>".equals(s);
    }

    /**
     * Whether the user is still to be warned about this unsecured network (no "do not warn
     * again"). Read from the network's settings: a network with settings that is not auto-secured
     * carries the do-not-warn choice; implementations that keep the choice apart override this.
     */
    default boolean shouldWarn(String ssid) {
        return isValid(ssid) && !(contains(ssid) && !hasKey(ssid));
    }
}
