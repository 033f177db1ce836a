/*
 * Runs one NIO selector loop on its own thread. Other threads pass connections in through enqueue,
 * which queues them and wakes the selector. Each runOnce pass registers the queued connections,
 * selects, and runs selected and registry-ready keys through processKey. It then sweeps every key
 * for timeouts and dead channels and releases recyclable connections. Connecting client
 * connections can be parked in pendingDomainChecks until completeDomainCheck resumes or cancels
 * them. Spin handling cancels idle keys or rebuilds the selector, and lock keeps rebuilds apart
 * from wakeups from other threads.
 */
package app.bandwidth;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.exceptions.FatalError;
import com.velledex.utilities.logging.MoboLogger;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;

import app.dcp.AddressResolver;
import app.dcp.ClientConnection;
import app.core.Preconditions2;
import app.core.SpinDetector;
import usage.sync.GetDatTask;

public class ChannelServerWorker extends Thread {
    /**
     * Assigned at the start of run, so it is null until the thread has started.
     */
    public Logger log = null;
    /**
     * Replaced when handleSpin rebuilds; other threads touch it only under lock, to wake it.
     */
    public Selector selector;
    /**
     * Recreated together with selector, so key mappings never outlive the selector they came from.
     */
    public SelectionKeyRegistry registry;
    public final Object lock = new Object();
    public final GetDatTask controller;
    public final AddressResolver resolver;
    public final boolean blacklistEnabled;
    /**
     * Connections waiting on a domain decision, keyed by the id passed to resolver.recordPending;
     * completeDomainCheck removes the entry.
     */
    public final Map<Integer, BaseStatisticsDataSource> pendingDomainChecks = new ConcurrentHashMap<>();
    /**
     * Timestamps of recent spins, newest first; handleSpin drops the oldest once five are held, so
     * at most five are kept.
     */
    public final LinkedList<Long> spinTimes = new LinkedList<>();
    /**
     * Set only by abortForSpin; while it is null, handleSpin always tries a rebuild rather than
     * shutting down.
     */
    public Long spinRestartTime = null;
    public long selectTimeout;
    public volatile boolean stopped = false;
    public int detectedSpins = 0;
    /**
     * Filled from any thread by enqueue and drained at the start of each runOnce pass.
     */
    public final Queue<BaseStatisticsDataSource> pendingConnections = new ConcurrentLinkedQueue<>();
    public final SocketManager socketCloser;

    public ChannelServerWorker(int number, GetDatTask controller, AddressResolver resolver, SocketManager socketCloser) {
        super("CSW-" + number);
        this.controller = controller;
        this.resolver = resolver;
        this.blacklistEnabled = MoboConfigInstance.get().getGlobal().getBlacklistConfig().isEnableRequestLevelBlacklist();
        this.socketCloser = socketCloser;
    }

    /**
     * Queues before waking, so the woken loop finds the connection when it drains the queue.
     * Before run has opened a selector there is nothing to wake, and the entry waits for the first
     * pass. Always returns true.
     */
    public boolean enqueue(BaseStatisticsDataSource conn) {
        this.pendingConnections.add(conn);
        synchronized (lock) {
            if (selector != null) {
                selector.wakeup();
            }
        }
        return true;
    }

    /**
     * Waits at most selectTimeout ms, or without limit when that is 0, as Selector.select(long)
     * defines. Failures are only logged, and the pass carries on with whatever keys are already
     * selected.
     */
    public final void select() {
        try {
            selector.select(selectTimeout);
            if (isInterrupted()) {
                log.warn("select interrupted, exiting");
            }
        } catch (CancelledKeyException cke) {
            log.error("Key cancelled on select", cke);
        } catch (NullPointerException npe) {
            log.error("WTF! 1", npe);
        } catch (IOException ioe) {
            log.error("ChannelServerWorker.select", ioe);
        }
    }

    /**
     * Called under lock by run and handleSpin; the fresh registry drops every mapping made against
     * the old selector.
     */
    public final void openSelector() throws IOException {
        selector = Selector.open();
        registry = new SelectionKeyRegistry();
    }

    /**
     * All four must hold: a controller exists, the controller has domain blacklisting on, the
     * global config enables it, and the connection is a client connection.
     */
    public final boolean needsDomainCheck(BaseStatisticsDataSource conn) {
        return controller != null && controller.isDomainBlacklisting() && blacklistEnabled && conn instanceof ClientConnection;
    }

