package com.velledex.cacheengine;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Build;

import com.velledex.agent.messaging.model.ConnectionType;

import org.apache.commons.lang3.StringUtils;

import app.activation.NetworkUtils2;
import app.cache3.CacheSettings;
import app.core.PreferenceApi;
import app.core.SecuritySubType;
import permissions.PermissionUtils;

/**
 * What the app can learn about the network it is on ("connection mode"): Android gives the
 * Wi-Fi's name and details only with fine location granted and location turned on, and a Wi-Fi's
 * security only from Android 12. The secure Wi-Fi feature, its notices and the connection monitor
 * ask here whether they can evaluate the network, and for its name, security and signal.
 */
public final class ConnectionModeHelper {

    private ConnectionModeHelper() {
    }

    private static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isLocationEnabled();
    }

    /** The Wi-Fi's details can be read now: fine location granted and location on. */
    public static boolean isActive(Context context, PreferenceApi prefs) {
        return PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                && isLocationEnabled(context);
    }

    /** The platform reports a Wi-Fi's security (Android 12 and up); prefs may be null. */
    public static boolean isAvailable(Context context, PreferenceApi prefs) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /** The connection's security can be evaluated now: supported and active. */
    public static boolean isSupported(Context context, PreferenceApi prefs) {
        return isAvailable(context, prefs) && isActive(context, prefs);
    }

    public static boolean canEvaluateConnectionState(Context context, PreferenceApi prefs) {
        return isSupported(context, prefs);
    }

    /** The user should be asked for location: the platform could evaluate Wi-Fi but the app cannot yet. */
    public static boolean shouldShowPrompt(Context context, PreferenceApi prefs) {
        return isAvailable(context, prefs) && !isActive(context, prefs);
    }

    /** The template with the current Wi-Fi's name (%s), or the text without a name when none is known. */
    public static String formatWithSsid(String templateWithSsid, CacheSettings ssidSource, String textWithoutSsid) {
        String ssid = ssidSource == null ? null : ssidSource.getValue();
        if (StringUtils.isBlank(ssid) || templateWithSsid == null) {
            return textWithoutSsid;
        }
        return String.format(templateWithSsid, ssid);
    }

    /**
     * Who runs the network: the mobile operator, or for Wi-Fi the Passpoint provider when the
     * network names one (else empty).
     */
    public static String getOperatorName(Context context, ConnectionType type, boolean logIt) {
        if (type == ConnectionType.WIFI) {
            WifiInfo wifi = NetworkUtils2.getWifiInfo(context);
            String provider = wifi == null ? null : wifi.getPasspointProviderFriendlyName();
            return provider == null ? "" : provider;
        }
        String operator = NetworkUtils2.getOperatorName(context);
        return operator == null ? "" : operator;
    }

    /** A Wi-Fi signal (dBm) as 0..100: -100 dBm or weaker is 0, -50 dBm or stronger is 100. */
    public static int rssiToProgress(int rssi) {
        int progress = 2 * (rssi + 100);
        return Math.max(0, Math.min(100, progress));
    }

    /** The security of the connection: open or secured Wi-Fi, not applicable to others, or unknown. */
    public static SecuritySubType getSecuritySubType(Context context, ConnectionType type, boolean logIt) {
        SecuritySubType[] security = {SecuritySubType.UNKNOWN};
        NetworkUtils2.getBssid(context, type, security, logIt);
        return security[0];
    }

    /** The active network's type as a name ("WIFI", "MOBILE/LTE"), or null without a network. */
    public static String getNetworkType(Context context) {
        NetworkInfo active = NetworkUtils2.getActiveNetworkInfo(context);
        return active == null ? null : NetworkUtils2.getNetworkTypeName(context, active.getType());
    }
}
