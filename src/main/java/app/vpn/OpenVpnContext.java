/*
 * Runs one OpenVPN control session for tunnelled traffic and keeps byte and time counters for it.
 * startSession builds a session and connects it on a scheduler thread; upstream buffers go out
 * through sendDataPacket, and downstream bytes come back through the ping callback that
 * registerHandler installs. countBytes and start feed unsentBytes and sessionStartMillis under
 * _lock, and storeCounters moves them into preferences, run every five seconds by the update task
 * and also from stop3. detachSession tears everything down and clears the stored totals unless
 * ZTNA is on and a feature is enabled. configure needs no current session and an OpenVPN config
 * before traffic can flow.
 */
package app.vpn;

import com.velledex.cacheengine.FeatureManager;
import com.velledex.common.config.OpenVpnOutsideProtocolConfig;
import com.velledex.common.config.OutsideProtocolConfig;
import com.velledex.common.context.OutsideProtocolContext;
import com.velledex.common.crypto.CryptoHelperAPI;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.CryptoException;
import com.velledex.utilities.exceptions.InvalidInputException;
import com.velledex.utilities.logging.MoboLogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;

import org.slf4j.Logger;

import app.bandwidth.SocketManager;
import client.ClientContext;
import app.core.Preconditions2;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.TaskScheduler;
import app.core.TaskScheduler2;
import app.core.TextUtils2;
import app.dcp.PendingRequest;
import app.dcp.ProxyRequestInfo;
import app.dcp.RequestManager;

public class OpenVpnContext extends OutsideProtocolContext implements OpenVpnControlSession.TrafficMonitor {

    /**
     * Delay before the first counter flush and the gap between later flushes, in milliseconds.
     */
    private static final long FLUSHINTERVAL = 5000L;

    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(OpenVpnContext.class.getSimpleName());

    public final CryptoHelperAPI cryptoHelper;

    public final VpnSocketFactory socketFactory;

    /**
     * Current control session, or null when none; startSession replaces it and detachSession
     * clears it, and readers copy it to a local before use so a concurrent clear cannot null it
     * mid-call.
     */
    public OpenVpnControlSession session;

    public final ClientContext clientContext;

    public final OpenVpnControlSession.VpnCallbacks callbacks;

    public final PreferenceApi prefs;

    /**
     * Bytes counted by countBytes since the last storeCounters; each flush adds them to the stored
     * total and zeroes them.
     */
    public long unsentBytes;

    /**
     * Start of the time interval not yet stored; 0 means no session is being timed, and
     * storeCounters moves it forward to now after each flush.
     */
    public long sessionStartMillis = 0;

    /**
     * Guards unsentBytes and sessionStartMillis in the counter methods; it is separate from this
     * object's monitor, which guards session.
     */
    public final Object _lock = new Object();

    public final IfconfigOptions.IfconfigOptionsListener listener;
    
    public final FeatureManager networkState;
    
    /**
     * Handle of the repeating flush task, or null when none is scheduled.
     */
    public TaskScheduler2.TaskFuture updateTask;

    public OpenVpnContext(RequestManager service, SocketManager protector, CryptoHelperAPI cryptoHelper, ClientContext executor, IfconfigOptions.IfconfigOptionsListener listener, OpenVpnControlSession.VpnCallbacks callbacks, PreferenceApi prefs, FeatureManager networkState) {
        unsentBytes = 0;
        this.cryptoHelper = cryptoHelper;
        // Sockets the session opens are passed through the given SocketManager by this factory.
        this.socketFactory = new VpnSocketFactory(protector);
        this.listener = listener;
        this.callbacks = callbacks;
        this.clientContext = executor;
        this.prefs = prefs;
        this.networkState = networkState;
    }

    @Override
    public void start() {

        // Timing begins here, not in configure: resetCounters zeroes sessionStartMillis, so the
        // duration stays 0 until start is called.
        synchronized (_lock) {
            sessionStartMillis = System.currentTimeMillis();
        }
    }

