package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import app.core.PrefKey;
import app.problemreport.NetworkStatus;

/** The pause manager's record of the network type: what counts as a change of connection. */
public class NetworkTypeTrackerTest {
    private final Map<Object, Object> stored = new HashMap<>();
    private final BaseVpnPauseManager.NetworkTypeTracker tracker =
            new BaseVpnPauseManager.NetworkTypeTracker(TestFakes.prefs(stored));

    private static NetworkStatus network(final boolean connected, final int type, final boolean transientState) {
        return (NetworkStatus) Proxy.newProxyInstance(NetworkTypeTrackerTest.class.getClassLoader(),
                new Class<?>[]{NetworkStatus.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "isNetworkConnected": return connected;
                        case "getNetworkType": return type;
                        case "isTransient": return transientState;
                        case "isVpnConfigured": return true;
                        default: return null;
                    }
                });
    }

    @Test
    public void theFirstConnectionSeedsTheTypeWithoutAChange() {
        tracker.updateNetworkInfo(network(true, ConnectivityManager.TYPE_WIFI, false));

        assertFalse(tracker.checkNetworkTypeChanged());
        assertEquals(ConnectivityManager.TYPE_WIFI, stored.get(PrefKey.LAST_NETWORK_TYPE));
    }

    @Test
    public void anotherTypeIsAChangeAndBecomesTheLastType() {
        tracker.updateNetworkInfo(network(true, ConnectivityManager.TYPE_WIFI, false));
        tracker.updateNetworkInfo(network(true, ConnectivityManager.TYPE_MOBILE, false));

        assertTrue(tracker.checkNetworkTypeChanged());
        assertFalse(tracker.checkNetworkTypeChanged());
        assertEquals(ConnectivityManager.TYPE_MOBILE, stored.get(PrefKey.LAST_NETWORK_TYPE));
    }

    @Test
    public void afterADisconnectTheSameTypeCountsAsAChange() {
        tracker.updateNetworkInfo(network(true, ConnectivityManager.TYPE_WIFI, false));
        tracker.updateNetworkInfo(network(false, ConnectivityManager.TYPE_WIFI, false));
        assertEquals(-1, stored.get(PrefKey.LAST_NETWORK_TYPE));

        tracker.updateNetworkInfo(network(true, ConnectivityManager.TYPE_WIFI, false));
        assertTrue(tracker.checkNetworkTypeChanged());
    }

    @Test
    public void aTransientNetworkIsNotTracked() {
        tracker.updateNetworkInfo(network(true, ConnectivityManager.TYPE_WIFI, true));

        assertFalse(tracker.checkNetworkTypeChanged());
        assertTrue(stored.isEmpty());
    }
}
