package app.dcp;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.logger.MelvinorLogger;
import com.velledex.utilities.logging.MoboLogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.concurrent.atomic.AtomicInteger;

import app.bandwidth.ConnectionPool;
import app.bandwidth.SelectionHandler;
import app.bandwidth.SocketManager;
import app.cache.engine.CacheEngine;
import app.cache2.DcpCacheState;
import app.cache3.CacheSettings;
import app.core.VpnController;
import app.database.tables.DomainStatisticTable;
import app.dns2.NetworkController;
import app.files.io.CsvFileManagerApi;
import app.headers.ConnectionCallback;
import app.headers.HttpResponse;
import app.headers.ResponseListener2;
import app.problemreport.ConnectionState;
import app.stats4.HandleStatistic;
import app.stats4.StatTracker;
import client.ClientContext;
import session.SessionTracker;

/**
 * The upstream side of a proxied client connection (RequestManager hands one out per request,
 * pooled): it connects to the server, sends the client's request (head, then body as the client
 * sends it), reads the server's response and passes it through a {@link ResponseHandler} that
 * follows it (and caches it, or serves a cache entry instead), and moves the response bytes into
 * the client connection's downstream buffer.
 */
public class RequestHandler implements PendingRequest, StopwatchListener, ResponseListener2 {

    public static final MelvinorLogger logger = MoboLogger.INSTANCE.getLogger(RequestHandler.class.getSimpleName());
    private static final AtomicInteger IDS = new AtomicInteger();
    /** Bytes read from the server at once. */
    public static final int READ_SIZE = 32 * 1024;

    public final int handlerId = IDS.incrementAndGet();
    public final SocketManager socketManager;
    public final AddressResolver appContext;
    public final DcpCacheState cacheState;
    public final ConnectionState connectionState;
    public final RequestCallbacks requestListener;
    public final ProxyConnector proxyConnector;
    public final CacheSettings cacheSettings;
    public final ProxyTracker proxyTracker;
    public final ConnectionPool connectionPool;
    public final ClientContext clientContext;
    public final CacheEngine cacheEngine;
    public final SessionTracker sessionTracker;
    public final UiHelper uiHelper;
    public final FeatureManager featureManager;
    public final RequestManager requestManager;
    public final CsvFileManagerApi requestTracker;
    public final VpnController vpnController;

    // the request
    public int connectionId;
    public SelectionHandler connection;
    public ProxyRequest downstream;
    public ProxyRequest upstream;
    public ConnectionCallback clientRequest;
    public InetSocketAddress clientAddress;
    public InetSocketAddress destination;
    public String host;
    public String sourceId;
    public boolean closeConnection;
    public boolean conditionalSend;
    public boolean newRequest;
    public boolean secure;
    public boolean primary = true;
    public Boolean throttled;
    public DomainStatisticTable.BondingMode bondingMode;
    public ProxyEvents outsideProtocolContext = NoOpProxyListener.INSTANCE;
    public long cacheHandle;
    public ResponseHandler responseHandler;
    public ResponseHandler readHandler;
    public int pipelineIndex;
    public boolean doubleTapped;

    // the connection types the tracker picked
    public ConnectionType boundType;
    public ConnectionType activeType;
    public ConnectionType primaryType;

    // the channel
    public SocketChannel channel;
    public SelectionKey key;
    /** The request head (and body the parser kept) still to go to the server. */
    public ByteBuffer pendingHead;
    /** Request body bytes still to come from the client's buffer (Long.MAX_VALUE: all of it, chunked or tunnelled). */
    public long bodyRemaining;
    /** What the server sent, handed to the response handler before it goes on. */
    public ProxyRequest serverBuffer;

    // state
    public long startTimeMs;
    public long pausedMs;
    public long lastActivity;
    public long bytesSent;
    public long bytesRead;
    public boolean started;
    public boolean connected;
    public boolean stopped;
    public boolean finished;
    public boolean upstreamSent;
    /** The request's timing in the console's request statistics. */
    public HandleStatistic timing;