    @Override
    public boolean onDownstreamProcessed(app.dcp.TunnelRequestInfo requestInfo, long bytesProcessed) {
        LOGGER.debug("OVPN: onDataProcessedDownstream {} {}", requestInfo, bytesProcessed);
        // Marks the request's downstream data handled and flushes it; success is always reported.
        requestInfo.markDownstreamProcessed();
        requestInfo.flushDownstream();
        return true;
    }

    @Override
    public void countBytes(long decompresSize) {
        synchronized (_lock) {
            // Kept in memory only; it reaches preferences on the next storeCounters.
            unsentBytes += decompresSize;
        }
    }

    @Override
    public void onSessionOpened(PendingRequest requestInfo, InetSocketAddress address, String host) {
    }

    @Override
    public boolean onDataAvailableUpstream(app.dcp.TunnelRequestInfo requestInfo, long bytes_available) throws ClosedChannelException {
        ByteBuffer pda;
        // Read once so the readiness check and the send use the same session even if detachSession
        // clears the field meanwhile.
        final OpenVpnControlSession current = session;
        if (current == null || !current.isReadyForTraffic()) {
            LOGGER.warn("OVPN session not ready: {}", current);
            // Callers see a missing or unready session as a closed channel.
            throw new ClosedChannelException();
        }

        LOGGER.debug("OVPN: onDataAvailableUpstream {} {}", requestInfo, bytes_available);
        try {
                pda = requestInfo.takeUpstreamBuffer();
                // The whole buffer is logged as hex only at trace level; otherwise just its limit.
                LOGGER.debug("OVPN: onDataAvailableUpstream {} {}", pda, LOGGER.isTraceEnabled() ? TextUtils2.bufferToHex(pda) : ("bytes=" + pda.limit()));

                current.sendDataPacket(pda);
                // The pending request's upstream data is marked sent only after the packet has
                // been handed to the session.
                onDataSentUpstream((PendingRequest) requestInfo.getPendingRequest(), bytes_available);
                return true;
        } catch (IOException | InvalidInputException | CryptoException | ClassNotFoundException | OutOfMemoryError failure) {
            LOGGER.error("OVPN: error sending data: {}", failure.getMessage());
            throw new ClosedChannelException();
        }
    }

    @Override
    public boolean onDataSentUpstream(PendingRequest data, long bytes) {
        LOGGER.debug("OVPN: onDataSentUpstream {} {}", data, bytes);
        data.markUpstreamSent();
        return true;
    }

    @Override
    public boolean onDataSentDownstream(PendingRequest requestInfo, long bytesSent) {
        // Always false: downstream sends are not handled here.
        return false;
    }

    @Override
    public void stop3() {
        synchronized (_lock) {
            // Only a timed session is flushed; zeroing the start afterwards stops the duration
            // from growing, so a second call does nothing.
            if (sessionStartMillis > 0) {
                storeCounters();
                sessionStartMillis = 0;
            }
        }
    }

    @Override
    public boolean isSessionDown() {
        return !isSessionReady();
    }

    @Override
    public synchronized void registerHandler(final app.dcp.TunnelRequestInfo requestInfo, PendingRequest proxyAll, final InetSocketAddress iadr) {
        // A handler needs a live session because the downstream path is the session's ping
        // callback.
        if (session == null) {
            Preconditions2.checkStateWithMessage(false, "Session should never be null");
            throw new IllegalStateException("OVPN: no session to register handler, ignoring: id=" + requestInfo.getId());
        }

        LOGGER.warn("Registering handler: id={} isReady={} dest={} pth={}", requestInfo.getId(), isSessionReady(), iadr, proxyAll);

        // Downstream data arrives as byte arrays through this callback; each is wrapped as this
        // request's downstream buffer and then marked and flushed, and empty arrays are dropped.
        session.setPingCallback(new SimpleCallbackAPI() {
            @Override
            public void callback(Object obj) {
                final byte[] data = (byte[]) obj;

                if (data.length <= 0)
                    return;

                LOGGER.debug("OVPN: setBufferDownstream bytes={}", data.length);
                requestInfo.setBufferDownstream(ByteBuffer.wrap(data));

                onDownstreamProcessed(requestInfo, data.length);
            }
        });
    }

