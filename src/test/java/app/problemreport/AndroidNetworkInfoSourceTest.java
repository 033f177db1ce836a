package app.problemreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.velledex.agent.messaging.model.ConnectionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The network snapshot the pause rules decide on, read from the platform. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AndroidNetworkInfoSourceTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

    @Test
    public void connectedWifiIsWifiAndNotBlocked() {
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        NetworkStatus status = new AndroidNetworkInfoSource(app, null, null);

        assertTrue(status.isNetworkConnected());
        assertTrue(status.isWifiConnected());
        assertEquals(ConnectionType.WIFI, status.getConnectionType());
        assertEquals(ConnectivityManager.TYPE_WIFI, status.getNetworkType());
        assertFalse(status.isBlocked());
        assertFalse(status.isVpnConfigured());
    }

    @Test
    public void aBlockedNetworkHandedInIsBlockedAndNotConnected() {
        NetworkInfo blocked = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.BLOCKED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);

        NetworkStatus status = new AndroidNetworkInfoSource(app, blocked, null);

        assertTrue(status.isBlocked());
        assertFalse(status.isNetworkConnected());
        assertEquals(ConnectionType.NONE, status.getConnectionType());
    }

    @Test
    public void aVpnThatIsDownCountsAsConfiguredAndDisconnected() {
        Network vpn = ShadowNetwork.newInstance(77);
        Shadows.shadowOf(cm).addNetwork(vpn, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.DISCONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        Shadows.shadowOf(cm).setNetworkCapabilities(vpn, caps);

        NetworkStatus status = new AndroidNetworkInfoSource(app, null, null);

        assertTrue(status.isVpnConfigured());
        assertTrue(status.isVpnDisconnected());
    }
}