    public RequestHandler(SocketManager socketManager, AddressResolver appContext, DcpCacheState cacheState,
                          ConnectionState connectionState, RequestCallbacks requestListener, ProxyConnector proxyConnector,
                          CacheSettings cacheSettings, ProxyTracker proxyTracker, ConnectionPool connectionPool,
                          ClientContext clientContext, CacheEngine cacheEngine, SessionTracker sessionTracker,
                          UiHelper uiHelper, FeatureManager featureManager, RequestManager requestManager,
                          CsvFileManagerApi requestTracker, VpnController vpnController) {
        this.socketManager = socketManager;
        this.appContext = appContext;
        this.cacheState = cacheState;
        this.connectionState = connectionState;
        this.requestListener = requestListener;
        this.proxyConnector = proxyConnector;
        this.cacheSettings = cacheSettings;
        this.proxyTracker = proxyTracker;
        this.connectionPool = connectionPool;
        this.clientContext = clientContext;
        this.cacheEngine = cacheEngine;
        this.sessionTracker = sessionTracker;
        this.uiHelper = uiHelper;
        this.featureManager = featureManager;
        this.requestManager = requestManager;
        this.requestTracker = requestTracker;
        this.vpnController = vpnController;
    }

    // ------------------------------------------------------------------ start (RequestManager)

    /** Starts a request whose response comes from the server and goes through {@code handler}. */
    public void start(ResponseHandler handler, ResponseHandler readHandler) {
        startCached(0L, handler, readHandler);
    }

    /**
     * Starts a request tied to a cache entry ({@code handle}): with a write handler the request goes
     * to the server and the handler follows the answer (writing it to the entry, revalidating it);
     * with only a read handler the entry answers and no server is contacted.
     */
    public void startCached(long handle, ResponseHandler writeHandler, ResponseHandler readHandler) {
        resetState();
        this.cacheHandle = handle;
        this.responseHandler = writeHandler;
        this.readHandler = readHandler;
        this.started = true;
        this.startTimeMs = System.currentTimeMillis();
        this.lastActivity = startTimeMs;
        timing = new HandleStatistic((long) handlerId);
        StatTracker timings = timings();
        if (timings != null) {
            timings.startStatistic(timing);
        }
    }

    /** The request timings of the console session the engine runs with (none before it started). */
    public StatTracker timings() {
        return cacheState == null || cacheState.getCacheInfo() == null ? null : cacheState.getCacheInfo().statsResults;
    }

    public void setOutsideProtocolContext(ProxyEvents context) {
        this.outsideProtocolContext = context == null ? NoOpProxyListener.INSTANCE : context;
    }

    public InetSocketAddress getClientEndpoint() {
        return clientAddress;
    }

    public InetSocketAddress getServerEndpoint() {
        return destination;
    }

    /** The outside-protocol context the request runs in. */
    public ProxyEvents getRequestContext() {
        return outsideProtocolContext;
    }

    /** True when no server is contacted: a cache entry answers. */
    public boolean isCacheOnly() {
        return responseHandler == null && readHandler != null;
    }

    private void resetState() {
        closeChannel();
        destination = null;
        pendingHead = null;
        bodyRemaining = 0;
        serverBuffer = null;
        pausedMs = 0;
        bytesSent = 0;
        bytesRead = 0;
        connected = false;
        stopped = false;
        finished = false;
        upstreamSent = false;
        throttled = null;
        doubleTapped = false;
        pipelineIndex = 0;
    }

    // ------------------------------------------------------------------ ResponseListener2

    @Override
    public void onHeadersComplete(HttpResponse response) {
        if (connection != null) {
            connection.onResponseHeaders(response);
            connection.onResponseStart(response, this);
            if (response.getStatusLine() != null) {
                connection.setStatusCode(response.getStatusLine().getStatusCode());
            }
        }
    }

