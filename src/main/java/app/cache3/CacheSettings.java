package app.cache3;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.SimpleCallbackAPI;

import java.util.List;

/**
 * Settings for a cache, shown only as a method list; behaviour must be read from the
 * implementations.
 */
public interface CacheSettings {
    boolean matchesPair(String first, String second);
    String getName();
    void setName(String name);
    void setPath(String path);
    int getWarningCount();
    void setSecured(String ssid, String bssid, boolean secure);
    void reset();
    void setLimit(long limit);
    void setEnabled(boolean enabled);
    boolean isAllowed(String ssid);
    List getEntries();
    void applyOptions(String ssid, boolean secure, boolean noWarning);
    boolean isSecured(String ssid);
    long getTotal();
    void removeKey(String ssid);
    String getValue();
    void onMultiUserChange();
    long getTimestamp();
    boolean isReady();
    void setConnectionType(ConnectionType connectionType);
    void markSeenUnsecured(String ssid);
    SimpleCallbackAPI getCallback();
    String getBssid();
    void setBssid(String bssid);
    boolean isValid(String ssid);
    boolean isEnabledFor(String ssid);
    int setWarningChoice(String ssid, String bssid, int value);
    boolean contains(String ssid);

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
        return isSecured(ssid);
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
        return isValid(ssid) && !(contains(ssid) && !isSecured(ssid));
    }
}
