/*
 * Handles DNS-over-TLS traffic for one source address on one network type. It frames outgoing
 * queries with a two-byte length, splits incoming downstream buffers back into length-prefixed DNS
 * messages, and passes each one to the statistics source. Timestamps, probe state, the request
 * handler and its output, and the response lock come from DomainStatisticMapper. onTimerTick
 * recycles the handler once it has been idle longer than a timeout supplied by the network
 * controller, then refreshes the controller's servers. With no network controller, encryption,
 * probe notification and idle recycling are all skipped.
 */
package app.dns;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.DnsProtocolConfig;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.net.packets.IPPacket;
import com.velledex.utilities.ByteBufferHelper;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.net.InetHelper;

import app.bandwidth.BandwidthTracker;
import app.bandwidth.SocketManager;
import app.cache2.DcpCacheState;
import app.cache3.BitrateManager;
import app.core.PrefKey;
import app.core.Preconditions2;
import app.dcp.AddressResolver;
import app.dcp.ProxyRequest;
import app.dcp.ProxyStateSource;
import app.dcp.ProxyTracker;
import app.dns2.NetworkController;
import app.errors.DnsErrorReport;
import app.problemreport.ConnectionState;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.xbill.DNS.Message;

public class DotHandler extends DomainStatisticMapper {
    /**
     * The value passed first to super is the source port plus BASE_PORT times (ordinal + 1). For
     * example, port 5353 gives 1005353 on ordinal 0 and 2005353 on ordinal 1; ports stay below
     * 65536, so the ranges for different types never overlap.
     */
    private static final int BASE_PORT = 1000000;

    public DotHandler(ConnectionType connectionType,
                      InetSocketAddress fromAddr,
                      InetSocketAddress toAddr,
                      AddressResolver addressResolver,
                      HandlerFactory callback,
                      ConnectionState problemReporter,
                      ProxyStateSource proxyController,
                      SocketManager socketManager,
                      BandwidthTracker bandwidthTracker,
                      BaseStatisticsDataSource statisticsSource,
                      BitrateManager bitrateManager,
                      ProxyTracker proxyTracker,
                      DnsProtocolConfig config,
                      NetworkController networkController,
                      UiHelper uiHelper,
                      DcpCacheState cacheState) {
        super(fromAddr.getPort() + (BASE_PORT * (connectionType.ordinal() + 1)),
                fromAddr,
                toAddr,
                connectionType,
                statisticsSource,
                callback,
                cacheState,
                config,
                networkController,
                addressResolver.getConfig(),
                addressResolver,
                bandwidthTracker,
                proxyController,
                bitrateManager,
                socketManager,
                config,
                problemReporter);

        logger.warn("New DOT handler: type={} from={} to={} server={} auth={}",
                connectionType,
                fromAddr,
                toAddr,
                config.getServerOrNull(),
                networkController == null ? "none" : networkController.getClass());
    }

    @Override
    public InetHelper.DnsProtocol getDnsProtocol() {
        return InetHelper.DnsProtocol.DOT;
    }

    @Override
    public int getHandlerType() {
        return 6;
    }

    @Override
    public void onTimerTick(IPPacket packet, String authoritativeDnsServer) {
        // Runs the superclass tick first. A handler recycled below still has its servers refreshed
        // in the same tick.
        super.onTimerTick(packet, authoritativeDnsServer);

        // check idle timeout
        if (isIdleTimeoutExceeded()) {
            logger.info("DoTProbe: idle timeout exceeded recycling handler");
            recycle(true);
        }

        // Refresh the explicit DNS servers
        if (networkController != null) {
            try {
                networkController.setPort(explicitDnsServers);
            } catch (NotFoundException e) {
                logger.warn("DoTProbe: refreshExplicitDnsServers failed: {}", e.getMessage());
            }
        }
    }

    /**
     * Idle time runs from the later of the last request and the last response. With a 30000 ms
     * timeout, a request 10000 ms ago and a response 40000 ms ago give 10000 ms idle, so the
     * timeout is not exceeded. A missing timeout keeps the handler rather than recycling it.
     */
    public final boolean isIdleTimeoutExceeded() {
        if (networkController != null) {
            long dnsResolverProbeTimeout;
            try {
                dnsResolverProbeTimeout = networkController.getActivePowerRetryTimeout();
            } catch (NotFoundException e) {
                logger.error("DoTProbe: Missing config for max idle connections timeout: {}", e.getMessage());
                return false;
            }
            return (System.currentTimeMillis() - Math.max(lastRequestTime, lastResponseTime)) > dnsResolverProbeTimeout;
        }
        return false;
    }

