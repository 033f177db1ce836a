package app.dcp;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.apache.commons.StringUtils;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.CaptureRuleConfig;
import com.velledex.common.config.DataWhitelistAppConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.logger.MelvinorLogger;
import com.velledex.utilities.Platform;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.HttpHelper;

import app.bandwidth.ConnectionPool;
import app.bandwidth.KeyManagedConnection;
import app.bandwidth.SelectionHandler;
import app.bandwidth.SelectionRegistry;
import app.bandwidth.SocketManager;
import app.database.tables.DomainStatisticTable.BondingMode;
import app.cache3.BitrateManager;
import app.core.AppInfo;
import app.core.Preconditions2;
import app.core.TextUtils2;
import app.dns2.NetworkController;
import app.headers.ConnectionCallback;
import app.headers.HttpResponse;
import app.headers.NoOpResponseHandler;
import app.headers.ParseState;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.HostnameVerifier;

import org.slf4j.Logger;

import static app.headers.Headers2.HeaderName.*;

/**
 * Client side of a proxied connection: reads requests from the client channel,
 * hands them to request handlers and writes the responses back to the client.
 */
public class ClientConnection extends KeyManagedConnection implements SelectionHandler, DoubleTapRequest {

    public static final Charset LATIN1_CHARSET = StandardCharsets.ISO_8859_1;

    public static final byte[] SERVICE_UNAVAILABLE_RESPONSE =
        "HTTP/1.1 503 Service Unavailable\r\n\r\n\r\n".getBytes(TextUtils2.UTF8);

    public static final byte[] PROXY_VALIDATE_RESPONSE =
        ("HTTP/1.1 200 OK\r\n"+ MOBO_PROXY_VALIDATE+": "+"POLO\r\n"+
            MOBO_PROXY_TYPE+": "+"false\r\n\r\n").getBytes(TextUtils2.UTF8);

    public static int requestBufferSize = 8192;
    public static int responseBufferSize = 32768;

    // "Connection: close" was found or we saw a "Proxy-Connection: close" directive
    public boolean closeRequested = false;
    public boolean upgradeRequested;

    // Use for keeping track of the client
    public final int id;

    // config
    public final AddressResolver config;

    // The factory for requestHandler
    public final CookieWatcher handlerFactory;

    public final UiHelper cacheManager;

    // Object used to close connections to the source and destination
    public SocketManager connectionCloser;

    // Buffers for transfer data between the client and the server
    public ProxyRequest upstreamBuffer;
    public ProxyRequest downstreamBuffer;
    public final MelvinorLogger logger;

    public ThrottledWriter responseSender;

    // Keep a reference to the client SocketChannel
    public SocketChannel clientChannel;

    public StopwatchListener requestHandler;
    public StopwatchListener requestHandler2;
    public boolean awaitingHandler2;

    // The selector key for the client connection
    public SelectionKey clientKey;

    // The selector key for the server connection
    public SelectionKey serverKey;
    public ConnectionType stashedConnectionType;
    public String stashedServerName;

    public BondingMode tunnelInfo;

    // BitrateManager is used to throttle responses
    public BitrateManager connectionTracker;
    public final ThrottleController throttler;
    public Boolean throttledFlag;
    public boolean throttleWarned = false;
    public int statusCode = 0;

    // Supplies hostname verifiers and bypass decisions
    public NetworkController sslContext;
    public Boolean sslFlag;
    public boolean bypassed;

    public final SelectionRegistry keyRegistry2;

    // Parser for incoming traffic
    public ConnectionCallback httpParser = null;
    // Queued incoming http requests
    public Queue pipelinedRequests = new ConcurrentLinkedQueue<>();

    public ParseState httpBuffer = null;

    public boolean responseBlocked = false;
    public long tunnelBytesRead = 0;
    public long tunnelBytesWritten = 0;
    public TunnelListener tunnelListener = null;

    public boolean failedParse;
    public boolean forceNewHandler;

    //idle connection timeout and tracking
    public long lastActivityMillis;
    public long idleTimeoutMillis;

    public long lastBytes;

    public int remotePort = 0;
    public String referer = null;

    public Selector selector;
    /** The key the selector handed with the last registration event (handleEvent). */
    public SelectionKey selectedKey;
    /** Whether the connection's first data was a TLS handshake. */
    public boolean startedWithTls;
    public boolean readSuspended = false;
    public boolean suspended = false;
    public boolean readEnabled = true;
    public boolean cancelled = false;
    public boolean pendingClose;
    public boolean pipelineComplete = false;
    public boolean done = false;

    public String host;

    public final ProxyTracker cacheController;

    public ClientConnection(int id, AddressResolver config, CookieWatcher handlerFactory,
                            SocketManager connectionCloser, TunnelListener tunnelListener, BitrateManager connectionTracker,
                            ProxyTracker cacheController, SelectionRegistry keyRegistry,
                            NetworkController sslContext, UiHelper cacheManager) {

        this.id = id;
        this.config = config;
        this.handlerFactory = handlerFactory;
        this.connectionCloser = connectionCloser;
        this.upstreamBuffer = createUpstreamBuffer();
        this.downstreamBuffer = createDownstreamBuffer();
        this.tunnelListener = tunnelListener;
        this.connectionTracker = connectionTracker;
        this.cacheController = cacheController;
        this.throttler = new ThrottleController(config, connectionTracker, cacheController);
        this.sslContext = sslContext;

        if (Platform.isOS(Platform.OperatingSystem.IOS_ANY)) {
            this.logger = MoboLogger.INSTANCE.getLogger(getClass().getSimpleName());
        } else {
            this.logger = MoboLogger.INSTANCE.getLogger(getClass().getSimpleName() + "" + id);
        }

        this.responseSender = new ThrottledWriter(logger, id, getSourceId(), connectionTracker);

        this.keyRegistry2 = keyRegistry;
        this.cacheManager = cacheManager;
    }

