package app.stats5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.cacheengine.vpn.VpnCacheService;
import com.velledex.net.packets.IPPacket;
import com.velledex.utilities.Constants;
import com.velledex.web.net.InetHelper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;

import tun.TunStandIn;

/**
 * The started program's DNS counters: a DNS query an app sends into the running VPN service's tunnel
 * is counted by the graph's DNS statistics (the console's MmcSession), whose snapshot reports it, and
 * its domain waits there for the usage aggregation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnApplication.class)
public class DnsStatsStartTest {

    TunStandIn tun = TunStandIn.install();
    ServiceController<VpnCacheService> service;

    @After
    public void tearDown() {
        service.destroy();
        TunStandIn.uninstall();
    }

    @Test
    public void queryThroughTheTunnelMovesTheDnsCounters() throws Exception {
        service = Robolectric.buildService(VpnCacheService.class).create();
        VpnCacheService svc = service.get();
        svc.startTunnel();
        assertNotNull("tunnel up", svc.tunnel);
        DnsStatsCollector stats = (DnsStatsCollector) svc.dnsStatisticsManager;
        long before = stats.getScheduler().requestCount;

        Message query = Message.newQuery(Record.newRecord(Name.fromString("www.example.com."), Type.A, DClass.IN));
        IPPacket q = InetHelper.buildPacket(query, new InetSocketAddress(InetAddress.getByName("10.8.0.1"), 5353),
                new InetSocketAddress(Constants.getDnsAddresses().get(0), 53));
        ByteBuffer b = q.getBuffer().duplicate();
        b.rewind();
        byte[] packet = new byte[b.remaining()];
        b.get(packet);
        tun.send(packet);
        for (int i = 0; i < 100 && stats.getScheduler().requestCount == before; i++) {
            Thread.sleep(50);
        }

        assertEquals(before + 1, stats.getScheduler().requestCount);
        Map drained = stats.drainRequests();
        assertTrue(drained.keySet().toString(), drained.containsKey("example.com"));
    }
}