    public final synchronized void startSession() {
        // An existing session with an open socket is kept; otherwise it is torn down through stop,
        // which also cancels the flush task and may clear the stored totals.
        if (session != null) {
            if (session.isSocketOpen()) {
                LOGGER.debug("OVPN session already connected");
                return;
            }
            stop();
        }
        // config must be an OpenVpnOutsideProtocolConfig, as configure checks, and the session
        // gets this context as its traffic monitor.
        final OpenVpnControlSession newSession = new OpenVpnControlSession((OpenVpnOutsideProtocolConfig) config, cryptoHelper, socketFactory, clientContext, callbacks, this);
        newSession.addOptionsListener(listener);

        // Published before connecting, so readiness checks see the new session while it connects.
        session = newSession;

        // connect runs on a scheduler thread, so startSession returns before the connection is
        // made.
        TaskScheduler.INSTANCE.scheduleNow(new Runnable() {
            @Override
            public void run() {
                try {
                    LOGGER.warn("OVPN new session connecting: config={}", config);
                    newSession.connect();
                } catch (InvalidInputException | RuntimeException failure) {
                    LOGGER.error("OVPN unexpected error, bad config?", failure);
                    // Only this session is detached: if a newer session has already replaced it,
                    // the failed one is just stopped and the current one is left alone.
                    abortSession(OpenVpnContext.this, newSession);
                }
            }
        });
    }

    public long getBytesTransferred() {
        // The total is the stored value plus bytes not yet flushed, e.g. 1200 stored and 300
        // unsent give 1500.
        final long storedBytes = prefs.getLong(PrefKey.OUTSIDEPROTOCOL_BYTES);
        final long memoryBytes = unsentBytes;
        final long total = storedBytes + memoryBytes;
        LOGGER.debug("OVPN: Get Bytes transferred pref={}, memory={}, total={}", storedBytes, memoryBytes, total);
        return total;
    }

    public long getSessionDuration() {
        synchronized (_lock) {
            final long storedDuration = prefs.getLong(PrefKey.OUTSIDEPROTOCOL_SESSION_DURATION);
            // A running session adds its live elapsed time: 5000 stored with a start 2000 ms ago
            // gives 7000.
            final long memoryDuration = (sessionStartMillis > 0) ? (System.currentTimeMillis() - sessionStartMillis) : 0;
            final long total = storedDuration + memoryDuration;

            LOGGER.debug("OVPN: Get session duration: pref={} memory={} total={}", storedDuration, memoryDuration, total);
            return total;
        }
    }

    public boolean isSessionReady() {
        final OpenVpnControlSession current = session;
        return current != null && current.isReadyForTraffic();
    }

    public void updateOptions(SocketManager newProtector) {
        final OpenVpnControlSession current = session;
        // Hands a new socket protector to the live session; does nothing when there is none.
        if (current != null) {
            current.protectSocket(newProtector);
        }
    }

    @Override
    public void stop() {
        // Detaches whatever session is current.
        detachSession(null);
    }

    /**
     * Clear counters in preparation for a new session.
     */
    public void resetCounters() {
        unsentBytes = 0;
        synchronized (_lock) {
            sessionStartMillis = 0;
        }
    }


    public synchronized void configure(OutsideProtocolConfig config) {
        Preconditions2.checkState((session == null) && (config instanceof OpenVpnOutsideProtocolConfig));

        this.config = config;

        // resetCounters runs after startSession so counters left from before begin at zero, and
        // startUpdateTask then schedules the flush.
        startSession();
        resetCounters();
        startUpdateTask();
    }

