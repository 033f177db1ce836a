package app.dcp;

import com.velledex.agent.messaging.model.ConnectionType;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

import app.headers.ConnectionCallback;

/**
 * The request handler of a proxied connection (the upstream side the client connection and the
 * tunnel's TCP connections hand their requests to): its channel to the server and selection key,
 * what it sent and read, and its state. Its timing (when it started, how long a throttled write
 * paused) is what PacketManager and ThrottledWriter read.
 */
public interface StopwatchListener {

    /** When the request started (ms), 0 when it did not. */
    long getStartTimeMs();

    /** A throttled write paused since {@code pauseStart} (ms). */
    void onElapsed(long pauseStart);

    // ------------------------------------------------------------------ target

    ConnectionCallback getClientRequest();

    String getHost();

    void setHostname(String hostname);

    String getServerName();

    InetSocketAddress getDestination();

    ConnectionType getConnectionType();

    String getSourceId();

    void configure(String host);

    void setSecure(boolean secure);

    void setPrimary(boolean primary);

    void setThrottled(Boolean throttled);

    // ------------------------------------------------------------------ channel

    boolean connect(InetSocketAddress destination, boolean immediately) throws IOException;

    /** Registers the handler's channel with the selector; false when that failed (the handler is then released). */
    boolean registerWith(Selector selector) throws IOException;

    // ------------------------------------------------------------------ buffers

    /**
     * Binds the handler to its client connection for a request: the connection's buffers (the
     * response goes into downstream, the request body comes from upstream), the client request and
     * address, the server key, the SSL context, whether the connection closes after the response,
     * whether the response is sent only under conditions (throttling), the bonding mode and
     * whether the request is new (not a pipelined one). The two other flags are passed as false by
     * the client connection.
     */
    void attachDownstream(int connectionId, app.bandwidth.SelectionHandler connection, ProxyRequest downstream,
                          ProxyRequest upstream, ConnectionCallback clientRequest, InetSocketAddress clientAddress,
                          SelectionKey serverKey, app.dns2.NetworkController sslContext, boolean closeConnection,
                          boolean flag1, boolean conditionalSend, boolean flag2,
                          app.database.tables.DomainStatisticTable.BondingMode bondingMode, boolean newRequest);

    /** Hands the (drained) downstream buffer back, so more response data can be filled in. */
    void attachDownstream(ProxyRequest downstream);

    /** Moves the response data the handler holds into the downstream buffer. */
    void flushTo(ProxyRequest downstream) throws IOException;

    SelectionKey getKey();

    boolean ownsKey(SelectionKey key);

    boolean isKeyOwned(SelectionKey key);

    void handleKey(SelectionKey key) throws IOException;

    void onKeySelected(SelectionKey key) throws IOException;

    boolean needsSelector();

    void flush() throws IOException;

    /** Asks the selector for the server channel's events again (what to write, whether to read). */
    void resumeWrites() throws java.nio.channels.ClosedChannelException;

    /** Lets go of the channel; the key it was registered with, or null. */
    SelectionKey release();

    void setLastActivity(long timeMs);

    // ------------------------------------------------------------------ state

    boolean isConnected();

    boolean isReady();

    boolean isTunnel();

    boolean isPassthru();

    boolean isIdle();

    boolean isStopped();

    boolean isProcessed();

    boolean isComplete();

    boolean isFinished();

    boolean isWriteBlocked();

    boolean hasPendingWrite();

    boolean hasPendingData();

    boolean shouldBlockResponse();

    void notifyStateChange();

    long getBytesSent();

    Long getBytesRead();
}