    /**
     * The buffer sizes only ever grow, and they apply only to buffers created afterwards.
     */
    public static void raiseResponseBufferSize(int size) {
        if (size > responseBufferSize) responseBufferSize = size;
    }

    public static void raiseRequestBufferSize(int size) {
        if (size > requestBufferSize) requestBufferSize = size;
    }

    //returns the smaller of the request and response buffer sizes
    public static int getMaxBufferSize() {
        return Math.min(requestBufferSize, responseBufferSize);
    }

    // Recycles the current request handlers and keeps the server key of the first one
    public void recycleRequestHandler() {
        try {
            connectionTracker.resetFor(id);
            if (requestHandler != null) {
                logger.debug("id={} recycling requestHandler", id);
                ConnectionType connectionType = requestHandler.getConnectionType();
                String serverName = requestHandler.getServerName();
                SelectionKey maybeKey = requestHandler.release();
                requestHandler = null;
                if (serverKey != null && serverKey.channel() != null && serverKey.channel().isOpen()) {
                    // The old server key is about to be replaced by a different channel (or none)
                    // while still open and unattached, so nothing else would close it.
                    if ((null == maybeKey) || (serverKey.channel() != maybeKey.channel())) {
                        if (serverKey.attachment() == null) {
                            logger.warn("Leaking key1: was {} now {}", serverKey.channel(),
                                maybeKey == null ? null : maybeKey.channel());
                        }
                    }
                }
                serverKey = maybeKey;
                if (serverKey == null) {
                    stashConnection(null, null);
                } else {
                    stashConnection(connectionType, serverName);
                    // The kept server key is detached from the released handler so its events are
                    // not delivered to a stale handler.
                    if (serverKey.isValid()) serverKey.attach(null);
                }
            }

            if (requestHandler2 != null) {
                logger.debug("id={} recycling requestHandler2", id);
                requestHandler2.release();
                requestHandler2 = null;
            }

            if (upstreamBuffer != null) upstreamBuffer.reset();
        } catch (Exception e) {
            logger.info("Error recycling RequestHandler", e);
        }
    }

    @Override
    public void clearThrottleState() {
        throttledFlag = null;
        throttleWarned = false;
    }

    @Override
    public void onPipelineComplete() {
        logger.debug("Pipelined request: complete");
        pipelineComplete = true;
    }

    /**
     * Precondition: markSecondHandlerPending ran first. The pending flag is cleared even when
     * there is no second handler.
     */
    public void registerSecondHandler() throws IOException {
        Preconditions2.checkState(awaitingHandler2, "must only call after creating requestHandler2");
        if (requestHandler2 != null) {
            logger.warn("id={} registering other request handler", id);
            requestHandler2.registerWith(selector);
        }
        awaitingHandler2 = false;
    }

    @Override
    public void onBuffer(ProxyRequest buffer) {
    }

    @Override
    public int getStatusCode() {
        return this.statusCode;
    }

    public void markSecondHandlerPending() {
        Preconditions2.checkState(requestHandler2 != null, "must only call after creating requestHandler2");
        awaitingHandler2 = true;
        keyRegistry2.register(this);
    }

    public void markDone() {
        done = true;

    }

    @Override
    public SelectionHandler asHandler() {
        return this;
    }

    @Override
    public void onChannelClosed() {
    }

    @Override
    public void setReadSuspended(boolean suspended) {
        this.readSuspended = suspended;
    }

    public void setReadEnabled(boolean flag) {
        this.readEnabled = flag;
    }

    @Override
    public void attachKey(SelectionHandler.SelectionContext selectionContext) throws IOException {

        // A pending second handler takes this registration call instead of the client channel.
        if (awaitingHandler2) {
            registerSecondHandler();
        } else {
            logger.debug("Attach key");

            if (clientChannel == null) {
                logger.error("Register null channel");
                return;
            }

            selector = selectionContext.getSelector();

            // The client channel is registered with no interest ops; updateInterestOps sets the
            // real ones.
            clientKey = clientChannel.register(selectionContext.getSelector(), 0, this);
            if (clientKey.channel() != clientChannel) {
                logger.error("key.channel() not our channel!");
            }

            this.keyRegistry = selectionContext.getRegistry();

            updateInterestOps();
        }
    }



    public void stashConnection(ConnectionType connectionType, String serverName) {
        // Stash invariant: a server key goes with a connection type; without a key the type must
        // be null, except on Apple platforms.
        Preconditions2.checkStateWith((serverKey != null && connectionType != null) ||
                (serverKey == null && (connectionType == null || Platform.isApple())),
            "Invalid serverKey={} for stashing conn={}, id={}", serverKey, connectionType, id);
        logger.debug("Stashing conn={}: id={} serverkey={}", connectionType, id, serverKey);
        this.stashedConnectionType = connectionType;
        this.stashedServerName = serverName;
    }

    @Override
    public void setTunnelInfo(BondingMode tunnelInfo) {
        this.tunnelInfo = tunnelInfo;
    }

    /**
     * Records activity in milliseconds derived from System.nanoTime, so it must only be compared
     * against the same clock, as isTimedOut does; for example nanoTime 5,000,000,000 stores 5000.
     */
    public void touch() {
        lastActivityMillis = System.nanoTime() / 1000000L;
    }

