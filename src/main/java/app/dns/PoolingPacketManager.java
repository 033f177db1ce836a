/*
 * Packet manager that recycles TCP connection objects and UDP readers instead of building new ones
 * each time. removeHandler puts a finished connection on an idle queue, and createHandler takes
 * from that queue before constructing a new one, numbering new ones from an atomic counter.
 * createUdpReader likewise polls an idle reader queue first. stop() first stops the parent, then
 * stops and discards idle readers and drops idle connections.
 */
package app.dns;

import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.GlobalConfig;
import com.velledex.utilities.exceptions.NotFoundException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

import app.accounts.VpnManager;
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
import app.problemreport.SocketApi;
import client.ClientContext;
import app.events.EventLog;
import vpn.auth.EventBus2;

public class PoolingPacketManager extends PacketManager
{
    /**
     * Counts connections built so far. Each new one takes the incremented value as its id: 1 for
     * the first, 2 for the second.
     */
    private final AtomicInteger createdCount = new AtomicInteger();
    /**
     * Unbounded thread-safe queue of returned connections. The contains check in removeHandler
     * keeps each connection in it at most once.
     */
    private final Queue<TcpConnection> idleHandlers =
            new LinkedBlockingDeque<>();
    /**
     * Readers waiting for reuse; stop() stops each one before clearing the queue.
     */
    private final ConcurrentLinkedQueue<UdpChannelReader> idleUdpReaders =
            new ConcurrentLinkedQueue<>();

    private final EventBus2 pool;

    public PoolingPacketManager(
            final SocketManager protector,
            final AddressResolver addrs,
            final HostServices sender,
            final CookieWatcher tsGenerator,
            final ConnectionStats wsManager,
            final HandlerContext context,
            final GlobalConfig config,
            final ProxyTracker proxySelector,
            final DnsManager dns,
            final EventBus2 pool,
            final UiHelper helper,
            final FeatureManager cacheControl,
            final VpnManager vpnCtrl,
            final EventLog eventLogger,
            final ClientContext networkContext,
            final SocketApi socketApi,
            final CsvFileManagerApi csvFileManagerApi)
    {
        super(addrs, sender, tsGenerator, wsManager, context, config, proxySelector,
                dns, helper, cacheControl, vpnCtrl, protector, eventLogger, networkContext,
                socketApi, csvFileManagerApi);
        this.pool = pool;
    }

    @Override
    public int getMaxHandlers()
    {
        // Reports how many connections are idle right now, not a configured limit.
        return idleHandlers.size();
    }

    @Override
    public boolean isRunningInSubclass()
    {
        return true;
    }

    @Override
    public UdpChannelReader createUdpReader(
            InetSocketAddress src,
            InetSocketAddress dst)
            throws IOException
    {
        // A pooled reader is handed out without calling start(). Only a new reader from
        // hostServices is started here.
        UdpChannelReader newReader = idleUdpReaders.poll();
        if (newReader == null) {
            newReader = hostServices.createUDPReader(src, dst);
            newReader.start();
            LOG.debug("Adding new UDPReader, port: {}", newReader.getOutsidePort());
        }
        else {
            LOG.debug("Reusing UDPReader, port: {}", newReader.getOutsidePort());
        }
        return newReader;
    }

    @Override
    public void removeHandler(
            final TcpConnection container,
            final Map handlers)
    {
        // The parent unregisters the connection first. It is then queued once for reuse, and a
        // second return of the same object is only logged.
        super.removeHandler(container, handlers);
        if (idleHandlers.contains(container)) {
            LOG.warn("Already recycled: " + container);
        }
        else {
            idleHandlers.add(container);
        }

        if (LOG.isDebugEnabled()) {
            int count = idleHandlers.size();
            LOG.debug("TcpHandlers created:{}, tcpQ:{}",
                    createdCount,
                    count);
            logStateCounts(handlers.values());
        }
    }

    @Override
    public void stopUdpReader(
            final UdpReader udpReader)
    {
        super.stopUdpReader(udpReader);
    }

    @Override
    public void start3()
    {
        super.start3();
    }

    @Override
    public void stop()
    {
        super.stop();

        for (UdpChannelReader reader : idleUdpReaders) {
            reader.stop();
        }
        idleUdpReaders.clear();

        // Idle connections are only removed from the queue; nothing stops them.
        Queue<TcpConnection> drain = idleHandlers;
        drain.clear();
    }

    @Override
    public TcpConnection createHandler(
            final int connId,
            final AddressResolver addrsManager,
            final HostServices sender,
            final CookieWatcher tsGenerator,
            final HandlerContext context,
            final BitrateManager bitrateProvider)
    {
        // A pooled connection is reused as it is, and this method sets no new id on it.
        TcpConnection container = idleHandlers.poll();

        if (container != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Reusing " + container);
            }
        }
        else {
            int count = createdCount.incrementAndGet();
            try {
                // Each new connection loads the DCP profile. If the profile is missing, the
                // failure is logged and reported through a precondition check.
                NetworkController netCtrl = configProvider.loadProfile("DCP");
                container = new TcpConnection(
                        count,
                        addrsManager,
                        sender,
                        tsGenerator,
                        netStack,
                        context,
                        bitrateProvider,
                        connectionMonitor,
                        connectionDispatcher,
                        netCtrl,
                        managerCache,
                        handlerListener,
                        memoryMonitor);
            }
            catch (OutOfMemoryError e) {
                // Heap figures are logged and the error is replaced by an IllegalStateException,
                // so callers see an exception rather than the Error.
                Runtime runtime = Runtime.getRuntime();
                LOG.error("OutOfMemory Error ***********");
                LOG.error("VM max heap size: " + runtime.maxMemory());
                LOG.error("VM current heap size: " + runtime.totalMemory());
                LOG.error("Free memory: " + runtime.freeMemory());
                LOG.error("Used VM memory: " + (runtime.totalMemory() - runtime.freeMemory()));
                LOG.error("TcpHandlers created:{}, tcpQ:{}",
                        createdCount,
                        idleHandlers.size());
                throw new IllegalStateException();
            }
            catch (NotFoundException e) {
                LOG.error("PoolingPacketManager Dcp auth not found, check YML config");
                Preconditions2.check(false, "PoolingPacketManager: DCP auth not available");
            }
        }
        return container;
    }
}
