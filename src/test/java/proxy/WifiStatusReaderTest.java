package proxy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiStatusReaderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** On Wi-Fi the diagnostics name the network by its SSID, without the quotes Android adds. */
    @Test
    public void namesTheConnectedNetwork() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Office Net");
        shadowOf(info).setNetworkId(7);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        assertEquals("Office Net", new WifiStatusReader().getWifiInfo(context).name);
    }

    /** Off Wi-Fi (no network id) the diagnostics say "none". */
    @Test
    public void noneWhenNotOnWifi() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(-1);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        assertEquals(WifiStatusReader.NONE, new WifiStatusReader().getWifiInfo(context).name);
    }
}