    /**
     * The client key is interested in reading only while the upstream buffer has free space and
     * input is open, and in writing only while downstream data is queued and output is open; with
     * neither, interest is zero and the selector will not wake for this client.
     */
    public void updateInterestOps() throws ClosedChannelException {
        if ((clientKey == null) || (!clientKey.isValid()) || clientChannel == null) {
            logger.debug("register null key");
            // A missing or invalid key is reported as a closed channel so callers treat it like
            // the peer closing.
            throw new ClosedChannelException();
        }

        int flags = 0;
        // A full upstream buffer stops reads, which is the back-pressure on the client until the
        // buffer is drained.
        if (upstreamBuffer.available() > 0 && !clientChannel.socket().isInputShutdown()) {
            flags |= SelectionKey.OP_READ;
        }
        if (downstreamBuffer.size() > 0 && !clientChannel.socket().isOutputShutdown()) {
            flags |= SelectionKey.OP_WRITE;
        }

        clientKey.interestOps(flags);

        if (logger.isDebugEnabled()) {
            logger.debug("clientChannel registered for: " + flags);
        }
    }

    @Override
    public void onSelectorChanged(Selector newSelector) {
    }

    @Override
    public void onConnectionSet(ConnectionType type, String serverName) {
        this.throttler.setConnectionType(type);
    }

    public void countUpstreamBytes(int sent) {
        if (requestHandler != null && requestHandler.isTunnel()) {
            tunnelBytesWritten += sent;
        }
    }

    @Override
    public ByteBuffer getUpstreamBuffer() {
        return upstreamBuffer.getBuffer();
    }

    public int writeBuffer(ProxyRequest downstreamBuffer, long waterlineCount) throws IOException {
        return downstreamBuffer.writeTo(clientChannel, logger);
    }

    @Override
    public int getType() {
        return 6;
    }

    @Override
    public boolean isReadSuspended() {
        return readSuspended;
    }

    @Override
    public void resume() {
        logger.warn("Resume");
        suspended = false;
        readEnabled = false;
    }

    @Override
    public boolean hasResponsePending() {
        return (requestHandler != null && requestHandler.isWriteBlocked());
    }

    @Override
    public boolean isTunnel() {
        return false;
    }

    public boolean canDoubleTap() {
        return (requestHandler != null && selector != null && requestHandler2 == null
            && !requestHandler.isConnected());
    }

    @Override
    public boolean isTlsRequired() {
        return false;
    }

    public boolean isReadEnabled() {
        return readEnabled;
    }

    @Override
    public void onRelease() {
        return;
    }

    @Override
    public void blockResponse() {
        if( this.requestHandler != null && this.requestHandler.shouldBlockResponse() ) {
            this.responseBlocked = true;
        }
    }