    public final void startUpdateTask() {

        // Any earlier flush task is cancelled first, so this method leaves at most one scheduled
        // for this context.
        cancelUpdateTask();
        updateTask = TaskScheduler.INSTANCE.scheduleRepeating(new Runnable() {
            @Override
            public void run() {
                periodicFlush(OpenVpnContext.this);
            }
        }, FLUSHINTERVAL, FLUSHINTERVAL);

        LOGGER.warn("updatePrefsTask started.");
    }

    public final synchronized void detachSession(OpenVpnControlSession s2) {
        // Null means the current session.
        if (s2 == null)
            s2 = session;

        // Only detaching the current session clears the field and runs the full teardown below; a
        // session that was already replaced is just stopped.
        if (s2 == session) {
            session = null;
        } else if (s2 != null) {
            s2.stop();
            return;
        }
        if (s2 != null) {
            s2.stop();
        }
        // No more periodic flushes once the session is gone.
        cancelUpdateTask();

        synchronized (_lock) {
            // The start is zeroed without a flush, so time since the last flush is not stored.
            sessionStartMillis = 0;

            // Keep the stored stats while ZTNA is on and a feature is enabled
            if (!(networkState.isZtnaOn()
                    && networkState.isAnyFeatureEnabled())) {
                //noinspection StringPool
                LOGGER.debug("OVPN: Reset prefs [{}, {}]", PrefKey.OUTSIDEPROTOCOL_BYTES, PrefKey.OUTSIDEPROTOCOL_SESSION_DURATION);
                prefs.putLong(PrefKey.OUTSIDEPROTOCOL_SESSION_DURATION, 0L);
                prefs.putLong(PrefKey.OUTSIDEPROTOCOL_BYTES, 0L);
            }
        }
    }

    public final void cancelUpdateTask() {
        // Copied to a local so the null check and cancel use the same handle.
        final TaskScheduler2.TaskFuture current = updateTask;
        if (current != null) {
            current.cancel();
            updateTask = null;
            LOGGER.debug("updatePrefsTask cancelled.");
        }
    }

    /**
     * @return true while the session is missing or not ready for traffic
     */
    public boolean isWaitingForOverrides() {
        final OpenVpnControlSession current = session;
        final boolean wait = current == null || !current.isReadyForTraffic();
        LOGGER.info("Wait for VPN overrides: {} session={}", wait, session);
        return wait;
    }

    public static void abortSession(final OpenVpnContext vc, final OpenVpnControlSession newSession) {
        // Detaches this specific session rather than whichever is current.
        vc.detachSession(newSession);
    }

    // Call periodically to store partial transfer amounts
    public static void periodicFlush(final OpenVpnContext vc) {
        vc.storeCounters();
    }

    public final void storeCounters() {
        synchronized (_lock) {
            LOGGER.debug("OVPN: Storing Bytes transferred to pref: {}", unsentBytes);
            // persist unsent bytes to prefs
            prefs.putLong(PrefKey.OUTSIDEPROTOCOL_BYTES, prefs.getLong(PrefKey.OUTSIDEPROTOCOL_BYTES) + unsentBytes);
            // clear unsent bytes
            unsentBytes = 0L;

            // Update session duration
            if (sessionStartMillis > 0) {
                final long duration = System.currentTimeMillis() - sessionStartMillis;
                LOGGER.debug("OVPN: Storing session duration to pref: {}", duration);

                prefs.putLong(PrefKey.OUTSIDEPROTOCOL_SESSION_DURATION,
                    prefs.getLong(PrefKey.OUTSIDEPROTOCOL_SESSION_DURATION) + duration);
                // Reset start time to current time
                sessionStartMillis = System.currentTimeMillis();
            }
        }
    }
}