    /**
     * Returns true only for a host the controller reports as blacklisted, which makes processKey
     * park the connection for a domain decision. A host that was already checked gets its reads
     * paused and returns false. Every other host that reaches the checks is marked done, so
     * processKey's isDone test skips it on later passes.
     */
    public final boolean isBlacklistCandidate(ClientConnection conn) {
        // A connection is never a candidate if it is not reading, is suspended, has no request
        // host, or blacklisting is now off.
        if (!conn.isReadEnabled() || conn.isSuspended() || !controller.isDomainBlacklisting() || conn.getRequestHost() == null) {
            if (log.isTraceEnabled()) {
                log.trace("canPause=" + conn.isReadEnabled() + " isPaused=" + conn.isSuspended() + " isDomainBlacklisting=" + controller.isDomainBlacklisting() + " hostname=" + conn.getRequestHost());
            }
            return false; // no pause
        }
        String client = conn.getRequestHost();
        if (client != null) {
            if (controller.isDomainChecked(client)) {
                if (log.isTraceEnabled()) {
                    log.trace("isBlacklistCandidate: domain already checked: " + client);
                }
                // pause
                conn.setReadEnabled(false); // pause incoming data
                return false;
            } else if (controller.isBlacklisted(client, false)) {
                log.warn("isBlacklistCandidate: domain is blacklisted: " + client);
                conn.markDone(); // mark as handled
                return true;
            }
            conn.markDone();
        }
        return false;
    }

    /**
     * Five timestamps are kept; if the oldest is less than 50 ms before now, the spins count as a
     * burst. Example: spins at 0, 10, 20, 30 and 40 ms with now at 45 give 45 < 50, so the list is
     * cleared and the selector is rebuilt instead of its keys being checked.
     */
    public final void handleSpin() {
        long now = System.currentTimeMillis();
        boolean spinDetected = false;
        if (spinTimes.size() == 5) {
            long lastTime = spinTimes.removeLast();
            long spun = now - lastTime;
            if (spun < 50L) { // 5 spins in less than 50ms
                log.error("Spin: {} spins in {}MS", spinTimes.size(), spun);
                spinTimes.clear();
                spinDetected = true;
            }
        }

        spinTimes.addFirst(now);
        // Counted before the test below, so keys are checked for the first 200 consecutive spins
        // and the 201st rebuilds the selector. A selector with no keys is always rebuilt.
        detectedSpins++;
        Set<SelectionKey> keySet = selector.keys();
        log.warn("Detected spins {} keys {}", detectedSpins, log.isDebugEnabled() ? keySet : keySet.size());
        if (!keySet.isEmpty() && detectedSpins <= 200L && !spinDetected) {
            // first, check keys...
            log.error("Spin detected w/ {} keys, checking: {}", keySet.size(), keySet);
            for (SelectionKey k : keySet) {
                if (log.isDebugEnabled()) {
                    log.debug("Spinning: checking key {}, attachment={}, interestOps={}, readyOps={}, acceptable={}, connectable={}, readable={}, valid={}, writable={}", k, k.attachment(), k.interestOps(), k.readyOps(), k.isAcceptable(), k.isConnectable(), k.isReadable(), k.isValid(), k.isWritable());
                }
                if (isSpinningKey(k)) {
                    // cancel this key...
                    log.error("Spinning: closing key {} {}", k, k.attachment());
                    BaseStatisticsDataSource conn = (BaseStatisticsDataSource) k.attachment();
                    if (conn != null) {
                        conn.close();
                        this.registry.unregister(conn);
                    }
                    k.cancel();
                }
            }
        } else {
            // reopen the selector, or give up once an earlier failed restart is over 20s old
            if (spinRestartTime != null && System.currentTimeMillis() - spinRestartTime >= 20000L) {
                log.error("Restart for spin at {} exceeded {}ms, exiting", spinRestartTime, 20000L);
                resolver.shutdown(FatalError.CSW_SPINNING);
            } else {
                try {
                    // Held for the whole teardown, so no other thread wakes a selector that is
                    // closing or half replaced.
                    synchronized (lock) {
                        detectedSpins = 0;
                        for (SelectionKey k : selector.keys()) {
                            BaseStatisticsDataSource c = (BaseStatisticsDataSource) k.attachment();
                            if (c != null) {
                                c.close();
                            } else {
                                socketCloser.close(k.channel());
                            }
                            k.cancel();
                        }
                        selector.close();
                        openSelector();
                    }
                    log.error("Reopened selector");
                } catch (IOException ex) {
                    log.error("Can't reopen selector ", ex);
                    abortForSpin();
                }
            }
        }
    }

