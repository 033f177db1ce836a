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

    void registerWith(Selector selector) throws IOException;

    SelectionKey getKey();

    boolean ownsKey(SelectionKey key);

    boolean isKeyOwned(SelectionKey key);

    void handleKey(SelectionKey key) throws IOException;

    void onKeySelected(SelectionKey key) throws IOException;

    boolean needsSelector();

    void flush() throws IOException;

    void resumeWrites();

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
