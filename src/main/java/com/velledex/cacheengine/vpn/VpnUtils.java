package com.velledex.cacheengine.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.velledex.cacheengine.VpnDetector;
import com.velledex.utilities.exceptions.OtherVpnRunningException;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import app.activation.ServiceLauncher;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.problemreport.PlatformRestrictions;
import client.ClientContext;

/**
 * The VPN steps the screens share: asking the system for VPN consent (recorded in HASVPN), and the
 * step every feature screen runs on resume (service running, VPN checked when the app is enabled).
 */
public final class VpnUtils {
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(VpnUtils.class.getSimpleName());

    private VpnUtils() {
    }

    /**
     * The system's VPN consent activity when consent is still needed, else null; HASVPN records
     * which, so HASVPN is true exactly when no consent intent is returned.
     *
     * @param checkOtherRunningVpns refuse (throw) while another app's VPN is up, rather than ask for
     *     consent that would take the VPN away from that app
     */
    public static Intent buildVpnIntent(Context context, PreferenceApi prefs, boolean checkOtherRunningVpns)
            throws OtherVpnRunningException {
        Intent intent = VpnDetector.prepareVpn(context, prefs, checkOtherRunningVpns);
        prefs.putBoolean(PrefKey.HASVPN, intent == null);
        return intent;
    }

    /**
     * True when the VPN may start now. Otherwise the consent activity is started for the given
     * request code (its result comes back to the activity) and false is returned.
     */
    public static boolean prepareVpn(Activity activity, PreferenceApi prefs, int requestCode) {
        Intent intent;
        try {
            intent = buildVpnIntent(activity, prefs, false);
        } catch (OtherVpnRunningException e) {
            LOGGER.warn("prepareVpn: another VPN is running: {}", e.getMessage());
            return false;
        }
        if (intent == null) {
            return true;
        }
        LOGGER.warn("prepareVpn: asking for VPN consent");
        activity.startActivityForResult(intent, requestCode);
        return false;
    }

    /** Whether the VPN can start without asking: consent held and no other app's VPN up. */
    public static boolean canStartVpn(Context context, PreferenceApi prefs) {
        return VpnDetector.canStartVpn(context, prefs);
    }

    /**
     * The resume step of the feature screens, as the VPN front screen does it: the service is
     * launched, and when the app is enabled the VPN is checked (consent asked if needed).
     */
    public static void onActivityResume(Activity activity, PreferenceApi prefs, PlatformRestrictions restrictions,
                                        ClientContext clientContext) {
        ServiceLauncher.launch(activity, new Intent(activity.getApplicationContext(), clientContext.getServiceClass()),
                restrictions, clientContext, prefs);
        if (prefs.getBoolPref(PrefKey.ENABLED)) {
            VpnCacheFrontActivity.checkVpn(activity, prefs, false);
        }
    }
}
