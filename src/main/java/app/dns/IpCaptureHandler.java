/*
 * TCP connection variant for traffic captured at the IP level. It passes every constructor
 * argument straight to TcpConnection, reports the IP forward mode, and leaves sending captured
 * payloads to a server to subclasses.
 */
package app.dns;

import com.velledex.common.config.CaptureRuleConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import app.bandwidth.ConnectionStats;
import app.bandwidth.SocketManager;
import app.cache3.BitrateManager;
import app.dcp.AddressResolver;
import app.dcp.CookieWatcher;
import app.dcp.HandlerContext;
import app.dcp.ProxyTracker;
import app.dns2.NetworkController;
import app.files.io.CsvFileManagerApi;
import com.velledex.cacheengine.manager.UiHelper;

public abstract class IpCaptureHandler extends TcpConnection
{
    public IpCaptureHandler(
            int id,
            AddressResolver addresses,
            HostServices sender,
            CookieWatcher timestampGenerator,
            SocketManager socketProtector,
            HandlerContext context,
            BitrateManager bitrateProvider,
            ProxyTracker proxySelector,
            ConnectionStats stats,
            NetworkController netCtrl,
            UiHelper helper,
            Listener listener,
            CsvFileManagerApi csvFileManagerApi)
    {
        super(id,
                addresses,
                sender,
                timestampGenerator,
                socketProtector,
                context,
                bitrateProvider,
                proxySelector,
                stats,
                netCtrl,
                helper,
                listener,
                csvFileManagerApi);
    }

    @Override
    public CaptureRuleConfig.ForwardMode getForwardMode()
    {
        // Every instance reports IP forwarding, whatever its destination.
        return CaptureRuleConfig.ForwardMode.IP;
    }

    /**
     * Implementations deliver one captured payload to dst and report failure as IOException.
     */
    public abstract void sendToServer(InetSocketAddress dst, ByteBuffer payload) throws IOException;
}