    /**
     * Returns true only when a new request handler was created and must be registered with the
     * selector. A pipelined request, a proxy-validate reply, a blocked reply or incomplete input
     * all return false.
     */
    public boolean parseRequest() throws IOException, ParseException {

        if (httpParser == null) httpParser = new ConnectionCallback();

        InputStream inputStream = upstreamBuffer.asStream();
        if (inputStream == null) {
            return false;
        }

        boolean result = true;
        boolean parseComplete;
        try {
            parseComplete = httpParser.parseStream(inputStream, httpBuffer, logger, NoOpResponseHandler.INSTANCE);
            // Flips the upstream buffer back after the parser has consumed it.
            resetParser();
        } catch (Exception e) {
            // The start line's ParseException comes through undeclared (sneaky); others go on.
            if (!(e instanceof ParseException)) {
                throw e;
            }
            // An unparsable request is not rejected: a placeholder start line is set, the parse is
            // marked complete, and the handler below is created with a null request.
            logger.warn("Error parsing request, passing through " + e);
            httpBuffer.setComplete(true);
            failedParse = true;
            httpParser.setStartLine(new ConnectionCallback.StartLine("GET /failedRequest HTTP 1.1\r\n"));
            parseComplete = true;
        }

        if (!parseComplete) return false;

        // Decided before recycling: with an active handler the new request is queued as pipelined
        // instead of replacing it.
        boolean handlePresent = hasActiveHandler();
        if (!handlePresent) {
            recycleRequestHandler();
        }

        // This runs for every parse, complete or not.
        httpBuffer.setChunkedTrailer(true);

        if (httpBuffer.isComplete() || httpParser.isFinished()) {

            if (StringUtils.equalsIgnoreCase(
                httpParser.getHeaders().getFirst(CONNECTION), "upgrade")) {
                upgradeRequested = true;
            }

            // remove proxy-connection header(s) because that's proxy-specific
            String proxyConnection = httpParser.getHeaders().getFirst(PROXY_CONNECTION);
            if (proxyConnection != null) {
                if (logger.isDebugEnabled()) logger.debug("PROXY-CONNECTION: " + proxyConnection);
                if (proxyConnection.equalsIgnoreCase("close")) {
                    closeRequested = true;
                }
                httpParser.getHeaders().clearHeader(PROXY_CONNECTION);
            }

            if (!closeRequested) {
                String connection = httpParser.getHeaders().getFirst(CONNECTION);
                if (connection != null) {
                    if (logger.isDebugEnabled()) logger.debug("CONNECTION: " + connection);
                    if (connection.equalsIgnoreCase("close")) closeRequested = true;
                }
            }

            if (!config.getPolicy().isEnabled()) {
                String ua = httpParser.getHeaders().getFirst(USER_AGENT);
                if (ua != null) {
                    // The user agent is cut to at most 40 characters before it is used as the app
                    // identity.
                    ua = ua.length() > 40 ? ua.substring(0, 40) : ua;
                    AppInfo app = new AppInfo(ua, ua);
                    setAppHost(getAppId(), app);
                }
            }

            host = httpParser.getHeaders().getFirst(HOST);
            referer = httpParser.getHeaders().getFirst(REFERER);
            // Referer falls back to the Host header, then to the request URL.
            if (referer == null) referer = host;
            if (referer == null) referer = httpParser.getUrl();

            if (logger.isInfoEnabled() && httpParser.getHeaders().getFirst(MOBO_CAPTIVE_CHECK) != null) {
                logger.info("Got X-Mobo-Captive-Check header on request to url: {}", httpParser.getUrl());
            }

            if (httpParser.getHeaders().getFirst(MOBO_PROXY_VALIDATE) != null) {
                if (logger.isDebugEnabled()) logger.debug("Got Proxy Test Header...");

                downstreamBuffer.writeBytes(PROXY_VALIDATE_RESPONSE);

                // A proxy-validate probe is answered here and never forwarded; dropping the parser
                // discards the request.
                httpParser = null;
                return false;
            }

            if (config.isBlocked()) {
                logger.warn("Traffic blocked");
                downstreamBuffer.writeBytes(SERVICE_UNAVAILABLE_RESPONSE);
                httpParser = null;
                return false;
            }

            // Possibly close connection here
            if (!MoboConfigInstance.get().getGlobal().getUsePersistentConnections()
                && !upgradeRequested) {
                // With persistent connections disabled, the forwarded request asks the server to
                // close. Upgrade requests are exempt because they need the connection kept open.
                httpParser.getHeaders().setHeader(CONNECTION, "close");
            }

            ConnectionCallback reqHandlerHttpRequest =
                failedParse ? null : httpParser;

            // With an optimize whitelist configured, an unidentified app clears the current policy
            if (hasOptimizeWhitelist() && getAppId() == -2) {
                config.getPolicy().clear();
            }

            boolean newRequest = false;

            // A failed parse always gets a fresh handler even while another is active, because a
            // null request cannot be queued.
            if (!handlePresent || reqHandlerHttpRequest == null) {
                requestHandler = createRequestHandler(reqHandlerHttpRequest);
                newRequest = true;
            } else {
                pipelinedRequests.add(reqHandlerHttpRequest);
                logger.debug("Pipelined request: {}", reqHandlerHttpRequest.getRequestLine());
            }

            touch();
            result = newRequest;
        }

        httpParser = null;

        // A fresh parse state is made for every call, whether or not the request finished.
        httpBuffer = new ParseState();
        httpBuffer.setState(8192);

        return result;
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return null;
    }

    public int flushAndCount() {
        int sentToWTL = downstreamBuffer.size();

        try {
            updateInterestOps();
        } catch (ClosedChannelException e) {
            onChannelClosed();
        }

        return sentToWTL;
    }

    @Override
    public boolean isResponseDone() {
        return (requestHandler != null && requestHandler.isFinished());
    }

    // Opens a second request handler for the same request; false only if registering it failed
    public boolean doubleTap() {

        Logger lg = logger;
        Integer integer = getId();
        StopwatchListener requestHandler1 = this.requestHandler;
        Selector selector = this.selector;
        boolean result = false;
        lg.debug("DT: id={} requestHandler={} selector={} requestHandler.isConnected={} requestHandler2={}",
            integer, requestHandler1, selector, requestHandler1 == null ? false : requestHandler1.isConnected(), requestHandler2);
        try {
            synchronized(getLock()) {
                StopwatchListener oldHandler = this.requestHandler;
                boolean registered = true;
                // A second handler is created only when the first exists, a selector is set, no
                // second handler exists yet and the first has not connected.
                if (oldHandler != null && canDoubleTap()) {
                    try {
                        requestHandler2 = createHandler(oldHandler.getClientRequest(), true);
                        requestHandler2.configure(oldHandler.getHost());
                        markSecondHandlerPending();
                        logger.debug("DT: id={} connectOtherNetwork: " +
                            "Double tap ********************************************************", getId());
                    } catch (RuntimeException e) {
                        logger.error("Can't register: " + requestHandler2, e);
                        try {
                            // requestHandler2 may still be null here if createHandler itself
                            // threw; the nested catch swallows that.
                            requestHandler2.release();
                        } catch (Exception e1) {
                        }
                        registered = false;
                    }
                }
                result = registered;
            }
        } catch (NullPointerException npe) {
        }
        return result;

    }

    public void resetParser() {
        upstreamBuffer.flip();
    }

    @Override
    public void onSourceFilled(long bytesFilled) {
        logger.trace("onResponseSourceFilled: bytes={}", bytesFilled);
    }

    // Creates a new downstream ProxyRequest buffer
    public ProxyRequest createDownstreamBuffer() {
        return new ProxyRequest(id, responseBufferSize);
    }

    @Override
    public void clearReadSuspended() {
        setReadSuspended(false);
    }

    /**
     * Returns true when the connection should be closed: end of stream, a finished tunnel, a
     * completed close request with nothing left to write, or any I/O, parse or key error below.
     */
    @Override
    public boolean handleKey(SelectionKey key) {
        touch();

        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Key ops: " + key.readyOps());
            }