    /**
     * Handles one key from the selector or from the registry ready set; invalid keys are only
     * logged. For a connecting client connection, a blocked app/host or a user-blocked domain
     * cancels it. A blacklist candidate is instead parked under a new id and reported through
     * resolver.recordPending. Each of these returns before any pending work runs. Otherwise a
     * removable connection is closed, detached, cancelled and added once to recyclables. After
     * that its selector state and pending work are updated.
     */
    public final void processKey(SelectionKey key, ArrayList<BaseStatisticsDataSource> recyclables) {

        BaseStatisticsDataSource dataSource = (BaseStatisticsDataSource) key.attachment();

        if (!key.isValid()) {
            log.warn("Invalid key {}", key);
        } else if (dataSource == null) {
            log.debug("Orphaned key: channel {}", key.channel());
            socketCloser.close(key.channel());
            key.cancel();
        }else {
            if (key.isConnectable()) {
                boolean isClient = dataSource instanceof ClientConnection;
                ClientConnection ds = isClient ? (ClientConnection) dataSource : null;
                if(isClient){
                    if (!this.resolver.isAllowed(ds.getAppId(), ds.getRequestHost())) {
                        log.debug("app/host blocked: {} {}", ds.getAppId(), ds.getRequestHost());
                        ds.cancel();
                        return;
                    } else {
                        log.debug("app/host allowed: {} {}", ds.getAppId(), ds.getRequestHost());
                    }
                }
                if (needsDomainCheck(dataSource) && isClient) {
                    // Already parked, so it is left untouched until completeDomainCheck decides;
                    // containsValue scans every pending entry.
                    if (pendingDomainChecks.containsValue(dataSource)) {
                        return;
                    }
                    if (!ds.isCancelled() && controller.isUserBlocked(ds.getRequestHost())) {
                        log.warn("User blocked domain=" + ds.getRequestHost());
                        ds.cancel();
                        return;
                    }
                    if (!ds.isDone() && isBlacklistCandidate(ds)) {
                        // pause
                        int seq = AsdkAgentKtImpl.INSTANCE.nextId();
                        pendingDomainChecks.put(seq, ds);
                        resolver.recordPending(ds.getRequestHost(), seq);
                        return; // don't process...
                    }
                }
            }
            if (dataSource.needsRemoval(key)) {
                dataSource.close();
                key.attach(null);
                key.cancel();
                // The same key can arrive through both the selected set and the ready set in one
                // pass, so the list is checked before adding.
                if (!recyclables.contains(dataSource)) {
                    recyclables.add(dataSource);
                }
            }
            dataSource.updateSelector(selector);
            if (dataSource.hasPendingWork()) {
                dataSource.processPending();
            }
            // Re-enqueuing defers the rest to the next pass, and its wakeup keeps that pass from
            // waiting out selectTimeout.
            if (dataSource.needsEnqueue()) {
                enqueue(dataSource);
            }
        }
    }

    /**
     * Records when it gave up, for the 20 s check in handleSpin, then shuts the resolver down.
     */
    public final void abortForSpin() {
        spinRestartTime = System.currentTimeMillis();
        resolver.shutdown(FatalError.CSW_SPINNING);
    }

    /**
     * Queued connections register before select so their keys can be selected in this same pass.
     * Selected keys are removed while iterating because the selector never clears its selected set
     * itself. Keys marked ready through the registry are then handled the same way, even without
     * I/O readiness.
     */
    public final void runOnce(SpinDetector spinDetector, ArrayList<BaseStatisticsDataSource> recyclables) {
        BaseStatisticsDataSource conn;
        while ((conn = pendingConnections.poll()) != null) {
            try {
                conn.process(new BaseStatisticsDataSource.SelectorContext(selector, registry));
            } catch (CancelledKeyException cke) {
                log.error(conn.toString(), cke);
            } catch (IOException ioe) {
                log.error("ChannelServerWorker", ioe);
            }
        }
        select();
        Iterator<SelectionKey> keyIterator = selector.selectedKeys().iterator();
        if (spinDetector.check(keyIterator.hasNext())) {
            handleSpin();
        } else {
            if (detectedSpins > 0) {
                log.debug("Resetting detectedSpins (was {})", detectedSpins);
            }
            detectedSpins = 0;
        }

        while (keyIterator.hasNext()) {
            SelectionKey key = keyIterator.next();
            keyIterator.remove();
            processKey(key, recyclables);
        }

        keyIterator = registry.getReadyKeys().iterator();
        while (keyIterator.hasNext()) {
            SelectionKey key = keyIterator.next();
            keyIterator.remove();
            processKey(key, recyclables);
        }

        // Each override overwrites this value, so the last key iterated with one decides it.
        // Overrides of 5000 then 45000 leave 30000, while 45000 then 5000 leave 5000. Timeouts are
        // only checked for connections that have an override.
        selectTimeout = 30000L;
        // check for timeouts
        for (SelectionKey key : selector.keys()) {
            BaseStatisticsDataSource currentConn = (BaseStatisticsDataSource) key.attachment();
            if (currentConn != null && !currentConn.isSkipped()) {
                // handle timeouts...
                Long override = currentConn.getOverrideTimeout();
                if (override != null) {
                    if (log.isDebugEnabled()) {
                        log.debug(currentConn + " has override connection timeout " + override);
                    }
                    selectTimeout = Math.min(override, 30000L);
                    if (currentConn.isTimedOut()) {
                        log.debug("Connection timed out " + currentConn);
                        currentConn.handleTimeout();
                    }
                }
            }
            if (currentConn == null) {
                log.debug("Cancelling orphaned key {}: channel {}", key, key.channel());
                socketCloser.close(key.channel());
                key.cancel();
            } else if (currentConn.shouldClose()) {
                log.debug("Closing shouldClosed {}", currentConn);
                key.attach(null);
                key.cancel();
                currentConn.close();
                currentConn.release();
            } else if (!key.channel().isOpen() && !currentConn.isKeepOpen()) {
                log.warn("Channel not open " + currentConn);
                key.attach(null);
                key.cancel();
                currentConn.close();
                currentConn.release();
            }
        }

        for (Iterator<BaseStatisticsDataSource> recycleIterator = recyclables.iterator(); recycleIterator.hasNext(); ) {
            BaseStatisticsDataSource recyclable = recycleIterator.next();

            if (recyclable.isRecyclable()) {
                log.debug("Recycling " + recyclable);
                recycleIterator.remove();
                recyclable.release();
            }
        }
    }

