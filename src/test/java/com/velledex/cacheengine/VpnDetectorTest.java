package com.velledex.cacheengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.velledex.utilities.exceptions.OtherVpnRunningException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import app.core.OtherVpnActiveEvent;
import app.core.PrefKey;
import app.core.PreferenceApi;

/** Whose VPN is up decides whether the app may start its tunnel and what it tells the user. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VpnDetectorTest {
    private Application app;
    private Map<PrefKey, Boolean> stored;
    private PreferenceApi prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowVpnService.setPrepareResult(null);   // the user has given this app VPN consent
        stored = new HashMap<>();
        // the boolean preferences only, the way AppPreferences answers them
        InvocationHandler h = (proxy, method, args) -> {
            if (method.isDefault()) {
                return InvocationHandler.invokeDefault(proxy, method, args);
            }
            switch (method.getName()) {
                case "isPrefEnabled": return stored.getOrDefault((PrefKey) args[0], false);
                case "setBooleanPref": stored.put((PrefKey) args[0], (Boolean) args[1]); return true;
                default: throw new UnsupportedOperationException(method.getName());
            }
        };
        prefs = (PreferenceApi) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{PreferenceApi.class}, h);
    }

    private void vpnUp() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network vpn = ShadowNetwork.newInstance(77);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED);
        Shadows.shadowOf(cm).addNetwork(vpn, info);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        Shadows.shadowOf(cm).setNetworkCapabilities(vpn, caps);
    }

    @Test
    public void withoutAVpnNothingRunsAndTheTunnelMayStart() throws Exception {
        assertFalse(VpnDetector.isVpnActive(app, prefs));
        assertFalse(VpnDetector.isVpnRunning(app, prefs));
        assertTrue(VpnDetector.canStartVpn(app, prefs));
    }

    @Test
    public void aVpnUpWithThisAppsConsentIsTheAppsOwn() throws Exception {
        stored.put(PrefKey.HASVPN, true);
        vpnUp();
        assertTrue(VpnDetector.isVpnActive(app, prefs));
        assertTrue(VpnDetector.isVpnRunning(app, prefs));
    }

    @Test
    public void anotherAppsVpnBlocksTheStartAndIsReportedOnce() {
        vpnUp();   // no consent of this app: someone else's VPN
        List<OtherVpnActiveEvent> events = new ArrayList<>();
        VpnDetector.setOtherVpnCallback(events::add);
        try {
            VpnDetector.isVpnRunning(app, prefs);
            fail("another VPN must be reported");
        } catch (OtherVpnRunningException expected) {
        }
        assertFalse(VpnDetector.canStartVpn(app, prefs));
        try {
            VpnDetector.prepareVpn(app, prefs, true);
            fail("at device start another app's VPN is left alone");
        } catch (OtherVpnRunningException expected) {
        }

        assertTrue(VpnDetector.updateVpnState(app, prefs, false));
        assertTrue(stored.get(PrefKey.SDK_OTHER_VPN_RUNNING));
        VpnDetector.updateVpnState(app, prefs, false);   // unchanged: no second event
        assertEquals(1, events.size());
        assertTrue(events.get(0).getActive());
        VpnDetector.setOtherVpnCallback(null);
    }

    @Test
    public void withoutConsentPrepareHandsBackTheSystemsConsentScreen() throws Exception {
        Intent consent = new Intent("android.net.vpn.SETTINGS");
        ShadowVpnService.setPrepareResult(consent);
        assertEquals(consent, VpnDetector.prepareVpn(app, prefs, false));
        assertFalse(VpnDetector.canStartVpn(app, prefs));
        ShadowVpnService.setPrepareResult(null);
        assertNull(VpnDetector.prepareVpn(app, prefs, false));
    }
}