            if (key.isValid()) {

                boolean attemptRead = false;
                if( key.channel() == clientChannel ) {
                    // Pending output is written before reading so a response is flushed even if
                    // the client is also sending.
                    if (key.isWritable() && writeDownstream(downstreamBuffer)) {
                        return true;
                    }
                    attemptRead = (key.isReadable() && readClient(key));
                    if (attemptRead) {
                        return true;
                    }
                } else if (requestHandler != null && requestHandler.ownsKey(key)) {

                    // Once the first handler sees activity on its own key, the second handler is
                    // no longer needed and is released.
                    if (requestHandler2 != null) {
                        requestHandler2.release();
                        requestHandler2 = null;
                    }
                    requestHandler.handleKey(key);
                    if( requestHandler.isComplete() ) {

                        if (logger.isDebugEnabled()) {
                            logger.debug("Complete RequestHandler " + requestHandler);
                        }
                        boolean tunnelComplete = requestHandler.isTunnel();
                        // isComplete() is already true here, so closeRequested is always set to
                        // true at this point.
                        closeRequested = requestHandler.isComplete();

                        recycleRequestHandler();

                        if( clientKey == null ) {
                            return true;
                        }
                        if (tunnelComplete) return true;

                        if( closeRequested && downstreamBuffer.size() == 0 ) {
                            return true;
                        }
                    }
                } else if (requestHandler2 != null && requestHandler2.ownsKey(key)) {
                    // The second handler won the race: the first is released and the second takes
                    // its place as the only handler.
                    requestHandler.release(); // take the place of the other

                    requestHandler = requestHandler2;
                    requestHandler2 = null;
                    requestHandler.handleKey(key);
                } else {
                    logger.error("Orphan key: channel " + key.channel());
                    // Detaching the orphan stops later events on that key from being routed back
                    // to this connection.
                    key.attach(null);
                }

                updateInterestOps();
            }

