package app.bandwidth;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.exceptions.NotFoundException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

import javax.net.ssl.HostnameVerifier;

import app.database.tables.DomainStatisticTable.BondingMode;
import app.dcp.ProxyRequest;
import app.dcp.StopwatchListener;
import app.headers.ConnectionCallback;
import app.headers.HttpResponse;

/**
 * A connection of the proxy engine as its selector worker and its request handlers drive it
 * (ClientConnection; TcpConnection for the packet engine): key registration and readiness, the
 * buffers between the client and upstream, the pipeline of requests, throttling, the tunnel mode
 * and the network the request leaves on.
 */
public interface SelectionHandler {

    /** What a handler is registered with: the selector and the key registry of the worker. */
    interface SelectionContext {
        Selector getSelector();

        SelectionKeyRegistry getRegistry();
    }

    void clearThrottleState();
    void onPipelineComplete();
    void onBuffer(ProxyRequest buffer);
    int getStatusCode();
    SelectionHandler asHandler();
    void onChannelClosed();
    void setReadSuspended(boolean suspended);
    void attachKey(SelectionHandler.SelectionContext selectionContext) throws IOException;
    void setTunnelInfo(BondingMode tunnelInfo);
    void onSelectorChanged(Selector newSelector);
    void onConnectionSet(ConnectionType type, String serverName);
    ByteBuffer getUpstreamBuffer();
    int getType();
    boolean isReadSuspended();
    void resume();
    boolean hasResponsePending();
    boolean isTunnel();
    boolean isTlsRequired();
    void onRelease();
    void blockResponse();
    boolean isResponseDone();
    void onSourceFilled(long bytesFilled);
    void clearReadSuspended();
    boolean handleKey(SelectionKey key);
    void onHandlerAttached(StopwatchListener requestHandler);
    boolean isConnectedRequest();
    BondingMode getTunnelInfo();
    boolean hasSecondHandler();
    void cancel();
    String getRequestKey();
    void onDone();
    void release();
    boolean hasPipelinedRequests();
    boolean isAddressBypassed(InetSocketAddress socketAddress);
    HostnameVerifier getHostnameVerifier(String host) throws NotFoundException;
    void clearDownstream();
    StopwatchListener getRequestHandler();
    boolean isForwarding();
    boolean isSslFlag();
    void onResponseHeaders(HttpResponse response);
    ConnectionType getPreferredConnectionType() throws NotFoundException;
    boolean isPersistent();
    boolean isThrottled();
    long onDownstreamFilled(ByteBuffer remoteBuffer);
    int[] getThrottleLimits();
    String getReferer();
    ConnectionCallback.StartLine getRequestLine();
    void onResponseStart(HttpResponse response, StopwatchListener requestHandler);
    boolean isForceConnectionClose();
    Long getBytes();
    void onError(Exception ex);
    void onReset();
    void setStatusCode(int status);
    boolean hasActiveConfig();
    boolean isResponseBlocked();
    boolean advancePipeline();
    boolean isPipelineComplete();
    int getMaxBytes();
    boolean hasPendingData();

    /** The request handler reached its server (the first of two double-tapped handlers to get there wins). */
    void onRequestConnected(StopwatchListener requestHandler);

    /** The request handler appended {@code bytes} to the downstream buffer behind data it still holds. */
    void onBytesAcked(long bytes);
}
