/*
 * Tunnels captured IP packets to an OpenVPN server over a request handler and writes returned data
 * straight to the VPN writer. The constructor takes the server from the first remote option of the
 * OpenVPN config when the base class left no destination, and marks the connection established at
 * once. sendToServer lazily creates the upstream request handler under readLock and pushes each
 * payload through upstreamBuffer. flushAndCount drains downstreamBuffer under writeLock into
 * sendToClient.
 */
package app.dns;

import com.velledex.common.config.OpenVpnOutsideProtocolConfig;
import com.velledex.common.config.OutsideProtocolConfig;
import com.velledex.net.packets.TcpSegment;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.net.InetHelper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import app.bandwidth.ConnectionStats;
import app.bandwidth.SocketManager;
import app.cache3.BitrateManager;
import app.core.Preconditions2;
import app.dcp.AddressResolver;
import app.dcp.CookieWatcher;
import app.dcp.HandlerContext;
import app.dcp.ProxyTracker;
import app.dns2.NetworkController;
import app.files.io.CsvFileManagerApi;
import com.velledex.cacheengine.manager.UiHelper;

public class OpenVpnCaptureHandler extends IpCaptureHandler
{
    public OpenVpnCaptureHandler(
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
            throws NotFoundException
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

        // Used only if the base class left dstAddress unset. With no remote option configured it
        // stays null, and sendToServer then refuses to send.
        if (dstAddress == null) {
            OpenVpnOutsideProtocolConfig ovpnConfig =
                    (OpenVpnOutsideProtocolConfig) netCtrl.getOutsideProtocolConfig(OutsideProtocolConfig.OutsideProtocol.OPENVPN);
            if (ovpnConfig.getOption_remote() != null && ovpnConfig.getOption_remote().length > 0) {
                // In strict mode the first remote host must be an IP literal, since the
                // InetSocketAddress constructor would otherwise resolve a host name.
                Preconditions2.check(!Preconditions2.isStrict() || InetHelper.isIpLiteral(ovpnConfig.getOption_remote()[0].getHostString()));
                dstAddress = new InetSocketAddress(ovpnConfig.getOption_remote()[0].getHostString(),
                        ovpnConfig.getOption_remote()[0].getPort());
            }
        }
        // No handshake is run here; the connection counts as established from creation.
        setState(TcpSegment.TcpState.ESTABLISHED);
    }

    @Override
    public InetSocketAddress getRemoteAddress()
    {
        return this.dstAddress;
    }

    @Override
    public int flushAndCount()
    {
        int count;
        synchronized (writeLock) {
            // The returned count is the amount pending before the send, even when sending fails
            // and only logs the error.
            count = downstreamBuffer.getRemaining();
            if (count > 0) {
                try {
                    ByteBuffer payload = downstreamBuffer.take();
                    sendToClient(payload);
                }
                catch (IOException e) {
                    logger.error("Error sending payload {}", e.getMessage());
                }
            }
        }
        return count;
    }

    @Override
    public void sendToServer(
            InetSocketAddress dst,
            ByteBuffer payload)
            throws IOException
    {
        this.logger.debug("Captured IP sendToServer: {} {}", dst, payload);

        if (this.getRemoteAddress() == null) {
            throw new IOException("No ovpn server set");
        }

        synchronized (this.readLock)
        {
            try {
                // The handler is created once and reused by later calls, but connect is still
                // called on every send with the current dst.
                if (this.requestHandler == null) {
                    this.requestHandler = handlerFactory.create(
                            dst,
                            null,
                            null,
                            getAppId(),
                            getForwardMode()
                    );
                    initHandler(this.requestHandler, null, false, true);
                }
                if (!this.requestHandler.connect(dst, true)) {
                    throw new IOException("Destination " + dst + " unreachable");
                }
                this.upstreamBuffer.fill(payload, true);
                this.requestHandler.flush();
            }
            catch (RuntimeException e) {
                // A runtime failure drops the handler so that the next call builds a new one, and
                // reaches the caller as IOException. An unreachable destination throws without
                // dropping the handler.
                logger.error("Unexpected error initializing requestHandler", e);
                this.requestHandler = null;
                throw new IOException(e);
            }
        }
    }

    public void sendToClient(
            ByteBuffer payload) throws IOException
    {
        logger.debug("sendToClient: {}", payload);
        // The payload goes to vpnWriter unchanged.
        vpnWriter.write(payload);
    }
}