    /**
     * No wakeup follows, so the loop may stay in select for up to selectTimeout before it sees the
     * flag.
     */
    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    /**
     * A key with no interest ops and no ready ops counts as spinning unless its connection is
     * serving from cache or unwrapping data. An unattached key always counts.
     */
    public final boolean isSpinningKey(SelectionKey key) {
        boolean spinning = false;
        if (key.interestOps() == 0 && key.readyOps() == 0) {
            BaseStatisticsDataSource conn = (BaseStatisticsDataSource) key.attachment();
            if (conn == null || (!conn.isServingFromCache() && !conn.isUnwrappingData())) {
                spinning = true;
            }
            if (log.isDebugEnabled() && conn != null) {
                if (conn.isServingFromCache()) {
                    log.debug("spinning: not closing key serving from cache {} {}", key, key.attachment());
                } else if (conn.isUnwrappingData()) {
                    log.debug("spinning: not closing key unwrapping data {} {}", key, key.attachment());
                }
            }
        }
        return spinning;
    }

    /**
     * Returns false for an unknown id, including one already completed, so a repeated answer
     * changes nothing. An allowed host is recorded with the controller and its connection resumed.
     * Otherwise the host is blocked and the connection cancelled. The wakeup lets the loop act on
     * the new state without waiting out selectTimeout.
     */
    public boolean completeDomainCheck(int seqId, boolean allowed, String hostname) {
        BaseStatisticsDataSource conn = pendingDomainChecks.remove(seqId);
        if (conn != null) {
            if (allowed) {
                log.warn("Allowing domain=" + hostname);
                controller.allowDomain(hostname);
                conn.resume();
            } else {
                log.warn("Blocking domain=" + hostname);
                controller.blockDomain(hostname);
                conn.cancel();
            }

            synchronized (lock) {
                selector.wakeup();
            }
            return true;
        }
        return false;
    }

    /**
     * Opens the selector under lock, so enqueue sees either no selector or a ready one. Exceptions
     * from a pass are logged and the loop keeps going. On stop, every attached connection is
     * closed and every key cancelled. The finally block closes the selector under lock however the
     * method ends.
     */
    @Override
    public void run() {
        try {
            log = MoboLogger.INSTANCE.getLogger(getClass().getSimpleName());
            ArrayList<BaseStatisticsDataSource> recyclables = new ArrayList<>();
            synchronized (lock) {
                openSelector();
            }

            selectTimeout = 30000L;
            SpinDetector spinDetector = new SpinDetector(getName(), 200L, 1000L);

            while (!this.isInterrupted() && !stopped) {
                try {
                    runOnce(spinDetector, recyclables);
                } catch (Exception e) {
                    log.warn("Error processing run loop", e);
                }
            }
            log.warn("Stopping run loop: interrupted={} stopped={}", this.isInterrupted(), stopped);
            for (SelectionKey key : selector.keys()) {
                BaseStatisticsDataSource currentConn = (BaseStatisticsDataSource) key.attachment();
                if (currentConn != null) {
                    currentConn.close();
                }
                key.cancel();
            }
        } catch (IOException e) {
            log.error("Could not open selector", e);
            resolver.shutdown(new FatalError("CSW could not open selector: " + e.getMessage()));
        } catch (Throwable t) {
            Preconditions2.report(t);
            resolver.shutdown(new FatalError("CSW unexpected error: " + t.getMessage()));
        } finally {
            log.warn("Exiting");
            synchronized (lock) {
                if (selector != null) {
                    try {
                        selector.close();
                    } catch (IOException e) {
                        log.error("Could not close selector properly.", e);
                    }
                }
            }
        }
    }
}
