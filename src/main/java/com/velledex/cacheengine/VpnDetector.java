package com.velledex.cacheengine;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.Process;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.exceptions.OtherVpnRunningException;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import app.core.OtherVpnActiveEvent;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.SettingsReader;

/**
 * Finds out whether a VPN is up on the device and whether it is this app's own tunnel or another
 * app's, asks the system for VPN consent, and names telephony states for the logs and the
 * connection monitor screen.
 *
 * A VPN network belongs to this app when the system reports this app's uid as its owner (Android
 * 10 and later); on older releases, where the owner is not reported, a VPN counts as ours while
 * the user has granted this app VPN consent (HASVPN) and no other app holds the VPN slot
 * (VpnService.prepare returns null only for the app that owns the current consent).
 */
public final class VpnDetector {
    private static final Logger LOG = MoboLogger.INSTANCE.getLogger(VpnDetector.class.getName());

    private static volatile SimpleCallbackAPI<OtherVpnActiveEvent> otherVpnCallback;

    private VpnDetector() {
    }

    /** Receives an event whenever updateVpnState finds that another app's VPN came up or went away. */
    public static void setOtherVpnCallback(SimpleCallbackAPI<OtherVpnActiveEvent> callback) {
        otherVpnCallback = callback;
    }

    public static Network getActiveNetwork(Context context) throws NotFoundException {
        ConnectivityManager cm = connectivity(context);
        if (cm == null) {
            throw new NotFoundException();
        }
        return cm.getActiveNetwork();
    }