            // Only reached without an early return; the connection is finished when both the
            // client channel and the handler are gone.
            return null == clientChannel && null == requestHandler;

        } catch (ClosedChannelException e) {
            logger.warn("Channel was closed by client or server.");
            return true;
        } catch (SocketException e) {
            logger.warn("Socket was closed by client or server.", e);
            return true;
        } catch (CancelledKeyException e) {
            logger.warn("Key was cancelled.");
            return true;
        } catch (IOException e) {
            logger.error(
                "Could not process: app={} server={} cause={}",
                getAppHost(), getRequestHost(), e.getMessage());

            return true;
        } catch (ParseException e) {
            logger.warn("Could not parse Http Request.", e);
            return true;
        }
    }

    @Override
    public void onHandlerAttached(StopwatchListener requestHandler) {
    }

    public StopwatchListener createRequestHandler(ConnectionCallback req) {
        return createHandler(req, false);
    }

    @Override
    public boolean isConnectedRequest() {
        return requestHandler != null && requestHandler.isConnected();
    }

    /**
     * The connection is closed after this request when there is no client request, or when an
     * upgrade, a parse failure or forceNewHandler is set; that choice also feeds throttle
     * evaluation.
     */
    public StopwatchListener createHandler(ConnectionCallback clientRequest, boolean secondHandler) {
        StopwatchListener reqHandler = handlerFactory.newHandler(getRemoteAddress(), getRequestHost(),
            clientRequest, getAppId(), getForwardMode());
        if (logger.isDebugEnabled())
            logger.debug("Init RequestHandler {} reqHandlerHttpRequest {}", reqHandler, clientRequest);

        if (getAppId() == -2) {
            config.getPolicy().clear();
        }

        boolean closeConnection = (clientRequest != null)
            ? upgradeRequested || failedParse || forceNewHandler
            : true;
        String remoteHostString = (clientRequest == null) ? getRequestHost() :
            HttpHelper.resolveHost(null, clientRequest);
        throttler.evaluateThrottle(getAppId(), remoteHostString, closeConnection);

        warnThrottled(remoteHostString, clientRequest);

        StopwatchListener handler = initHandler(reqHandler, clientRequest, secondHandler, closeConnection);
        handler.attachDownstream(downstreamBuffer);
        return handler;
    }

    public void warnThrottled(String remoteHostString, ConnectionCallback clientRequest) {
        int maxBytesPerSecond = throttler.getMaxBytesPerSecond();
        if (!throttleWarned && maxBytesPerSecond > 0) {
            // For example, 125000 bytes per second is logged as maxKbps=1000 ((125000*8)/1000).
            // The warning is logged once per connection until throttleWarned is reset.
            logger.warn("id=" + id + " Throttled request: maxKbps=" + ((maxBytesPerSecond * 8) / 1000)
                    + " maxBytesPerSecond=" + maxBytesPerSecond + " source=" + getAppId() + "/" + getAppHost()
                    + " hostname=" + remoteHostString + " request="
                    + ((clientRequest != null && clientRequest.getUrl() != null) ? clientRequest.getUrl()
                    : "<null>"));
            throttleWarned = true;
        }
    }

    @Override
    public BondingMode getTunnelInfo() {
        return tunnelInfo;
    }

    @Override
    public boolean hasSecondHandler() {
        return (requestHandler != null && requestHandler2 != null);
    }

    public ProxyRequest createUpstreamBuffer() {
        return new ProxyRequest(id, requestBufferSize);
    }

    @Override
    public void cancel() {
        logger.warn("Cancel");
        cancelled = true;
        suspended = false;
        readEnabled = false;
    }

    /**
     * Recycling runs first so the handler's server key is either kept or stashed before the server
     * side is closed and the stash is cleared.
     */
    @Override
    public void close() {
        recycleRequestHandler();

        // Close/nullify client
        if (clientKey != null) {
            logger.debug("Detach key");
            clientKey.attach(null);
            clientKey = null;
        }

        if (clientChannel != null) {
            connectionCloser.close(clientChannel);
            clientChannel = null;
        }

        // Close/nullify server
        if (serverKey != null) {
            connectionCloser.close(serverKey.channel());
            serverKey.attach(null);
            serverKey = null;
            stashConnection(null, null);
        }

        // Reset buffers
        upstreamBuffer.reset();
        downstreamBuffer.reset();
    }

    public void destroyBuffers() {
        logger.debug("id={} destroyBuffers", id);
        if (this.upstreamBuffer != null) {
            upstreamBuffer.free();
            upstreamBuffer = null;
        }
        if (this.downstreamBuffer != null) {
            downstreamBuffer.free();
            downstreamBuffer = null;
        }
    }

    @Override
    public String getRequestKey() {
        return requestHandler == null ? "" : requestHandler.getServerName();
    }

    @Override
    public void onDone() {

    }

    public CaptureRuleConfig.ForwardMode getForwardMode() {
        return CaptureRuleConfig.ForwardMode.L4;
    }

    @Override
    public void release() {

        ConnectionPool pool = handlerFactory;
        if (pool != null) {
            pool.remove(this);
        }
        if (keyRegistry != null) {
            keyRegistry.unregister(this);
            keyRegistry = null;
        }
        statusCode = -1;

    }

    @Override
    public boolean hasPipelinedRequests() {
        return !pipelinedRequests.isEmpty();
    }

    @Override
    public boolean isAddressBypassed(InetSocketAddress socketAddress) {
        return (sslContext != null && sslContext.isReady() && sslContext.isBypassed(socketAddress));
    }

    public String getRequestHost() {
        return requestHandler != null ? requestHandler.getHost() : null;
    }

    @Override
    public HostnameVerifier getHostnameVerifier(String host) throws NotFoundException {
        if (host != null && sslContext != null)
            return sslContext.getHostnameVerifier(host);

        throw new NotFoundException("No auth, use default verifier");
    }

    /**
     * Always throws, so every synchronized(getLock()) block here (doubleTap, clearDownstream,
     * onDownstreamFilled) fails with IllegalStateException before entering its body unless a
     * subclass overrides this.
     */
    public Object getLock() {
        throw new IllegalStateException("Not applicable");
    }

    @Override
    public ConnectionType getConnectionType() {
        return (requestHandler == null) ? getStashedConnectionType() : requestHandler.getConnectionType();
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void clearDownstream() {
        synchronized (getLock()) {
            logger.debug("clearBufferDownstream");
            downstreamBuffer.clear();
        }
    }

    @Override
    public StopwatchListener getRequestHandler() {
        return requestHandler;
    }

    public long getRequestBytes() {
        return requestHandler == null ? 0 : requestHandler.getBytesSent();
    }

    /**
     * Returns NONE when nothing is stashed; otherwise a server key must still be held, except on
     * Apple platforms.
     */
    public ConnectionType getStashedConnectionType() {
        if (stashedConnectionType == null) return ConnectionType.NONE;

        Preconditions2.checkStateWith(serverKey != null || Platform.isApple(),
            "No serverKey for stashed conn={}: id={}", stashedConnectionType, id);
        return stashedConnectionType;
    }

    @Override
    public boolean isForwarding() {
        return cacheController.isForwarding();
    }

    public int getSourceId() {
        return getAppId();
    }

    @Override
    public boolean isSslFlag() {
        return sslFlag != null && sslFlag;
    }

    @Override
    public void onResponseHeaders(HttpResponse response) {

    }

    public final boolean hasOptimizeWhitelist() {
        DataWhitelistAppConfig[] wl =
            MoboConfigInstance.get().getGlobal().getOptimizeAppsWhitelist();

        return wl != null && wl.length > 0;
    }

    @Override
    public ConnectionType getPreferredConnectionType() throws NotFoundException {
        throw new NotFoundException("No preferred connection type");
    }

    /**
     * Returns the object to a reusable state for a new client. Buffers are reset, not reallocated,
     * so buffersMissing() must be false.
     */
    public void resetState() {
        setAppId(-2);
        upstreamBuffer.reset();
        downstreamBuffer.reset();
        httpParser = null;
        pendingClose = false;
        requestHandler = null;
        if (requestHandler2 != null) logger.error("Init: requestHandler2 left around!!!");
        requestHandler2 = null;
        awaitingHandler2 = false;
        httpBuffer = new ParseState();
        httpBuffer.setState(8192);
        idleTimeoutMillis = 300000L;
        tunnelBytesRead = 0;
        tunnelBytesWritten = 0;
        responseBlocked = false;
        readSuspended = false;
        host = null;
        upgradeRequested = false;
        failedParse = false;
        suspended = false;
        readEnabled = true;
        cancelled = false;
        throttledFlag = null;
        throttleWarned = false;
        pipelinedRequests.clear();
        pipelineComplete = false;
        selector = null;
        done = false;
        sslFlag = null;
        bypassed = false;
        responseSender.reset();
        touch();
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    /**
     * Resets all per-connection state before the new channel is adopted; the channel is switched
     * to non-blocking mode, as selector registration requires.
     */
    /** Whether an idle timeout applies to the connection. */
    public boolean hasTimeout() {
        return idleTimeoutMillis > 0;
    }

    /** Whether the request handler is still not connected upstream after the idle timeout passed. */
    public boolean isConnectTimedOut() {
        StopwatchListener handler = requestHandler;
        return handler != null && !handler.isConnected() && isTimedOut();
    }

    /** The upstream request of this connection: its request handler (null between requests). */
    @Override
    public Object getPendingRequest() {
        return requestHandler;
    }

    /** The client's port (set when the channel is attached). */
    @Override
    public int getPort2() {
        return remotePort;
    }

    public void attachChannel(SocketChannel socketChannel) {
        resetState();
        this.clientChannel = socketChannel;
        try {
            socketChannel.configureBlocking(false);
            this.remotePort = clientChannel.socket().getPort();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isThrottled() {
        return throttler.isThrottled();
    }

    @Override
    public long onDownstreamFilled(ByteBuffer remoteBuffer) {
        synchronized (getLock()) {
            downstreamBuffer.fill(remoteBuffer, true);
            try {
                requestHandler.flushTo(downstreamBuffer);
            } catch (IOException e) {
                logger.warn("id={} error onDownstreamFilled {}", id, e);
            }
            return flushAndCount();
        }
    }

    public boolean writeDownstream(ProxyRequest downstreamBuffer) throws IOException {
        return onWritten(
            responseSender.writeThrottled(downstreamBuffer, requestHandler, throttler.getMaxBytesPerSecond(), sslFlag,
                new ThrottledWriter.Writer2() {
                    @Override
                    public int write(ProxyRequest buffer, long waterline) throws IOException {
                        return writeBuffer(buffer, waterline);
                    }
                }));
    }


    public StopwatchListener initHandler(StopwatchListener requestHandler,
                                                  ConnectionCallback clientRequest, boolean newRequest, boolean closeConnection) {
        boolean conditionalSend = throttler.getMaxBytesPerSecond() > 0;

        requestHandler.attachDownstream(id, this, downstreamBuffer, upstreamBuffer,
            clientRequest, getRemoteAddress(), serverKey,
            sslContext,
            closeConnection,
            false, conditionalSend, false, tunnelInfo, newRequest);

        return requestHandler;
    }

    @Override
    public int[] getThrottleLimits() {
        return throttler.getLimits();
    }

    @Override
    public String getReferer() {
        return referer;
    }

    public boolean isDone() {
        return done;
    }

    @Override
    public ConnectionCallback.StartLine getRequestLine() {
        throw new IllegalStateException("Not supported");
    }

    /**
     * Throttling is decided once per request from the first Content-Type that matches the throttle
     * config; throttledFlag stays set until it is cleared.
     */
    @Override
    public void onResponseStart(HttpResponse response, StopwatchListener requestHandler) {
        if (response != null && response.getHeaders() != null) {
            String contentType = response.getHeaders().getFirst(CONTENT_TYPE);
            if ((contentType != null) && (throttledFlag == null) && throttler.matchContentType(contentType)) {
                throttledFlag = throttler.getMaxBytesPerSecond() > 0;
                logger.info("id={} content-type: {} throttled: {}",
                    id, contentType, throttledFlag);
                requestHandler.setThrottled(throttledFlag);
            }
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Idle check on the monotonic clock: elapsed is whole milliseconds since the last touch(), and
     * the connection counts as timed out only once it is strictly greater than idleTimeoutMillis
     * (300000 after resetState, i.e. five minutes).
     */
    @Override
    public boolean isTimedOut() {
        final long nanos = System.nanoTime();
        final long millis = nanos / 1000000L;
        final long elapsed = millis - lastActivityMillis;
        return (elapsed > idleTimeoutMillis);
    }

    @Override
    public boolean isForceConnectionClose() {
        return MoboConfigInstance.get().getProxy().isForceHttpConnectionClose();
    }

    public boolean isSuspended() {
        return suspended;
    }

    @Override
    public Long getBytes() {
            return (requestHandler == null) ? null : requestHandler.getBytesRead();
    }

    public final boolean hasActiveHandler() {
        return (requestHandler != null && !requestHandler.isIdle());
    }

    @Override
    public void onError(Exception ex) {
    }

    @Override
    public void onReset() {
        pipelineComplete = false;
        this.recycleRequestHandler();
    }

    /**
     * Both buffers are freed together, so a missing upstream buffer requires a missing downstream
     * buffer too.
     */
    public boolean buffersMissing() {
        if (upstreamBuffer == null) {
            Preconditions2.checkState(downstreamBuffer == null, "Buffers inconsistent");
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + id;
    }

    @Override
    public void setStatusCode(int status) {
        this.statusCode = status;

    }

    @Override
    public InetSocketAddress getLocalAddress() {
        return (InetSocketAddress) clientChannel.socket().getLocalSocketAddress();
    }

    @Override
    public boolean hasActiveConfig() {
        return throttler.hasActiveConfig();
    }

    @Override
    public boolean isResponseBlocked() {
        return this.responseBlocked;
    }

    @Override
    public boolean advancePipeline() {
        if (downstreamBuffer.size() == 0 && requestHandler == null) {
            if (!pipelinedRequests.isEmpty()) {
                ConnectionCallback nextClientRequest = (ConnectionCallback) pipelinedRequests.poll();
                if (nextClientRequest != null) {
                    logger.debug("Pipelined request complete, next request {}", nextClientRequest.getRequestLine());

                    requestHandler = handlerFactory.newHandler(
                        getRemoteAddress(), getRequestHost(), nextClientRequest, getAppId(), getForwardMode());
                    logger.debug("Init RequestHandler {}", requestHandler);

                    // This will evaluate the request URL and source app
                    throttler.evaluateThrottle(getAppId(), HttpHelper.resolveHost(null, nextClientRequest), false);
                    warnThrottled(null, nextClientRequest);

                    requestHandler.attachDownstream(id, this,
                        downstreamBuffer, upstreamBuffer, nextClientRequest, getRemoteAddress(), serverKey,
                        sslContext,
                        false,
                        false, throttler.getMaxBytesPerSecond() > 0, false, tunnelInfo, false);

                    touch();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true when the client side is finished: the write hit end of stream (-1), or
     * everything was written and no handler remains.
     */
    public boolean onWritten(int written) {
        if (written == -1) {
            if (logger.isDebugEnabled()) logger.debug("wrote -1 on " + clientChannel.socket());
            return true;
        }

        if (requestHandler != null) {
            requestHandler.setLastActivity(System.currentTimeMillis());
        }

        logger.debugWithLongs("id={} Wrote {} to client, rem={}", id, written, downstreamBuffer.size());

        if (downstreamBuffer.size() == 0) {
            if (this.requestHandler == null) {
                logger.debugWithLong("id={} Done with request", id);
                return true;
            } else {
                // Once the buffer is empty, it is handed back to the handler so more response data
                // can be filled in.
                this.requestHandler.attachDownstream(downstreamBuffer);
            }
        }

        countUpstreamBytes(written);

        return false;
    }

    @Override
    public boolean isPipelineComplete() {
        return pipelineComplete;
    }

    @Override
    public int getMaxBytes() {
        return throttler.getMaxBytesPerSecond();
    }

    /**
     * tunnelBytesRead is reported, not the read argument; read only has to be positive for the
     * report to happen.
     */
    public final void reportTunnelBytes(long read) {
        if (requestHandler != null && requestHandler.isTunnel()) {

            if (tunnelListener != null && read > 0) {
                tunnelListener.onTunnelBytes(tunnelBytesRead, requestHandler.getHost(), requestHandler.getSourceId());
            }
        }
    }

    public final void addTunnelBytesRead() {
        tunnelBytesRead += upstreamBuffer.size();
        if (logger.isDebugEnabled()) {
            logger.debug("Tunnelled bytes read: " + tunnelBytesRead);
        }
    }

    /**
     * Returns true only at end of stream. In tunnel mode the bytes are counted and not parsed as
     * HTTP.
     */
    public final boolean readClient(SelectionKey key) throws IOException, ParseException {
        logger.debug("Reading");
        int read = upstreamBuffer.read(clientChannel);

        if (logger.isDebugEnabled()) {
            logger.debug("Read {} from client", read);
        }

        if (read == -1) {
            reportTunnelBytes(tunnelBytesWritten);
            return true;
        }

        if (requestHandler != null && requestHandler.isTunnel()) {
            addTunnelBytesRead();
            // The server side writes what the client sent once its key asks for writing.
            requestHandler.resumeWrites();
        } else {
            if (parseRequest()) {
                // If registering the new handler with the selector fails, it is released
                // immediately.
                if (!requestHandler.registerWith(key.selector())) recycleRequestHandler();
            }
        }
        return false;
    }

    @Override
    public boolean hasPendingData() {
        return requestHandler != null && requestHandler.hasPendingWrite();
    }

    // ------------------------------------------------------------------ selector worker (ConnectionDispatcher)

    /** The selector takes the connection up: its handlers are registered there (attachKey). */
    public void handleEvent(app.bandwidth.SelectorEvent.Event event) throws IOException {
        attachKey(event);
    }

    /** The connection is registered with {@code selector}. */
    public void onRegister(Selector selector) {
        this.selector = selector;
    }

    /** A key of the connection was selected; true when the connection is done with it. */
    public boolean dispatchKey(SelectionKey key) {
        return handleKey(key);
    }

    /** The selector found the connection idle; true when it may be closed. */
    public boolean onIdle() {
        return isTimedOut() && downstreamBuffer != null && downstreamBuffer.size() == 0;
    }

    /** The selector flushes what the connection holds for its client. */
    public void onFlush() {
        flushAndCount();
    }

    /** Gives the connection's state back now (it is reused for another client). */
    public void recycleNow() {
        resetState();
    }

    /** Whether the connection was given back: its buffers are gone. */
    public boolean isRecycled() {
        return buffersMissing();
    }

    /** Ends the session of the client: its request handlers and server connection go, its state is reset. */
    public void clearSession() {
        if (buffersMissing()) {
            requestHandler = null;
            requestHandler2 = null;
            return;
        }
        recycleRequestHandler();
        if (serverKey != null) {
            connectionCloser.close(serverKey.channel());
            serverKey.attach(null);
            serverKey = null;
            stashConnection(null, null);
        }
        resetState();
    }

    @Override
    public void onRequestConnected(StopwatchListener requestHandler) {
        // A proxied client takes the handler whose key shows activity first (handleKey).
        touch();
    }

    @Override
    public void onBytesAcked(long bytes) {
        touch();
    }

    /** The client's side is done: no more data goes to it (its output is shut). */
    public void sendFin() {
        if (clientChannel != null) {
            try {
                clientChannel.shutdownOutput();
            } catch (IOException e) {
                logger.debug("id={} shutdownOutput: {}", id, e.getMessage());
            }
        }
    }

    /** The host the connection serves (from the TLS name or the request) and the referer its statistics go under (the host when none). */
    public void applyHost(String hostname, String referer) {
        if (hostname != null) {
            this.host = hostname;
        }
        this.referer = referer != null ? referer : this.host;
    }

}