    @Override
    public void onDownstreamFilled(ProxyRequest proxyRequest) throws IOException {
        // A non-zero preference makes every downstream fill fail. The request is released here
        // because the finally block below is not entered from this point.
        if (settingsReader.getInt(PrefKey.DNS_HANDLER_SIMULATE_ERROR_CODE) != 0) {
            int errorCode = settingsReader.getInt(PrefKey.DNS_HANDLER_SIMULATE_ERROR_CODE);
            logger.warn("onDownstreamFilled simulate DNS Handler error: {}", errorCode);
            proxyRequest.release();
            throw new IOException("Simulate DNS handler error: " + errorCode);
        }

        // Stamped before parsing, so even an empty or malformed response counts as activity for
        // the idle timeout.
        lastResponseTime = System.currentTimeMillis();

        // retainDownstream must be clear on entry. It can only be set during response handling,
        // and the finally block uses it to decide whether to release the request.
        Preconditions2.check(!retainDownstream);
        ByteBuffer downstreamBuffer = proxyRequest.getDownstreamBuffer();
        try {
            // received is the limit on entry and bounds the loop, because the limit itself can
            // change once the buffer is compacted.
            int received = downstreamBuffer.limit();
            if (received == 0) {
                return;
            }

            // Each DoT message is preceded by a two-byte length
            do {
                // A single leftover byte is a truncated prefix and is reported unless the handler
                // is closing; no bytes left is a clean end.
                if (downstreamBuffer.remaining() < 2) {
                    if (downstreamBuffer.remaining() != 0) {
                        logger.error("Bad DoT response: len={}/{}", downstreamBuffer.remaining(), received);
                        if (!isClosing()) {
                            errorReporter.report(DnsErrorReport.ErrorType.TRUNCATED);
                        }
                    }
                    break;
                }

                // The prefix is read as an unsigned 16-bit value. The "< 12" test rejects anything
                // shorter than a 12-byte DNS header.
                int LEN = downstreamBuffer.getShort() & 0xFFFF;
                if (LEN > downstreamBuffer.remaining() || LEN < 12) {
                    logger.warn("Invalid DoT payload, len={} remaining={}", LEN, downstreamBuffer.remaining());
                    // A zero length read from the last two bytes of the buffer ends silently, as
                    // does any bad length while closing. Every other case is reported as
                    // truncation. Either way the rest of the buffer is dropped.
                    if (LEN == 0 && downstreamBuffer.position() == received || isClosing()) {
                        break;
                    }

                    errorReporter.report(DnsErrorReport.ErrorType.TRUNCATED);
                    break;
                }

                int oldPos = downstreamBuffer.position();
                int newPos;
                ByteBuffer dataBuff;
                // A message ending before the limit is copied out, so later messages stay where
                // they are, and the position skips past it. A message reaching the limit is
                // compacted to the start of the buffer instead, so the next position is LEN
                // counted from index 0.
                if (downstreamBuffer.position() + LEN < downstreamBuffer.limit()) {
                    dataBuff = ByteBuffer.wrap(Arrays.copyOfRange(downstreamBuffer.array(),
                            downstreamBuffer.position(), downstreamBuffer.position() + LEN));
                    newPos = oldPos + LEN;
                } else {
                    downstreamBuffer.compact();
                    ByteBufferHelper.flip(downstreamBuffer);
                    dataBuff = downstreamBuffer;
                    newPos = LEN;
                }

                // The first response after a probe completes that probe and notifies the
                // controller.
                if (isProbePending()) {
                    setProbeState(false, null);
                    if (networkController != null) {
                        networkController.onProbeCompleted();
                    }
                }

                logger.debug("id={} handling DNS response: len={} total={} remaining={}", handlerId, LEN, received,
                        downstreamBuffer.remaining());

                try {
                    // handlingResponse is set under responseLock for as long as the callback runs,
                    // so code holding that lock can tell a response is being handled.
                    synchronized (responseLock) {
                        handlingResponse = true;
                    }
                    statisticsSource.onDnsResponse(this, destinationAddress, sourceAddress,
                            dataBuff, networkController != null && networkController.handleOutbound(dataBuff));
                    responseReceived = true;
                } finally {
                    synchronized (responseLock) {
                        handlingResponse = false;
                    }

                    // Moves to the next prefix even if the callback throws; the exception still
                    // ends the loop.
                    ByteBufferHelper.position(downstreamBuffer, newPos);
                }
            } while (downstreamBuffer.position() < received);
        } finally {
            // If handling set retainDownstream, the request is kept instead of released and the
            // flag is cleared for the next fill; that request must not be the pending one.
            if (retainDownstream) {
                Preconditions2.check(pendingRequest != proxyRequest);
                retainDownstream = false;
            } else {
                proxyRequest.release();
            }
        }
    }

    @Override
    public boolean isRequestHandlerActive() {
        return requestHandler != null && requestHandler.isActive();
    }

    @Override
    public boolean isRunning() {
        // Always reports running, whatever the request handler's state.
        return true;
    }

    @Override
    public void createRequestHandler() {
        logger.debug("Creating new requestHandler");
        // Replaces any previous request handler and starts the new one at once.
        requestHandler = newRequestHandler(requestTarget);
        startRequestHandler(true);
    }

    @Override
    public void writeDnsRequest(byte[] data, String authoritativeDnsServer) {
        // Encryption comes before framing, so the length prefix counts the encrypted bytes.
        if (networkController != null && networkController.isEncryptionEnabled()) {
            data = networkController.encrypt(data, 0, false, authoritativeDnsServer);
        }

        // Parses the outgoing bytes with dnsjava only for trace output. A parse failure goes to
        // Preconditions2, and the request is still written.
        if (logger.isTraceEnabled()) {
            try {
                logger.trace("{}: prepared next request: {}",
                        this.getClass().getSimpleName(), new Message(data).toString());
            } catch (IOException e) {
                Preconditions2.checkWithMessage(false, e.getMessage());
            }
        }

        // Two-byte big-endian length prefix followed by the message
        short length = (short) data.length;
        // For example, a 300-byte message gives 0x01 then 0x2C; lengths above 65535 keep only
        // their low 16 bits.
        byte[] lenData = new byte[]{
                (byte) ((length >> 8) & 0xFF),
                (byte) ((length) & 0xFF)
        };
        // Prefix and message go out as two writes to the same output, in this order.
        requestOutput.write(lenData);
        requestOutput.write(data);
    }
}