    /** The first VPN network the system knows of, or null when no VPN is up. */
    static Network findVpnNetwork(Context context) {
        ConnectivityManager cm = connectivity(context);
        if (cm == null) {
            return null;
        }
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return network;
            }
        }
        return null;
    }

    /**
     * Whether the given VPN network is this app's own tunnel.
     *
     * @throws NotFoundException when the system has no capabilities for the network
     */
    public static boolean isOwnVpn(Context context, Network network, SettingsReader settings)
            throws NotFoundException {
        ConnectivityManager cm = connectivity(context);
        NetworkCapabilities caps = (cm == null || network == null) ? null : cm.getNetworkCapabilities(network);
        if (caps == null) {
            throw new NotFoundException();
        }
        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && caps.getOwnerUid() != Process.INVALID_UID) {
            return caps.getOwnerUid() == Process.myUid();
        }
        return settings.getBoolean(PrefKey.HASVPN) && VpnService.prepare(context) == null;
    }

    /** Whether this app's VPN is up. */
    public static boolean isVpnActive(Context context, PreferenceApi prefs) {
        Network vpn = findVpnNetwork(context);
        if (vpn == null) {
            return false;
        }
        try {
            return isOwnVpn(context, vpn, prefs);
        } catch (NotFoundException e) {
            return false;
        }
    }

    /**
     * Whether this app's VPN is up.
     *
     * @throws OtherVpnRunningException when another app's VPN is up
     */
    public static boolean isVpnRunning(Context context, PreferenceApi prefs) throws OtherVpnRunningException {
        Network vpn = findVpnNetwork(context);
        if (vpn == null) {
            return false;
        }
        try {
            if (isOwnVpn(context, vpn, prefs)) {
                return true;
            }
        } catch (NotFoundException e) {
            return false;
        }
        throw new OtherVpnRunningException("Another VPN is running");
    }

    /**
     * Records whether another app's VPN is up (SDK_OTHER_VPN_RUNNING) and, when that changed or
     * notify is set, tells the callback registered with setOtherVpnCallback.
     */
    public static boolean updateVpnState(Context context, PreferenceApi prefs, boolean notify) {
        boolean otherVpn;
        String description = null;
        try {
            otherVpn = false;
            isVpnRunning(context, prefs);
        } catch (OtherVpnRunningException e) {
            otherVpn = true;
            Network vpn = findVpnNetwork(context);
            description = vpn != null ? vpn.toString() : null;
        }
        boolean changed = prefs.getBoolean(PrefKey.SDK_OTHER_VPN_RUNNING) != otherVpn;
        if (changed) {
            prefs.putBoolean(PrefKey.SDK_OTHER_VPN_RUNNING, otherVpn);
        }
        SimpleCallbackAPI<OtherVpnActiveEvent> callback = otherVpnCallback;
        if ((changed || notify) && callback != null) {
            callback.callback(new OtherVpnActiveEvent(otherVpn, description));
        }
        return otherVpn;
    }

    /**
     * Whether the service may bring its tunnel up without asking the user: the user gave VPN
     * consent to this app and no other app's VPN is up.
     */
    public static boolean canStartVpn(Context context, PreferenceApi prefs) {
        try {
            isVpnRunning(context, prefs);
        } catch (OtherVpnRunningException e) {
            return false;
        }
        return VpnService.prepare(context) == null;
    }

    /**
     * Asks the system whether this app holds VPN consent.
     *
     * @return null when consent is held (the tunnel may start); otherwise the system's consent
     *     activity, which the caller starts for a result
     * @throws OtherVpnRunningException when started at device start-up while another app's VPN is
     *     up: asking for consent then would take the VPN away from that app without the user
     */
    public static Intent prepareVpn(Context context, PreferenceApi prefs, boolean fromStartup)
            throws OtherVpnRunningException {
        if (fromStartup) {
            isVpnRunning(context, prefs);
        }
        Intent intent = VpnService.prepare(context);
        LOG.debug("prepareVpn: fromStartup={}, consentNeeded={}", fromStartup, intent != null);
        return intent;
    }

    public static CharSequence callStateName(int state, String incomingNumber) {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                return "Idle";
            case TelephonyManager.CALL_STATE_RINGING:
                return "Ringing (" + incomingNumber + ")";
            case TelephonyManager.CALL_STATE_OFFHOOK:
                return "Off hook";
            default:
                return "Unknown (" + state + ")";
        }
    }

    public static CharSequence dataActivityName(int direction) {
        return describeActivity(direction);
    }

    public static String describeActivity(int direction) {
        switch (direction) {
            case TelephonyManager.DATA_ACTIVITY_NONE:
                return "None";
            case TelephonyManager.DATA_ACTIVITY_IN:
                return "In";
            case TelephonyManager.DATA_ACTIVITY_OUT:
                return "Out";
            case TelephonyManager.DATA_ACTIVITY_INOUT:
                return "In/Out";
            case TelephonyManager.DATA_ACTIVITY_DORMANT:
                return "Dormant";
            default:
                return "Unknown (" + direction + ")";
        }
    }

    public static String dataStateName(int state) {
        switch (state) {
            case TelephonyManager.DATA_DISCONNECTED:
                return "Disconnected";
            case TelephonyManager.DATA_CONNECTING:
                return "Connecting";
            case TelephonyManager.DATA_CONNECTED:
                return "Connected";
            case TelephonyManager.DATA_SUSPENDED:
                return "Suspended";
            default:
                return "Unknown (" + state + ")";
        }
    }

    public static String dataConnectionStateName(int state, int networkType) {
        return dataStateName(state) + " (" + networkTypeName(networkType) + ")";
    }

    /** The cellular sub type for a data connection change, e.g. "LTE". */
    public static String describeConnection(int status, int networkType) {
        return status == TelephonyManager.DATA_CONNECTED ? networkTypeName(networkType) : dataStateName(status);
    }

    public static String serviceStateName(int state) {
        switch (state) {
            case ServiceState.STATE_IN_SERVICE:
                return "In service";
            case ServiceState.STATE_OUT_OF_SERVICE:
                return "Out of service";
            case ServiceState.STATE_EMERGENCY_ONLY:
                return "Emergency only";
            case ServiceState.STATE_POWER_OFF:
                return "Power off";
            default:
                return "Unknown (" + state + ")";
        }
    }

    public static String phoneTypeName(int phoneType) {
        switch (phoneType) {
            case TelephonyManager.PHONE_TYPE_NONE:
                return "None";
            case TelephonyManager.PHONE_TYPE_GSM:
                return "GSM";
            case TelephonyManager.PHONE_TYPE_CDMA:
                return "CDMA";
            case TelephonyManager.PHONE_TYPE_SIP:
                return "SIP";
            default:
                return "Unknown (" + phoneType + ")";
        }
    }

    static String networkTypeName(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS: return "GPRS";
            case TelephonyManager.NETWORK_TYPE_EDGE: return "EDGE";
            case TelephonyManager.NETWORK_TYPE_UMTS: return "UMTS";
            case TelephonyManager.NETWORK_TYPE_CDMA: return "CDMA";
            case TelephonyManager.NETWORK_TYPE_EVDO_0: return "EVDO rev. 0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A: return "EVDO rev. A";
            case TelephonyManager.NETWORK_TYPE_1xRTT: return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_HSDPA: return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA: return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_HSPA: return "HSPA";
            case TelephonyManager.NETWORK_TYPE_IDEN: return "iDEN";
            case TelephonyManager.NETWORK_TYPE_EVDO_B: return "EVDO rev. B";
            case TelephonyManager.NETWORK_TYPE_LTE: return "LTE";
            case TelephonyManager.NETWORK_TYPE_EHRPD: return "eHRPD";
            case TelephonyManager.NETWORK_TYPE_HSPAP: return "HSPA+";
            case TelephonyManager.NETWORK_TYPE_NR: return "NR";
            default: return "Unknown (" + networkType + ")";
        }
    }

    private static ConnectivityManager connectivity(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