    @Override
    public void onBodyProgress(HttpResponse response, int bytesRead) {
        if (logger.isDebugEnabled()) {
            logger.debug("id={} response body complete: {} bytes", connectionId, bytesRead);
        }
    }

    // ------------------------------------------------------------------ StopwatchListener

    @Override
    public long getStartTimeMs() {
        return started ? startTimeMs : 0L;
    }

    @Override
    public void onElapsed(long pauseStart) {
        pausedMs += Math.max(0, System.currentTimeMillis() - pauseStart);
    }

    @Override
    public ConnectionCallback getClientRequest() {
        return clientRequest;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public void setHostname(String hostname) {
        this.host = hostname;
    }

    @Override
    public String getServerName() {
        return destination == null ? host : destination.getHostString();
    }

    @Override
    public InetSocketAddress getDestination() {
        return destination;
    }

    @Override
    public ConnectionType getConnectionType() {
        return activeType != null ? activeType : boundType != null ? boundType : getDefaultConnectionType();
    }

    @Override
    public String getSourceId() {
        return sourceId;
    }

    @Override
    public void configure(String host) {
        this.host = host;
    }

    @Override
    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    @Override
    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    @Override
    public void setThrottled(Boolean throttled) {
        this.throttled = throttled;
    }

    @Override
    public boolean connect(InetSocketAddress destination, boolean immediately) throws IOException {
        this.destination = destination;
        if (channel == null || !channel.isOpen()) {
            // The platform's channels are kept out of the VPN (protected), so they do not loop back into it.
            channel = socketManager != null ? socketManager.createChannel(destination) : SocketChannel.open();
            channel.configureBlocking(false);
        }
        outsideProtocolContext.onConnectAttempt(this, destination, String.valueOf(getConnectionType()));
        connected = channel.connect(destination);
        if (connected) {
            onConnected();
        }
        return connected;
    }

    @Override
    public boolean registerWith(Selector selector) throws IOException {
        if (isCacheOnly()) {
            // Nothing to wait for: the entry goes into the client's buffer now.
            serveCached();
            return true;
        }
        try {
            if (channel == null) {
                InetSocketAddress target = destination != null ? destination : resolveDestination();
                if (target == null) {
                    logger.warn("id={} no destination for {}", connectionId, clientRequest == null ? null : clientRequest.getUrl());
                    return false;
                }
                connect(target, false);
            }
            int ops = connected ? SelectionKey.OP_READ | (hasPendingWrite() ? SelectionKey.OP_WRITE : 0) : SelectionKey.OP_CONNECT;
            key = channel.register(selector, ops, connection);
            return true;
        } catch (IOException | RuntimeException e) {
            logger.warn("id={} can't connect to {}: {}", connectionId, destination, e.getMessage());
            closeChannel();
            return false;
        }
    }

    /** Where the request goes when the connection did not say: its Host (default port 80, 443 when secure). */
    public InetSocketAddress resolveDestination() {
        String name = host;
        if (name == null) {
            return null;
        }
        int port = secure ? 443 : 80;
        int colon = name.lastIndexOf(':');
        if (colon > 0 && name.indexOf(']') < colon) {
            try {
                port = Integer.parseInt(name.substring(colon + 1));
                name = name.substring(0, colon);
            } catch (NumberFormatException e) {
                // not a port
            }
        }
        destination = new InetSocketAddress(name, port);
        return destination;
    }

    @Override
    public void attachDownstream(int connectionId, SelectionHandler connection, ProxyRequest downstream,
                                 ProxyRequest upstream, ConnectionCallback clientRequest, InetSocketAddress clientAddress,
                                 SelectionKey serverKey, NetworkController sslContext, boolean closeConnection,
                                 boolean flag1, boolean conditionalSend, boolean flag2,
                                 DomainStatisticTable.BondingMode bondingMode, boolean newRequest) {
        this.connectionId = connectionId;
        this.connection = connection;
        this.downstream = downstream;
        this.upstream = upstream;
        this.clientRequest = clientRequest;
        this.clientAddress = clientAddress;
        this.closeConnection = closeConnection;
        this.conditionalSend = conditionalSend;
        this.bondingMode = bondingMode;
        this.newRequest = newRequest;
        if (clientRequest != null) {
            String requestHost = clientRequest.getHeaders().getFirst(app.headers.Headers2.HeaderName.HOST);
            if (requestHost != null) {
                host = requestHost;
            }
            byte[] head = clientRequest.getHeader().getBytes(StandardCharsets.ISO_8859_1);
            byte[] body = clientRequest.getRawBody();
            pendingHead = ByteBuffer.allocate(head.length + (body == null ? 0 : body.length));
            pendingHead.put(head);
            if (body != null) {
                pendingHead.put(body);
            }
            pendingHead.flip();
            bodyRemaining = requestBodyLength(clientRequest, body == null ? 0 : body.length);
            if (isTunnel()) {
                // CONNECT is answered here once the server is reached; the bytes after it are the tunnel's.
                pendingHead = null;
            }
        } else {
            // No request to read (the packet engine's passthrough, or a request the client
            // connection could not parse): every byte the client sends goes on as it is, to the
            // address the connection gives.
            bodyRemaining = Long.MAX_VALUE;
            if (clientAddress != null) {
                destination = clientAddress;
            }
        }
        if (destination == null && host != null) {
            resolveDestination();
        }
        // A server connection the client connection kept from its last request is used again
        // when it goes to the same place.
        if (serverKey != null && serverKey.channel() instanceof SocketChannel && channel == null) {
            SocketChannel kept = (SocketChannel) serverKey.channel();
            if (kept.isOpen() && kept.isConnected() && destination != null
                    && destination.equals(kept.socket().getRemoteSocketAddress())) {
                channel = kept;
                key = serverKey;
                key.attach(connection);
                connected = true;
            }
        }
        if (connection != null) {
            connection.onHandlerAttached(this);
        }
    }

    @Override
    public void attachDownstream(ProxyRequest downstream) {
        this.downstream = downstream;
        // The buffer came back with room: reading from the server goes on.
        updateOps();
        if (readHandler != null && responseHandler == null) {
            serveCached();
        } else if (responseHandler != null && responseHandler.isComplete() && readHandler != null) {
            serveCached();
        }
        if (serverBuffer != null && serverBuffer.size() > 0) {
            try {
                flushTo(downstream);
            } catch (IOException e) {
                logger.warn("id={} flush failed: {}", connectionId, e.getMessage());
            }
        }
    }

    /** Body bytes of the request still to come after {@code sent}: by Content-Length; all for chunked, upgrade and CONNECT. */
    public long requestBodyLength(ConnectionCallback request, int sent) {
        if (isTunnel() || isUpgraded()
                || request.getHeaders().getFirst(app.headers.Headers2.HeaderName.TRANSFER_ENCODING) != null) {
            return Long.MAX_VALUE;
        }
        String length = request.getHeaders().getFirst(app.headers.Headers2.HeaderName.CONTENT_LENGTH);
        if (length == null) {
            return 0;
        }
        try {
            return Math.max(0, Long.parseLong(length.trim()) - sent);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Moves the next piece of the cache entry into the client's buffer. */
    public void serveCached() {
        if (readHandler == null || downstream == null || finished) {
            return;
        }
        try {
            if (readHandler.fillDownstream(downstream) && (responseHandler == null || responseHandler.isComplete())) {
                finished = true;
            }
            if (connection != null) {
                connection.onSourceFilled(downstream.size());
            }
        } catch (IOException e) {
            logger.warn("id={} can't serve cache entry: {}", connectionId, e.getMessage());
            finished = true;
            stopped = true;
        }
    }

    @Override
    public void flushTo(ProxyRequest downstream) throws IOException {
        if (serverBuffer == null || serverBuffer.size() == 0) {
            return;
        }
        ResponseHandler handler = responseHandler;
        if (handler != null && handler.isPaused()) {
            serverBuffer.consume(0, false, false);
        } else {
            passOn(downstream, serverBuffer.getData());
            serverBuffer.consume(0, false, false);
        }
    }

    private void passOn(ProxyRequest downstream, ByteBuffer data) {
        int held = downstream.getDataEnd();
        int filled = downstream.fill(data, true);
        if (held > 0 && connection != null) {
            // Appended behind data the connection still holds (sent and not yet acknowledged).
            connection.onBytesAcked(filled);
        }
    }

    @Override
    public SelectionKey getKey() {
        return key;
    }

    @Override
    public boolean ownsKey(SelectionKey key) {
        return key != null && channel != null && key.channel() == channel;
    }

    @Override
    public boolean isKeyOwned(SelectionKey key) {
        return ownsKey(key);
    }

    @Override
    public void handleKey(SelectionKey key) throws IOException {
        lastActivity = System.currentTimeMillis();
        if (!key.isValid()) {
            stopped = true;
            return;
        }
        if (key.isConnectable()) {
            if (!channel.finishConnect()) {
                return;
            }
            onConnected();
        }
        if (key.isValid() && key.isWritable()) {
            flush();
        }
        if (key.isValid() && key.isReadable()) {
            readServer();
        }
        if (key.isValid()) {
            updateOps();
        }
    }

    @Override
    public void onKeySelected(SelectionKey key) throws IOException {
        handleKey(key);
    }

    private void onConnected() {
        connected = true;
        outsideProtocolContext.onConnected(this, this, destination);
        if (isTunnel() && downstream != null) {
            downstream.writeBytes("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        if (connection != null) {
            connection.onConnectionSet(getConnectionType(), getServerName());
            connection.onRequestConnected(this);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("id={} connected to {}", connectionId, destination);
        }
    }

    private void updateOps() {
        SelectionKey current = key;
        if (current == null || !current.isValid()) {
            return;
        }
        int ops = 0;
        if (!connected) {
            ops = SelectionKey.OP_CONNECT;
        } else {
            // The server is read again once the client took what it sent before (flow control:
            // the connection hands the buffer back, attachDownstream); its end is then seen only
            // after everything before it went out.
            if (!finished && (downstream == null || downstream.getRemainingData() == 0)) {
                ops |= SelectionKey.OP_READ;
            }
            if (hasPendingWrite()) {
                ops |= SelectionKey.OP_WRITE;
            }
        }
        try {
            current.interestOps(ops);
        } catch (CancelledKeyException e) {
            // the key got cancelled meanwhile (closed on the selector thread): nothing to update
        }
    }

    /** Reads what the server sent, lets the response handler follow it and moves it on to the client. */
    public void readServer() throws IOException {
        if (serverBuffer == null) {
            serverBuffer = new ProxyRequest(connectionId, READ_SIZE);
        }
        int read = serverBuffer.read(channel);
        if (read < 0) {
            onServerClosed();
            return;
        }
        if (read == 0) {
            return;
        }
        bytesRead += read;
        ResponseHandler handler = isTunnel() || isRaw() ? null : responseHandler;
        if (handler != null) {
            if (downstream != null && handler.isPaused() && readHandler == null) {
                // The cache writer takes what it reads into the entry; the client gets it as it comes.
                passOn(downstream, serverBuffer.getData());
            }
            try {
                handler.onData(connectionId, serverBuffer);
            } catch (ParseException e) {
                throw new IOException("Can't parse response: " + e.getMessage(), e);
            }
        }
        if (downstream != null) {
            flushTo(downstream);
            if (connection != null) {
                connection.onSourceFilled(downstream.size());
            }
        }
        if (handler != null && handler.isComplete()) {
            if (readHandler != null) {
                serveCached();
            } else {
                finished = true;
            }
        }
    }

    /** The server closed: a response without length ends here. */
    public void onServerClosed() {
        if (responseHandler != null && !responseHandler.isComplete()) {
            responseHandler.onBodyBytes((int) responseHandler.bodyCount);
        }
        if (readHandler != null && !finished) {
            serveCached();
        }
        finished = true;
        closeChannel();
    }

    @Override
    public boolean needsSelector() {
        return !isCacheOnly() && !finished;
    }

    /** Sends the request head, then request body bytes from the client, as far as the server takes them. */
    @Override
    public void flush() throws IOException {
        if (channel == null || !connected) {
            return;
        }
        if (pendingHead != null && pendingHead.hasRemaining()) {
            bytesSent += channel.write(pendingHead);
            if (pendingHead.hasRemaining()) {
                return;
            }
            pendingHead = null;
            markUpstreamSent();
        }
        // Only the request's own body goes on: what follows it in the client's buffer is the next
        // (pipelined) request, which the client connection parses itself.
        if (upstream != null && upstream.size() > 0 && bodyRemaining > 0) {
            ByteBuffer out = upstream.getData();
            if (out.remaining() > bodyRemaining) {
                out.limit(out.position() + (int) bodyRemaining);
            }
            int written = channel.write(out);
            upstream.consume(upstream.size() - written, false, false);
            bytesSent += written;
            if (bodyRemaining != Long.MAX_VALUE) {
                bodyRemaining -= written;
            }
        }
    }

    @Override
    public void resumeWrites() {
        updateOps();
        // Asked from another thread (the packet engine's), the selector must see the new interest now.
        SelectionKey current = key;
        if (current != null && current.isValid()) {
            current.selector().wakeup();
        }
    }

    @Override
    public SelectionKey release() {
        if (started && clientRequest != null && host != null) {
            // the request is over: its bytes go to the connection statistics (the data-usage tables)
            app.cache.engine.HttpCacheHandler.recordUsage(connectionState, clientRequest, host.replaceFirst(":\\d+$", ""),
                    bytesRead, bytesSent, isCacheOnly() ? readHandler.bodyCount : 0, getConnectionType(), bondingMode);
        }
        StatTracker timings = timings();
        if (started && timings != null) {
            // the request's bytes under the account the proxy's requests are kept in; a flow without
            // a request is timed without one and not counted
            timing.setUrl(String.valueOf(clientRequest == null ? destination : clientRequest.getUrl()));
            timings.endWithValue(timing, "bytes", Long.toString(bytesRead), clientRequest == null || cacheEngine == null ? null
                    : timings.createContext(cacheEngine.proxyAccount(), finished && !stopped, isCacheOnly(),
                    clientRequest.getRequestLine() == null ? null : clientRequest.getRequestLine().getMethod(), null, null,
                    getConnectionType()), null);
        }
        SelectionKey kept = null;
        boolean reusable = finished && !stopped && !closeConnection && channel != null && channel.isOpen()
                && responseHandler != null && responseHandler.isComplete() && responseHandler.source.isKeepAlive()
                && (serverBuffer == null || serverBuffer.size() == 0);
        if (reusable && key != null && key.isValid()) {
            kept = key;
            key.attach(null);
            channel = null;
            key = null;
        } else {
            closeChannel();
        }
        connection = null;
        downstream = null;
        upstream = null;
        responseHandler = null;
        readHandler = null;
        started = false;
        return kept;
    }

    private void closeChannel() {
        if (key != null) {
            key.cancel();
            key = null;
        }
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                logger.debug("id={} close: {}", connectionId, e.getMessage());
            }
            channel = null;
        }
        connected = false;
    }

    @Override
    public void setLastActivity(long timeMs) {
        lastActivity = timeMs;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    /** Ready to be registered with a selector: started and not stopped. */
    @Override
    public boolean isReady() {
        return started && !stopped;
    }

    /** Bytes relayed as they are: there is no request (the packet engine's passthrough, or an unparsable request). */
    public boolean isRaw() {
        return started && clientRequest == null && !isCacheOnly();
    }

    @Override
    public boolean isTunnel() {
        return clientRequest != null && clientRequest.getRequestLine() != null
                && "CONNECT".equalsIgnoreCase(clientRequest.getRequestLine().getMethod());
    }

    @Override
    public boolean isPassthru() {
        return responseHandler instanceof PassthroughHandler && readHandler == null;
    }

    @Override
    public boolean isIdle() {
        return !started || finished;
    }

    @Override
    public boolean isStopped() {
        return stopped;
    }

    @Override
    public boolean isProcessed() {
        return isRaw() || isTunnel() || responseHandler != null && responseHandler.headersDone
                || isCacheOnly() && readHandler.headersDone;
    }

    @Override
    public boolean isComplete() {
        return finished && (serverBuffer == null || serverBuffer.size() == 0);
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public boolean isWriteBlocked() {
        return conditionalSend && Boolean.TRUE.equals(throttled) && downstream != null && downstream.size() > 0;
    }

    @Override
    public boolean hasPendingWrite() {
        return (pendingHead != null && pendingHead.hasRemaining())
                || (bodyRemaining > 0 && upstream != null && upstream.size() > 0);
    }

    /**
     * The server closed and everything it sent went on to the client's buffer: all that is left
     * for the connection is to close its client side too.
     */
    @Override
    public boolean hasPendingData() {
        return finished && channel == null && !isCacheOnly() && (serverBuffer == null || serverBuffer.size() == 0);
    }

    @Override
    public boolean shouldBlockResponse() {
        // The outside-protocol context answers true when it takes the response itself (the no-op
        // context never does).
        return outsideProtocolContext.allowResponse(this, 0);
    }

    @Override
    public void notifyStateChange() {
        updateOps();
    }

    @Override
    public long getBytesSent() {
        return bytesSent;
    }

    @Override
    public Long getBytesRead() {
        return bytesRead;
    }

    // ------------------------------------------------------------------ PendingRequest

    @Override
    public SocketChannel getSocket() {
        return channel;
    }

    @Override
    public InetSocketAddress getTarget() {
        return destination;
    }

    @Override
    public String getHostName() {
        return host;
    }

    @Override
    public String getStatSource() {
        return sourceId != null ? sourceId : host;
    }

    @Override
    public boolean hasParent() {
        return false;
    }

    @Override
    public ParentRequest getParent() {
        return null;
    }

    @Override
    public boolean isPipelined() {
        return !newRequest;
    }

    @Override
    public void setPipelineIndex(int index) {
        this.pipelineIndex = index;
    }

    @Override
    public boolean isUpgraded() {
        return clientRequest != null && "upgrade".equalsIgnoreCase(
                clientRequest.getHeaders().getFirst(app.headers.Headers2.HeaderName.CONNECTION));
    }

    @Override
    public ConnectionType getDefaultConnectionType() {
        return primaryType != null ? primaryType : ConnectionType.WIFI;
    }

    @Override
    public void setBoundType(ConnectionType type) {
        this.boundType = type;
    }

    @Override
    public void setActiveType(ConnectionType type) {
        this.activeType = type;
    }

    @Override
    public void setPrimaryType(ConnectionType type) {
        this.primaryType = type;
    }

    @Override
    public void setBondingMode(DomainStatisticTable.BondingMode mode) {
        this.bondingMode = mode;
    }

    @Override
    public void setDoubleTapped(boolean doubleTapped) {
        this.doubleTapped = doubleTapped;
    }

    @Override
    public void markUpstreamSent() {
        upstreamSent = true;
    }

    @Override
    public int getId() {
        return connectionId;
    }

    @Override
    public Object getPendingRequest() {
        return clientRequest;
    }

    @Override
    public String toString() {
        return "RequestHandler" + handlerId + "[id=" + connectionId + " " + host + "]";
    }
}
