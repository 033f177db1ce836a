/*
 * Chooses which network, Wi-Fi or cellular, each proxied request is bound to, and decides which of
 * the two is the preferred (primary) network from measured DNS times, recent connects and reads,
 * signal strength and device movement. A request comes in through findConnectionType, which picks
 * a binding path in selectConnection: forced Wi-Fi, allowed cellular, double tap via
 * tryBindWaiting, or load balancing via tryBindFirst. Each path binds through bindSocket to the
 * subclass hooks bindWifi or bindCellular. For double tapping, parent requests wait in
 * waitingHandlers while a scheduled run of this object starts them on the other network once they
 * have waited past the timeout. Traffic callbacks feed shared histories and counters that request
 * primary changes through switchPrimary, and setPrimaryConnectionType applies a change and
 * notifies listeners and the user. Network events arrive through onNetworkConnected,
 * onNetworkLost, isHandled, setRedirecting and notifyConnected.
 */
package com.velledex.cacheengine.manager;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.logger.LoggerWrapper;
import com.velledex.logger.MelvinorLogger;
import com.velledex.utilities.Constants;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.Platform;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.UnresolvedAddressException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import lombok.SneakyThrows;


import app.problemreport.ConnectionState;

import app.dcp.AddressResolver;
import app.dcp.ClientConnection;
import app.dcp.ParentRequest;
import app.dcp.PendingRequest;
import app.dcp.ProxyRequestInfo;
import app.dcp.ProxyTracker;

import app.core.DrainableQueue;
import app.core.FeatureType;
import app.core.Preconditions2;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.TaskScheduler;
import app.core.TaskScheduler2;
import app.core.TextUtils2;
import app.core.VpnController;

import app.cache3.ActivityMonitor;
import app.cache3.CacheSettings;

import app.cache2.NetworkStateTracker;

import app.database.tables.DomainStatisticTable;

import app.headers.ConnectionCallback;
import app.headers.HttpUtil;

import app.stats.DnsFailureTracker;
import app.stats3.MmcSession;

import balance.LoadBalancer;

/**
 * Dual wi-fi & cellular internet connection manager
 * <p>
 * Supports both Wi-Fi bonding and cellular failover
 *
 * Bonding techniques supported:
 *
 *  1) Load balancing among connections of multiple ConnectionTypes in configured percentages
 *  2) Double tapping: a request that doesn't get an answer in time on one network is also started
 *     on the other network. "received data" (read) and "created connection" (connect) times are
 *     used for the "good" wifi determination
 */

public abstract class BondingConnectionManager implements ProxyTracker, Runnable {
    /**
     * Shared logger for the class. Several paths test isDebugEnabled first, so costly log
     * arguments such as array copies and list dumps are built only when debug output is on.
     */
    public static final MelvinorLogger LOGGER = MoboLogger.INSTANCE.getLogger(BondingConnectionManager.class.getSimpleName());

    /**
     * Grace period of 90 000 ms used by isWifiUsable while the device is moving: the current
     * network must have been recorded for longer than this before Wi-Fi can count as usable.
     */
    public static final long CELL_SWITCH_GRACE_MS = TimeUnit.SECONDS.toMillis(90L);
    /**
     * Minimum spacing of the "not usable" warning and notification in isUsablePrimary.
     * lastWarnTime holds the time of the last one, so repeated checks within 30 000 ms stay quiet.
     */
    public static final long WARN_INTERVAL_MS = TimeUnit.SECONDS.toMillis(30L);


    // dependencies

    public final PreferenceApi featureFlags;
    /**
     * Tracks outstanding requests by id (onRequestStarted, onResponseComplete, onRequestRemoved)
     * and holds the load-balancing on/off flag that isForwarding and resolveConnectionType read.
     */
    public LoadBalancer loadBalancer = new LoadBalancer();
    /**
     * Notification sink. isTracking accepts a null value, but the other paths call it directly, so
     * it must be assigned before bonding events arrive.
     */
    public UiHelper notifier;
    /**
     * Read by isWifiUsable, isUsablePrimary, setPrimaryConnectionType and getState without a null
     * check, so it must be assigned by the owner before those run.
     */
    public ActivityMonitor activityTracker;
    /**
     * recordTraffic passes every response time to it, whether or not double tapping is on.
     */
    public MmcSession latencyTracker;
    /**
     * Refreshed by onNetworkLost when Wi-Fi goes away after an SSID decision had been made for it.
     */
    public final VpnController ssidStateCache;
    public NetworkStateTracker connDetailsManager;
    /**
     * Source of the current SSID for updateConnectionDetails, isSsidChanged and
     * onNetworkConnected; updateConnectionDetails checks that it is set.
     */
    public CacheSettings ssidPrefs;
    /**
     * Used only by reportStats; a missing reporter surfaces as NotFoundException and is logged.
     */
    public ConnectionState statsProvider;

    // network status

    public boolean captivePortal;
    /**
     * Tri-state. null means no choice was given for the current captive state, because
     * setRedirecting resets it on every change. Only Boolean.TRUE, together with captivePortal,
     * forces Wi-Fi in shouldBindWifi and isConnectionValid.
     */
    public Boolean wifiCaptiveOverride;
    /**
     * Last active network seen by isHandled or initConnectionType. connectionChangeTime below is
     * the wall-clock time it was recorded, and isWifiUsable measures wifiDuration from it.
     */
    public ConnectionType currentConnectionType;
    public long connectionChangeTime;
    /**
     * null unless the recorded active network is Wi-Fi; isSsidChanged compares the live SSID with
     * it.
     */
    public String currentSsid;
    /**
     * Stored by applyBondingPercent, which setPort calls, before reevaluateBonding runs.
     */
    public int loadBalancePercentOverride;
    /**
     * Time cellular became primary while Wi-Fi was still connected, 0 otherwise.
     * updateBondNotifications delays the bonding notification by 10 s from this time;
     * clearNotifyTimes and a switch away from cellular reset it to 0.
     */
    public long primaryCellularSince;
    /**
     * null until onNetworkConnected evaluates a Wi-Fi SSID, and reset to null when Wi-Fi is lost.
     * TRUE when the SSID has no entry in the configured enabled-SSID map; FALSE when there is no
     * SSID or the config lookup failed. isSecured and isPathManagerAllowed read it.
     */
    public Boolean wifiBondingEnabledForSsid = null;

    // load balancing

    public int loadBalancePercent;
    /**
     * Sum of connectionTypeWeights and the bound given to Random.nextInt in
     * chooseNextConnectionType, so it must stay positive. It is 55 after construction and 100
     * after setSsid.
     */
    public int totalWeight;
    public long lastActivityTime;
    public long lastReadTime;
    /**
     * When true, chooseNextConnectionType always picks connectionTypes[1], cellular, whatever the
     * random draw.
     */
    public boolean balancingPaused;
    /**
     * Written only by setDebug; double tapping itself is gated by doubleTapEnabled, not by this
     * flag.
     */
    public boolean dtEnabled = false;
    /**
     * Wi-Fi signal in dBm. The initial -127 marks "no reading yet", and isUsablePrimary accepts it
     * as a usable signal. getUid returns this value.
     */
    public int wifiRssi;
    /**
     * Stays -1 until setUid stores a value; used only in log and notification text here.
     */
    public int cellSignal = -1;
    /**
     * Set when a cellular wait exceeds 2000 ms in recordUsage, or when isWifiDnsBad finds cellular
     * slow too. Cleared by a fast cellular wait in recordUsage or by recordTraffic with
     * relevantTrafficResult false.
     */
    public boolean cellUnresponsive = false;

    /**
     * Cap on each timestamp history, computed on first use by getGoodWifiThreshold and then kept;
     * null until then.
     */
    public Integer goodWifiThreshold;
    /**
     * Index 0 holds the time the bonding notification was shown, index 1 the time bonding to cell
     * stopped. The array itself is the lock for both.
     */
    public final long [] notifyTimes = { 0L, 0L }; // bond started, last notify
    /**
     * 0 means no "not usable" warning is pending. A non-zero value is the time of the last
     * warning, and isUsablePrimary uses it both to throttle warnings and to detect a recovery.
     */
    public long lastWarnTime;
    /**
     * Consecutive double-tap wins on cellular. Reaching 2 in removeConnection requests cellular as
     * primary. A Wi-Fi first response, any primary change and reset() clear it.
     */
    public AtomicInteger cellDtStreak;

    // load balancing state

    public ConnectionType nextConnectionType;
    /**
     * Source of the weighted pick; only used inside nextConnectionLock.
     */
    public final Random random = new Random();
    /**
     * WIFI, CELLULAR or null. This class writes it only in setPrimaryConnectionType under
     * primaryLock; null means no primary, and callers then fall back to connDetailsManager.
     */
    public ConnectionType primaryConnectionType;
    /**
     * Index 0 is WIFI and index 1 is CELLULAR; connectionTypeWeights and connectionTypeCounts use
     * the same indexes.
     */
    public ConnectionType [] connectionTypes;
    /**
     * Relative pick weights: 45 and 10 from the constructor, which gives Wi-Fi 45 of 55 draws,
     * about 82%. setSsid rewrites them as 100 - p and p.
     */
    public int [] connectionTypeWeights;
    /**
     * Running pick counts, used only for the log line every 100 picks.
     */
    public int [] connectionTypeCounts;

    /**
     * Guards primary changes. onNetworkLost holds it while calling setPrimaryConnectionType, which
     * locks it again; Java monitors are reentrant, so this does not block.
     */
    public final Object primaryLock = new Object();
    /**
     * Guards the random pick and the nextConnectionType and count updates in
     * chooseNextConnectionType.
     */
    public final Object nextConnectionLock = new Object();

    // double tapping
    public final AtomicInteger activeRequests = new AtomicInteger();
    public final AtomicInteger waitingRequests = new AtomicInteger();

    /**
     * Parent requests waiting for a second tap. The list is its own lock, and code that takes both
     * locks takes this one before doubleTapLock (run, tryBindWaiting). It is a raw list, so
     * entries are cast back to ProxyRequestInfo when read.
     */
    public final ArrayList waitingHandlers = new ArrayList(); // waiting for second tap
    public final ConcurrentHashMap bindings = new ConcurrentHashMap();

    /**
     * Guards doubleTapTask so that at most one double-tap task is pending. scheduleDoubleTap
     * submits only when there is no unfinished task, and run either replaces it or clears it.
     */
    public final Object doubleTapLock = new Object();
    public TaskScheduler2.TaskFuture doubleTapTask;

    /**
     * Per-network DNS response trackers fed by recordTraffic and cleared by reset or by the loss
     * of that network. isFailing and isDegraded drive the Wi-Fi-bad and cellular-usable decisions.
     */
    public DnsFailureTracker wifiDnsTimes;
    public DnsFailureTracker cellDnsTimes;

    /**
     * Millisecond timestamps, oldest first and capped by getGoodWifiThreshold. Connect times come
     * from first responses, via recordRecentType, and read times from onDataRead. Each list is its
     * own lock.
     */
    public LinkedList wifiConnectTimes;   // "Good wifi" connection history
    public LinkedList cellConnectTimes;
    public LinkedList wifiReadTimes;
    public LinkedList cellReadTimes;

    /**
     * Ring buffer of the last 10 first-response network types. recentIndex is the next slot to
     * overwrite, and recentWifiCount is how many slots hold WIFI.
     */
    public ConnectionType[] recentTypes;
    public int recentIndex;
    public int recentWifiCount;

    /**
     * Matched against request host names in isRequestAllowed; setSsidList replaces it as a whole.
     */
    public HashSet ssidAllowList;

    /**
     * Counters that limit debug summaries to every 30th Wi-Fi read (onDataRead) and every 10th
     * Wi-Fi connect (disconnect).
     */
    public int wifiReadCount;
    public int connectCount;

    /**
     * Fast Wi-Fi DNS responses and Wi-Fi double-tap wins counted while cellular is primary; more
     * than 5 of either can bring Wi-Fi back. Both are cleared when cellular becomes primary.
     */
    public int goodWifiDnsCount;
    public int goodWifiRequestCount;
    /**
     * Changed only through setDoubleTapEnabled, and only while isRunning is true. It gates nearly
     * every double-tap path.
     */
    public boolean doubleTapEnabled;

    /**
     * Counters kept by setSuspended for a warn-level summary every 100 DNS events.
     */
    public long totalDnsCount;
    public long heartbeatDnsCount;

    /**
     * Guarded by its own monitor. Notifications iterate a copy from getListenersCopy, so listeners
     * can be added or removed from inside a callback.
     */
    public final List<ConnectionListener> listeners = new ArrayList<>();
    /**
     * Set on every first response in disconnect, whether or not double tapping is on.
     */
    public final AtomicLong lastResponseTime = new AtomicLong();
    /**
     * Read once from global config at construction. shouldOverrideDns compares goodWifiDnsCount
     * with it.
     */
    public final int goodWifiDnsOverrideRssi;

    /**
     * When null, onNetworkConnected logs and notifies even if the SSID decision did not change.
     */
    public NetworkTrafficRedirectingState redirectingState;
    /**
     * Serializes isHandled's compare-and-update of currentConnectionType and currentSsid.
     */
    public final Object stateLock = new Object();


    /**
     * Sets the balancing, double-tap and history defaults, then assigns the dependencies.
     * initConnectionType must run last because it reads connDetailsManager and ssidPrefs, which
     * are assigned just before it.
     */
    public BondingConnectionManager(PreferenceApi featureFlags, NetworkStateTracker connDetailsManager,
                                    VpnController ssidStateCache, CacheSettings ssidPrefs) {
        this.connectionTypes = new ConnectionType[] { ConnectionType.WIFI, ConnectionType.CELLULAR };
        this.connectionTypeCounts = new int [] { 0, 0 };
        this.connectionTypeWeights = new int [] { 45, 10 };
        this.totalWeight = connectionTypeWeights[0] + connectionTypeWeights[1];
        this.nextConnectionType = connectionTypes[0]; // initialize so caller can't hit a null.
        this.balancingPaused = false;
        this.doubleTapEnabled = false;
        // Both DNS trackers get the same settings: 1000 ms, window 4 and threshold 2, passed to
        // DnsFailureTracker as they are.
        long dt_cellular_failure_ms = 1000;
        int cellular_window = 4;
        int cellular_threshold = 2;
        wifiDnsTimes = new DnsFailureTracker(ConnectionType.WIFI, dt_cellular_failure_ms, cellular_window, cellular_threshold, LOGGER);
        cellDnsTimes = new DnsFailureTracker(ConnectionType.CELLULAR, dt_cellular_failure_ms, cellular_window, cellular_threshold, LOGGER);
        // DrainableQueue instances used as LinkedList: recordTime appends to the tail, and
        // hasEnoughRecent walks from the tail, the newest entry.
        wifiConnectTimes = new DrainableQueue();
        cellConnectTimes = new DrainableQueue();
        wifiReadTimes = new DrainableQueue();
        cellReadTimes = new DrainableQueue();
        cellDtStreak = new AtomicInteger();
        // Slots start null, so the first ten calls to recordRecentType decrement nothing before
        // filling a slot.
        recentTypes = new ConnectionType[10];
        recentIndex = 0;
        recentWifiCount = 0;
        wifiRssi = -127;

        ssidAllowList = new HashSet();

        goodWifiDnsOverrideRssi = MoboConfigInstance.get().getGlobal().getWifiBonding().getGoodWifiDnsOverrideRssi();
        this.featureFlags = featureFlags;
        this.connDetailsManager = connDetailsManager;
        this.ssidStateCache = ssidStateCache;
        this.ssidPrefs = ssidPrefs;

        initConnectionType();
    }

    /**
     * @return the other network of a wifi/cellular pair, null for no network
     */
    public static ConnectionType getOtherConnectionType(ConnectionType type) {
        // WIFI maps to CELLULAR, and any type that isCellularType accepts maps to WIFI. NONE and
        // null map to null after the state check; any other type fails that check. Example:
        // getOtherConnectionType(WIFI) returns CELLULAR.
        ConnectionType other = ConnectionType.WIFI;
        if (type == other) {
            other = ConnectionType.CELLULAR;
        } else if (!app.core.ConnectionInfo.isCellularType(type)) {
            Preconditions2.checkState(type == ConnectionType.NONE || type == null, "Unexpected network type: " + type);
            other = null;
        }
        return other;
    }

    /**
     * Resets all stats.
     */
    @Override
    public void reset() {
        // Clears only the DNS samples and the cellular streak. The timestamp histories, the
        // good-Wi-Fi counters and the primary network are left as they are.
        wifiDnsTimes.clearSamples();
        cellDnsTimes.clearSamples();
        cellDtStreak.set(0);
    }



    //////////////////////////////////////////////////////////////
    // DOUBLE TAP
    /////////////////////////////////////////////////////////////


    /**
     * Called by double tap executor to check status of all waiting requests
     *
     * @param forced do double tapping even when the double tap timeout hasn't been reached
     */

    public void checkWaitingHandlers(boolean forced) {
        // Copies the list under its lock and works on the copy without the lock, so tryDoubleTap,
        // which can start or close connections, runs while other threads still add and remove
        // entries. An entry removed meanwhile is still visited in this pass.
        final List tempList;
        synchronized (waitingHandlers) {
            // copy the list so we don't run into concurrency issues
            tempList = (List) waitingHandlers.clone();
        }

        final long now = System.currentTimeMillis();

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("DT: Checking {} waiting handlers {}", tempList.size(), Arrays.toString(tempList.toArray(new ProxyRequestInfo[0])));
        }

        Iterator iterator = tempList.iterator();
        while (iterator.hasNext()) {
            ProxyRequestInfo pConnection = (ProxyRequestInfo) iterator.next();
            tryDoubleTap(pConnection, now, forced);
        }
    }

    /**
     * Returns true only when a switch was attempted, either forced or after the timeout. It
     * returns false for anything that is not a ClientConnection, when the other network can't be
     * used, and when the wait is still short. Example: now = 5000 and requestTime = 3500 give
     * waitTime 1500 > 1000, so handleDoubleTapSwitch runs unforced.
     */
    public boolean tryDoubleTap(ProxyRequestInfo pConnection, long now, boolean forced) {
        if (!(pConnection instanceof ClientConnection)) {
            return false;
        }
        ClientConnection connection = (ClientConnection) pConnection;

        if (!canConnectOther(connection)) {
            LOGGER.debug("{} Can't connect to other network, skipping ", connection);
            return false;
        }

        // The value returned by getRequestBytes is treated as the send time in ms, and 0 is taken
        // as "not sent yet". Such a request is switched only when forced, because the timeout
        // branch requires a non-zero time.
        long requestTime = connection.getRequestBytes();
        long waitTime = now - requestTime;
        ConnectionType used = connection.getConnectionType();

        if (forced) {
            LOGGER.debug("{} Forcing double tap (primary={}, active={}, connectTo={})",
                    connection, primaryConnectionType, connDetailsManager.getCurrentConnection().getType(),
                    connection.getConnectionType());
            handleDoubleTapSwitch(connection, true);

        } else {
            if (requestTime != 0 && isDoubleTapTimedOut(waitTime)) {
                LOGGER.debug("{} DT timeout reached: used {} waited {} ********************************************************",
                        connection, used, waitTime);
                handleDoubleTapSwitch(connection, false);
            } else {
                // time hasn't been reached, it will be checked again later
                if (waitTime > 10000) {
                    // With requestTime 0, waitTime equals the current epoch time, so an unsent
                    // request also lands in this warn branch on each pass.
                    LOGGER.warn("{} excessive wait: sent={} waited={} hasTO={} isConnTO={}",
                            connection, requestTime, waitTime,
                            connection.hasTimeout(),
                            connection.isConnectTimedOut());
                } else {
                    LOGGER.debug("{} DT timeout not reached: sent={} waited={}", connection, requestTime, waitTime);
                }
                return false;
            }
        }
        return true;
    }

    /*
     @param waited time the attempted connection has been running without responding
     @return true if double tap timeout reached, meaning we have been waiting long
     enough for the connection to respond, try other network
      */
    public boolean isDoubleTapTimedOut(long waited) {
        // Strict comparison: a wait of 1000 ms has not timed out, while 1001 ms has. run re-checks
        // waiting requests on a 1000 ms schedule.
        return waited > 1000L;
    }

    /*
     @param connection that is out in the network and is not responding.
     @param forced close the connection if connecting on the other network fails
      */

    public void handleDoubleTapSwitch(ClientConnection connection, boolean forced) {

        // Forced switches come from setPrimaryConnectionType or scheduleDoubleTap via
        // tryDoubleTap. If connecting on the other network fails, the connection is closed instead
        // of being left to wait.
        if (forced) {
            if (!connection.doubleTap()) {
                LOGGER.error("DT: id={}, connectOtherNetwork failed, closing...", connection.getId());
                connection.close();
                return;
            }
            return;
        }

        ConnectionType used = connection.getConnectionType();
        ConnectionType other = getOtherConnectionType(used);

        LOGGER.debug("DT: id={} primary failed={}, connect other={}", connection.getId(), used, other);
        // Unforced path: when the used network is null nothing happens. A failed doubleTap is only
        // logged, and the parent stays in waitingHandlers until a first response removes it, so
        // the next run tries it again.
        if (used != null) {
            if (!connection.doubleTap()) {
                LOGGER.error("DT: id={}, connectOtherNetwork failed, going to retry", connection.getId());
            }
        }

    }

    /**
     * Submit connection to see if it requires double tapping
     * @param connection to doubletap if network switch applies
     */
    public void scheduleDoubleTap(ProxyRequestInfo connection) {
        // Makes sure a double-tap task is pending, then handles the case where the request should
        // be tapped at once. connection must not be null.
        Preconditions2.checkArgument(connection != null);

        synchronized (doubleTapLock) {
            if (doubleTapTask != null && !doubleTapTask.isDone()) {
                LOGGER.debug("DT: Skipping submit, already submitted");
            } else {
                LOGGER.debug("DT: Submitted DT task immediate");
                doubleTapTask = TaskScheduler.INSTANCE.scheduleNow(this);
            }
        }

        // When cellular is primary, the request is on cellular and Wi-Fi is usable again, the
        // request is tapped onto Wi-Fi right away. The check's argument performs the tap itself,
        // so the tap runs whether or not the check passes. The cast requires a ClientConnection
        // here.
        if (shouldSubmitDoubleTap(connection)) {
            Preconditions2.checkStateFormat(tryDoubleTap(connection, System.currentTimeMillis(), true) || !canConnectOther((ClientConnection) connection), "{} must immediately doubletap", connection);
        }

    }

    /**
     * A request with a socket can always be tapped. Without a socket it needs a parent, and the
     * other network must be up and, when CHECK_BONDING_ALLOWED is on, have an IPv4 address.
     * Unknown addresses (NotFoundException) and a null other network both give false.
     */
    public boolean canConnectOther(ClientConnection connection) {
        PendingRequest req = (PendingRequest) connection.getPendingRequest();
        if (req == null) {
            return false;
        }
        try {
            // without a socket, the request needs a parent and the other network must be allowed
            return (req.getSocket() != null || req.hasParent() && isConnectionAllowed(getOtherConnectionType(connection.getConnectionType())));
        } catch (NotFoundException ex) {
            return false;
        }

    }

    /**
     * Synchronized on this object, and active only while double tapping is on. Example: if the
     * slot at recentIndex holds WIFI and type is CELLULAR, recentWifiCount drops by one, the slot
     * is overwritten and the index moves on, wrapping from 10 back to 0. It also appends a connect
     * timestamp for isWifiGood.
     */
    public synchronized void recordRecentType(ConnectionType type) {
        if (doubleTapEnabled) {
            // remove last count from wifiCount
            if (recentTypes[recentIndex] == ConnectionType.WIFI) {
                --recentWifiCount;
            }
            recentTypes[recentIndex++] = type;
            if (type == ConnectionType.WIFI) {
                ++recentWifiCount;
            }
            if (recentIndex >= recentTypes.length) {
                recentIndex = 0;
            }
            recordConnectTime(type);
        }
    }

    /**
     * Logged as a close. While double tapping is on, the request's parent stops waiting for a
     * second tap.
     */
    @Override
    public void addConnection(PendingRequest req) {
        if (doubleTapEnabled) {
            LOGGER.debug("Closed id={} on {}", req.getId(), req.getConnectionType());
            removeWaitingHandlerFor(req);
        }
    }

    /**
     * Removes a handler from waiting for double tap
     * @param connection
     */
    public void removeWaitingHandlerFor(PendingRequest connection) {
        // A request without a parent is passed on as null, which removeWaitingHandler ignores.
        removeWaitingHandler(connection.getParent());
    }

    /**
     * Removes by equals; removing an entry that is absent does nothing.
     */
    public void removeWaitingHandler(ProxyRequestInfo connection) {
        if (connection == null) {
            return;
        }

        synchronized (waitingHandlers) {
            LOGGER.debug("DT: Removing id={} from list", connection.getId());
            waitingHandlers.remove(connection);
        }

    }

    /**
     * @param connectionTypeUsed network type the wait times were measured on - wifi or cellular
     * @param bytesReadTime wait time on that network
     * @param bytesSentTime wait time on cellular
     */

    @Override
    public void recordUsage(ConnectionType connectionTypeUsed, long bytesReadTime, long bytesSentTime) {
        // Ignored unless double tapping is on and forwarding is active. A slow Wi-Fi wait that
        // isWifiDnsBad confirms zeroes goodWifiDnsCount and asks for cellular as primary. A
        // cellular wait over 2000 ms marks cellular unresponsive, and a shorter one clears the
        // mark.
        if (doubleTapEnabled && isForwarding()) {
            if (connectionTypeUsed == ConnectionType.WIFI && isWifiDnsBad(bytesReadTime, bytesSentTime)) {
                LOGGER.warn("Wifi bad: waittime={} cell waittime={} goodWifiDNSCount={}, rssi={} wifiTimes={} cellTimes={}",
                        bytesReadTime, bytesSentTime, goodWifiDnsCount, wifiRssi, wifiDnsTimes, cellDnsTimes);
                goodWifiDnsCount = 0;
                switchPrimary(ConnectionType.CELLULAR, "DNS sent time exceeded=" + bytesReadTime);
            } else if (connectionTypeUsed == ConnectionType.CELLULAR) {
                if (bytesReadTime > 2000L) {
                    cellUnresponsive = true;
                    LOGGER.warn("cellUnresponsive={} waitTime={}", cellUnresponsive, bytesReadTime);
                } else {
                    cellUnresponsive = false;
                    LOGGER.trace("cellUnresponsive={} waitTime={}", cellUnresponsive, bytesReadTime);
                }
            }
        }
    }

    /**
     * The parameters are the Wi-Fi wait and the cellular wait. Example: wifi 2500 and cell 2300
     * with Wi-Fi connected return false and mark cellular unresponsive, since both are slow. With
     * cellular samples present and a cell wait of 500, the result is true if the Wi-Fi tracker is
     * failing or isWifiGood fails. Waits up to 2000 ms never count as bad.
     */
    public boolean isWifiDnsBad(long now, long sent) {
        if (now > 2000L) {
            if ((cellDnsTimes.sampleCount() == 0 || sent > 2000L) && isWifiConnected()) {
                // cellular doesn't answer either, so wifi can't be blamed
                cellUnresponsive = true;
                LOGGER.warn("Wifi bad: waittime={} but cellUnresponsive (cell waittime={}), not switching primary",
                        now, sent);
                return false;
            }
            if (wifiDnsTimes.isFailing() || !isWifiGood()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return false if neither enough recent connections nor enough recent reads happened on wifi
     */

    public boolean isWifiGood() {
        // A degraded Wi-Fi tracker returns true before any history check. Otherwise Wi-Fi is good
        // when either history has its flag-configured count of entries in the last 2000 ms.
        // Example: with a connection threshold of 3, three first responses in the last two seconds
        // are enough even with no reads.
        if (wifiDnsTimes.isDegraded()) {
            return true;
        }

        boolean hasConnectEnough = hasRecentConnections(ConnectionType.WIFI, featureFlags.getInt(PrefKey.DOUBLE_TAP_GOOD_WIFI_CONNECTIONS_THRESHOLD), 2000L);
        boolean hasReadEnough = hasRecentDataReads(ConnectionType.WIFI, featureFlags.getInt(PrefKey.DOUBLE_TAP_GOOD_WIFI_READS_THRESHOLD), 2000L);

        boolean isWifiGood = (hasConnectEnough || hasReadEnough);
        if (!isWifiGood)
            LOGGER.warn("wifi bad: hasConns={} hasReads={} signal=W{}/C{} connected=W{}/C{}",
                    hasConnectEnough, hasReadEnough, wifiRssi, cellSignal, isWifiConnected(), isCellularConnected());
        return (isWifiGood);
    }

    /**
     * @param connectionUsed
     * @param threshold
     * @param delta
     *
     * @return true if a certain number of reads have occurred in the delta window
     */
    public boolean hasRecentDataReads(ConnectionType connectionUsed, int threshold, long delta) {
        // Types other than WIFI and CELLULAR leave times null, which hasEnoughRecent answers with
        // false. The result is logged at warn on every call; the list dump is added only in debug
        // builds.
        LinkedList times = null;
        Object toLog = null;
        boolean enough;

        if (connectionUsed == ConnectionType.CELLULAR) {
            times = cellReadTimes;
            toLog = times;
        } else if (connectionUsed == ConnectionType.WIFI) {
            times = wifiReadTimes;
            toLog = times;
        }

        enough = hasEnoughRecent(times, threshold, delta);
        LOGGER.warn("hasRecentDataRead: type={} threshold={} hasRecent={} {}", connectionUsed, threshold, enough, Preconditions2.isDebug() ? toLog : "");

        return enough;
    }

    /**
     * Looks at the newest threshold entries and needs each to be at most delta ms old. Example:
     * threshold 3, delta 2000, now 10000 and a tail of 7500, 8500, 9000: 7500 is 2500 ms old, so
     * the result is false. A list shorter than threshold gives false, and a threshold of 0 or less
     * gives true for any non-null list.
     */
    public final boolean hasEnoughRecent(LinkedList times, int threshold, long delta) {
        boolean enough = false;
        if (times != null) {
            synchronized (times) {
                if (times.size() >= threshold) {
                    Iterator it = times.descendingIterator();
                    Long tm = System.currentTimeMillis();
                    enough = true;
                    for (int i = 0; i < threshold; ++i) {
                        try {
                            if ((tm - (Long) it.next()) > delta) {
                                enough = false;
                                break;
                            }
                        } catch (NoSuchElementException e) {
                            enough = false;
                            break;
                        }
                    }
                }
            }
        }
        return enough;
    }


    /**
     * @param connectionUsed
     * @param threshold
     * @param delta
     * @return true if a certain number of connections have occurred in the delta window
     */

    public boolean hasRecentConnections(ConnectionType connectionUsed, int threshold, long delta) {
        // Same check as hasRecentDataReads, applied to the first-response histories; other types
        // give false.
        LinkedList times = null;
        Object toLog = null;
        boolean enough = false;

        if (connectionUsed == ConnectionType.CELLULAR) {
            times = cellConnectTimes;
            toLog = times;
        } else if (connectionUsed == ConnectionType.WIFI) {
            times = wifiConnectTimes;
            toLog = times;
        }

        enough = hasEnoughRecent(times, threshold, delta);

        LOGGER.warn("hasRecentConnections: type={} threshold={} hasRecent={} {}", connectionUsed, threshold, enough, Preconditions2.isDebug() ? toLog : "");

        return enough;
    }

    /**
     * Passes false for relevantTrafficResult, so a cellular sample recorded this way also clears
     * cellUnresponsive.
     */
    @Override
    public void recordBytes(ConnectionType requester, long bytesReceived, long quietMs) {
        recordTraffic(requester, bytesReceived, quietMs, false);
    }

    /**
     * Keep track of the DNS response times for wifi and cell
     *
     * @param origin                the network the response came on
     * @param bytesReceived         response time on that network
     * @param quietMs               response time on the other network
     * @param relevantTrafficResult when false, a cellular response marks cellular responsive again
     */
    @Override
    public void recordTraffic(ConnectionType origin, long bytesReceived, long quietMs, boolean relevantTrafficResult) {
        // Only WIFI and CELLULAR are accepted. The latency tracker sees every sample; the rest
        // runs only while double tapping and forwarding are active.
        Preconditions2.checkArgument(origin == ConnectionType.WIFI || origin == ConnectionType.CELLULAR);
        latencyTracker.applyConfig(featureFlags, bytesReceived);

        if (doubleTapEnabled && isForwarding()) {
            LOGGER.debug("{} {}: time={} goodCount={} signal={}/{} wifiTimes={} cellTimes={} handlers={}",
                    origin.name(), bytesReceived > 2000L ? "BAD" : "GOOD",
                    bytesReceived, goodWifiDnsCount, wifiRssi, cellSignal, wifiDnsTimes, cellDnsTimes, waitingHandlers.size());

            if (origin == ConnectionType.WIFI) {
                wifiDnsTimes.recordSample(bytesReceived);

                if (isWifiDnsBad(bytesReceived, quietMs)) {
                    goodWifiDnsCount = 0;
                    LOGGER.warn("Wifi bad: time={} goodCount={} signal={}/{} wifiTimes={} cellTimes={}",
                            bytesReceived, goodWifiDnsCount, wifiRssi, cellSignal, wifiDnsTimes.toString(), cellDnsTimes.toString());
                    switchPrimary(ConnectionType.CELLULAR, "DNS response time exceeded=" + bytesReceived);
                } else if (bytesReceived <= 1000L) {

                    onWifiGood();
                    if (primaryConnectionType == ConnectionType.CELLULAR) {
                        ++goodWifiDnsCount;
                        // More than 5 means the 6th consecutive good sample while cellular is
                        // primary. Wi-Fi is then requested if the RSSI is above -70, which also
                        // resets the subclass Wi-Fi stats, or if goodWifiDnsCount exceeds
                        // goodWifiDnsOverrideRssi.
                        if (goodWifiDnsCount > 5L) {
                            if (isRssiGood(true) || shouldOverrideDns()) {
                                LOGGER.warn("Wifi good: time={} goodWifiDNSCount={}>{} signal={}/{} wifiTimes={} cellTimes={}",
                                        bytesReceived, goodWifiDnsCount, 5L, wifiRssi, cellSignal, wifiDnsTimes, cellDnsTimes);
                                switchPrimary(ConnectionType.WIFI, "Wifi DNS good, goodWifiDNSCount=" + goodWifiDnsCount);
                            } else {
                                LOGGER.debug("Wifi good: goodWifiDNSCount={}, rssi={} too low ", goodWifiDnsCount, wifiRssi);
                            }
                        } else {
                            LOGGER.debug("Good wifi: time={} goodWifiDNSCount={}", bytesReceived, goodWifiDnsCount);
                        }
                    }
                }
            } else {
                // Cellular samples only feed the tracker; cellUnresponsive is cleared unless the
                // caller marks the result as relevant traffic.
                cellDnsTimes.recordSample(bytesReceived);
                if (!relevantTrafficResult) {
                    cellUnresponsive = false;
                }
            }
        }


    }

    /**
     * Requires that the active network is Wi-Fi or that Wi-Fi is not connected, or the argument
     * check fails. sincePrevious is the time since the current activity started.
     */
    public boolean isWifiUsable() {
        ConnectionType connectionTypeUsed = getActiveConnectionType();
        Preconditions2.checkArgument(connectionTypeUsed == ConnectionType.WIFI || !isWifiConnected());

        boolean wifiConnected = isWifiConnected();
        boolean cellValid = isConnectionValid(ConnectionType.CELLULAR);

        long now = System.currentTimeMillis();
        long wifiDuration = now - connectionChangeTime;
        long sincePrevious = now - activityTracker.getActivityStartTime();
        boolean usable = false;
        try {
            // Without valid cellular, Wi-Fi is usable exactly when it is connected, and it must be
            // connected or the check fails. While moving, Wi-Fi counts only if it became current
            // after the movement began, more than 90 s ago, and isWifiGood holds; the
            // FAST_ACTIVITY_IGNORES_RESPONSIVE_WIFI flag keeps it unusable. When still, it is
            // usable unless the previous activity was a moving type that ended within the last 90
            // 000 ms.
            if (!cellValid) {
                Preconditions2.checkArgument(wifiConnected);
                usable = wifiConnected;
            } else if (activityTracker.isMoving()) {
                if (!featureFlags.getBoolean(PrefKey.FAST_ACTIVITY_IGNORES_RESPONSIVE_WIFI)) {
                    // moving: wifi must have connected after the movement started, long enough ago, and perform well
                    usable = connectionChangeTime > activityTracker.getActivityStartTime()
                            && (wifiDuration > CELL_SWITCH_GRACE_MS && isWifiGood());
                }
            } else {
                usable = !ActivityMonitor.isMovingType(activityTracker.getPreviousActivity().getActivity())
                        || sincePrevious > 90000L;
            }
        } finally {
            // The log runs in finally, so the decision inputs are logged even when a check above
            // throws.
            LOGGER.debug("{} {}usable: cellValid={} fast={}/{} wifiDuration={} sincePrevious={}",
                    currentConnectionType, usable ? "" : "un", cellValid,
                    activityTracker.getActivity().getActivity(), activityTracker.getPreviousActivity().getActivity(),
                    wifiDuration, sincePrevious);
        }
        return usable;
    }

    /**
     * Lets good Wi-Fi DNS replace the RSSI test in recordTraffic once goodWifiDnsCount exceeds the
     * configured goodWifiDnsOverrideRssi value.
     */
    public boolean shouldOverrideDns() {
        return goodWifiDnsCount > this.goodWifiDnsOverrideRssi;
    }
    /**
     * Based on RSSI
     *
     * @return true if the wifi signal is strong enough
     *
     */

    public boolean isRssiGood(boolean resetIfGood) {
        // Passing true also resets the subclass wifi stats, but only when the result is true.
        // The cutoff is strictly above -70 dBm. This is stricter than the -78 floor in
        // isUsablePrimary.
        boolean good = wifiRssi > -70;
        if (resetIfGood && good) {
            resetWifiStats();
        }
        return good;
    }

    /**
     * Only feeds debug logs: it returns -1 when debug logging is off. Otherwise it counts entries
     * strictly younger than window ms. Example: now 10000 and window 2000 count 8500 but not 8000.
     */
    public int countRecent(LinkedList times, long window) {
        if (!LOGGER.isDebugEnabled()) {
            return -1;
        }

        long now = System.currentTimeMillis();
        int count = 0;
        synchronized (times) {
            Iterator itr = times.iterator();
            while (itr.hasNext()) {
                long time = (Long) itr.next();
                if (now - time < window) {
                    ++count;
                }
            }
        }
        return count;
    }


    /**
     * Wifi is used for captive portals when allowed, and for wifi requests that are not upgraded.
     */

    public boolean shouldBindWifi(PendingRequest pendingRequest, InetSocketAddress dest) {
        // A captive portal with the override set to TRUE forces Wi-Fi for every request. Otherwise
        // only Wi-Fi requests that are not upgraded bind to Wi-Fi. pendingRequest must not be
        // null.
        boolean result = false;

        if (captivePortal && wifiCaptiveOverride != null && wifiCaptiveOverride) {
            LOGGER.debug("Force binding to WiFi: captive={}/{} to={}", captivePortal,
                    wifiCaptiveOverride, dest);
            result = true; // force captive portals over wifi
        } else if (pendingRequest.getConnectionType() == ConnectionType.WIFI && !pendingRequest.isUpgraded()) {
            result = true;
        }

        return result;
    }

    /**
     * Checks if a connection is valid
     *
     * @param type the ConnectionType of the connection
     * @return true if the connection type is valid
     */

    public boolean isConnectionValid(ConnectionType type) {
        // Wi-Fi counts as valid behind a captive portal with the override set even when
        // isWifiConnected is false. NONE is never valid, and any other type fails the state check.
        // A null type throws NullPointerException from the enum switch, so callers such as
        // matchSocket and isConnectionAllowed test for null first.
        boolean isValid = true;

        switch (type) {
            case WIFI:
                isValid = isWifiConnected();
                if (!isValid && captivePortal && wifiCaptiveOverride != null && wifiCaptiveOverride) {
                    isValid = true;
                }
                break;
            case CELLULAR:
                isValid = isCellularConnected();
                break;
            case NONE:
                isValid = false;
                break;
            default:
                isValid = false;
                Preconditions2.checkState(false, "Unexpected connection type: {}" + type);
                break;
        }
        LOGGER.trace("{}: isValid={}", type, isValid);
        return isValid;
    }

    /**
     * @param captive whether wifi is behind a captive portal
     * @return true if the captive state changed
     */

    @Override
    public boolean setRedirecting(boolean captive) {
        // Any change of captive state discards wifiCaptiveOverride, so setSecured must be called
        // again for the new state. Returns whether the state changed.
        LOGGER.warn("CP: captive: {}, was {}", captive, captivePortal);
        boolean changed = false;
        if (captive != captivePortal) {
            wifiCaptiveOverride = null;
            changed = true;
        }
        captivePortal = captive;

        return changed;
    }

    /**
     * RSSI-only test that does not reset the subclass Wi-Fi stats.
     */
    public boolean isWifiGoodNow() {
        return isRssiGood(false);
    }



    /**
     * Always asks applyLoadBalancing to re-evaluate bonding when the value changes.
     */
    @Override
    public void setProtectionEnabled(boolean enabled) {
        LOGGER.warn("Load balancing: {}", enabled);
        applyLoadBalancing(enabled, true);
    }

    /**
     * Does nothing when the value is unchanged or the manager is not running. In that case the
     * request is not remembered, so a later start keeps the old flag.
     */
    public void applyLoadBalancing(boolean enabled, boolean update) {
        if (loadBalancer.isEnabled() != enabled) {
            if (isRunning()) {
                loadBalancer.setEnabled(enabled);
                if (update) {
                    reevaluateBonding();
                }
            }
        }
    }

    /**
     * While running, the flag changes and bonding may be re-evaluated; when neither load balancing
     * nor double tapping remains on, the PathManager notification category is updated with null.
     * When not running, the flag stays unchanged and onBondingDisabled is called instead.
     */
    public void setDoubleTapEnabled(boolean enabled, boolean update) {
        if (doubleTapEnabled != enabled) {
            if (isRunning())  {
                doubleTapEnabled = enabled;
                if (update) {
                    reevaluateBonding();
                }

                if (!isForwarding()) {
                    notifier.notifyCategory(UiHelper.NotifyCategory.PathManager.ordinal(), null);
                }
            } else {
                onBondingDisabled();
            }
        }

    }


    /**
     * A missing notifier counts as tracking, as does an active one.
     */
    @Override
    public boolean isTracking() {
        return (notifier == null || notifier.isActive());
    }


    /**
     * Always re-evaluates bonding when the value changes.
     */
    @Override
    public void setActive(boolean value) {
        LOGGER.warn("DoubleTap: {}", value);
        setDoubleTapEnabled(value, true);

    }

    /**
     * Stores the percentage unconditionally; reevaluateBonding runs only when update is true.
     */
    public void applyBondingPercent(int value, boolean update) {
        loadBalancePercentOverride = value;

        if (update) {
            reevaluateBonding();
        }

    }

    /**
     * Called when the active network changes.
     *
     * @param currentActiveNetwork
     * @return true if the connection type changed
     */
    @Override
    public boolean isHandled(final ConnectionType currentActiveNetwork) {
        // A type change or, for Wi-Fi, an SSID change refreshes the recorded details under
        // stateLock. Only a type change is reported back. Example: moving between two Wi-Fi
        // networks updates currentSsid and the change time but returns false.
        boolean connectedOnTypeChanged = false;
        synchronized (stateLock) {
            if (currentActiveNetwork != currentConnectionType) {
                connectedOnTypeChanged = true;
            }

            if (connectedOnTypeChanged || isSsidChanged(currentActiveNetwork)) {

                final String statement = "onConnectionChange: currentActiveNetwork={}";
                LOGGER.warn(statement, currentActiveNetwork);
                if (Preconditions2.isDebug() && (currentActiveNetwork == ConnectionType.CELLULAR && isSupported(ConnectionType.WIFI))) {
                    notifier.notifyWithDetails(UiHelper.NotificationType.BONDING_ACTIVE, "Cell Active but WiFi still connected", "Previous active: " + currentConnectionType, true, true);
                }

                updateConnectionDetails(currentActiveNetwork);

            }

        }
        return connectedOnTypeChanged;
    }

    /**
     * Resets connectionChangeTime even when only the SSID changed, which restarts the wifiDuration
     * measured in isWifiUsable.
     */
    public void updateConnectionDetails(ConnectionType currentActiveNetwork) {
        Preconditions2.checkState(ssidPrefs != null, "ssidPrefs must be set");

        currentConnectionType = currentActiveNetwork;

        connectionChangeTime = System.currentTimeMillis();
        currentSsid = (currentConnectionType == ConnectionType.WIFI) ? ssidPrefs.getValue() : null;
    }

    /**
     * Seeds the recorded network from the tracker's current connection; called from the
     * constructor after the dependencies are assigned.
     */
    public void initConnectionType() {
        Preconditions2.checkState(connDetailsManager != null, "connDetailsManager must be set");
        updateConnectionDetails(connDetailsManager.getCurrentConnection().getType());
    }

    /**
     * Only Wi-Fi can report a change; other types return false. The comparison is null-safe, so
     * two null SSIDs count as equal.
     */
    public final boolean isSsidChanged(ConnectionType type) {
        boolean ssidChanged = false;
        if (type == ConnectionType.WIFI) {
            String prev = currentSsid;
            String current = ssidPrefs.getValue();
            ssidChanged = !TextUtils2.equalsNullSafe(prev, current, true);
        }
        return ssidChanged;
    }

    /**
     * Forwarding is active when load balancing or double tapping is on.
     */
    @Override
    public boolean isForwarding() {
        return loadBalancer.isEnabled() || doubleTapEnabled;
    }


    /**
     * @param type tag for network health event
     * @param msg body for network health event
     * @param args format arguments for msg
     */
    @Override
    public void logEvent(ConnectionType type, String msg, Object... args) {
        // Formats msg with args before the subclass hook receives it.
        logNetworkEvent(type, LoggerWrapper.formatString(msg, args));
    }


    // BINDING


    /**
     * @param socketProvider
     * @param network the network to bind to
     * @return false unless the binding was successfully updated
     */

    public boolean bindSocket(SocketProvider socketProvider, ConnectionType network, InetSocketAddress dest, int id,
                              AddressResolver resolver, SimpleCallbackAPI callbackAPI) {
        // Binds only when the provider and network are present, the network is valid and the
        // address check passes; otherwise the result is false. Example: a cellular bind to an
        // address the resolver rejects returns false without calling bindCellular.
        boolean result = false;
        try {
            if (socketProvider != null && network != null && isConnectionValid(network) && canUseAddress(network, resolver, dest)) {
                if (network == ConnectionType.WIFI) {
                    boolean bindWifi = bindWifi(socketProvider, id);

                    result = bindWifi;
                    LOGGER.info("Bound id={} to wi-fi: {}", id, result);
                } else if (network == ConnectionType.CELLULAR) {
                    boolean bindCell = bindCellular(socketProvider);
                    result = bindCell;
                    LOGGER.info("Bound id={} to cellular: {}", id, result);
                } else {
                    Preconditions2.checkState(false, "Unexpected connection type: {}" + network);
                }
                // Runs after every bind attempt, successful or not, drawing the load balancer's
                // next pick.
                chooseNextConnectionType(network);
            } else {
                LOGGER.info("bindSocketToNetwork: nextConnectionType={} no update possible.", network);
                result = false;
            }
        } finally {
            // The callback gets the result in finally, so it also receives false when a bind hook
            // throws, and the exception still propagates.
            if (callbackAPI != null) {
                callbackAPI.callback(result);
            }
        }

        return result;
    }

    /**
     * Subclass hook that binds the provider's socket to Wi-Fi; its return value becomes the bind
     * result.
     */
    public abstract boolean bindWifi(SocketProvider socketProvider, int id);

    /**
     * Subclass hook that binds the provider's socket to cellular.
     */
    public abstract boolean bindCellular(SocketProvider socketProvider);

    /**
     * @param connectionType type desired
     * @param resolver holds the address preferences
     * @param address
     *
     * @return true if using the address will not violate a connect preference
     */

    public boolean canUseAddress(ConnectionType connectionType, AddressResolver resolver, InetSocketAddress address) {
        // Wi-Fi passes without consulting the resolver, so resolver may be null only for Wi-Fi.
        boolean allowed = false;
        // Wifi is always allowed. Other networks are allowed only when the resolver allows
        // the address.
        if (connectionType == ConnectionType.WIFI || resolver.isAllowed(address)) {
            allowed = true;
        }
        return allowed;

    }

    /**
     * True only when forwarding is active, wifiBondingEnabledForSsid is null or FALSE, and Wi-Fi
     * is connected. resolveConnectionType returns null right away when this is false.
     */
    @Override
    public boolean isSecured() {
        boolean proxyProtectionStarted = isForwarding();
        if (proxyProtectionStarted) {
            Boolean enabled = wifiBondingEnabledForSsid;
            if (enabled == null || !enabled) {
                return (isWifiConnected());
            }
        }
        return false;
    }

    /**
     * Types other than WIFI and CELLULAR leave times null, which recordTime skips. Exceptions from
     * the debug log are swallowed so a failing toString can't break read tracking.
     */
    public void recordRecentDataRead(ConnectionType connectionUsed) {
        LinkedList times = null;
        if (connectionUsed == ConnectionType.CELLULAR) {
            times = cellReadTimes;
        } else if (connectionUsed == ConnectionType.WIFI) {
            times = wifiReadTimes;
        }

        recordTime(times);

        try {
            LOGGER.debug("{} readTimes: {}", connectionUsed, times);
        } catch (RuntimeException ex) {
            // logging failures are ignored
        }
    }

    /**
     * Same pattern as recordRecentDataRead, for first-response (connect) times.
     */
    public void recordConnectTime(ConnectionType connectionUsed) {
        LinkedList times = null;
        if (connectionUsed == ConnectionType.CELLULAR) {
            times = cellConnectTimes;
        } else if (connectionUsed == ConnectionType.WIFI) {
            times = wifiConnectTimes;
        }

        recordTime(times);

        try {
            LOGGER.debug("{} connectionTimes: {}", connectionUsed, times);
        } catch (Exception ex) {
            // logging failures are ignored
        }
    }

    /**
     * Keeps each history bounded by dropping the oldest entry once the cap is reached. Example:
     * with a cap of 10 and ten entries, the oldest is removed and the new time is appended, so the
     * size stays 10.
     */
    public final void recordTime(LinkedList times) {
        if (times != null) {
            synchronized (times) {
                if (times.size() == getGoodWifiThreshold()) { // keep the history bounded
                    times.removeFirst();
                }
                times.add(System.currentTimeMillis());
            }
        }
    }

    /**
     * Computed once and then kept, so later flag changes have no effect. The cap is the larger of
     * the two good-Wi-Fi thresholds, with a floor of 50 in debug builds and 10 otherwise. Example:
     * read threshold 4 and connection threshold 6 give 10 in a normal build.
     */
    public final int getGoodWifiThreshold() {
        if (goodWifiThreshold == null) {
            if (Preconditions2.isDebug()) {
                goodWifiThreshold = Math.max(50, Math.max(featureFlags.getInt(PrefKey.DOUBLE_TAP_GOOD_WIFI_READS_THRESHOLD),
                        featureFlags.getInt(PrefKey.DOUBLE_TAP_GOOD_WIFI_CONNECTIONS_THRESHOLD)));
            } else {
                goodWifiThreshold = Math.max(10, Math.max(featureFlags.getInt(PrefKey.DOUBLE_TAP_GOOD_WIFI_READS_THRESHOLD),
                        featureFlags.getInt(PrefKey.DOUBLE_TAP_GOOD_WIFI_CONNECTIONS_THRESHOLD)));
            }
        }
        return goodWifiThreshold;
    }


    /**
     * The callback ignores a null result or request. true records the bound network on the
     * request, and false marks the request's bonding mode as disabled.
     */
    public SimpleCallbackAPI createBindCallback(final PendingRequest connection, final ConnectionType connectionType) {
        return new SimpleCallbackAPI() {
            public void handleResult(Boolean result) {
                if (result != null && connection != null) {
                    if (result) {
                        connection.setBoundType(connectionType);
                    } else {
                        connection.setBondingMode(DomainStatisticTable.BondingMode.WIFI_BONDING_DISABLED);
                    }
                }
            }

            @Override
            public void callback(Object value) {
                handleResult((Boolean) value);
            }
        };
    }


    /**
     * Returns the network for a new request and records its bonding mode on it, or null so that
     * the caller uses the default network. Checks run in order: not secured, Wi-Fi forced,
     * cellular primary, load balancing, double-tap fallback to the primary, and finally a Wi-Fi
     * usability check. Example: with load balancing off, double tapping on and a usable Wi-Fi
     * primary, the result is WIFI with WIFI_BONDING_ENABLED.
     */
    @Override
    public ConnectionType resolveConnectionType(PendingRequest pendingRequest) {
        updateBondNotifications();

        ConnectionType resolvedType = null;

        if(!isSecured()) {
            LOGGER.debug("LB: Do not have both networks, returning NULL to let caller use default");
            pendingRequest.setBondingMode(DomainStatisticTable.BondingMode.WIFI_BONDING_DISABLED);
            return null;
        }

        // With Wi-Fi connected, the subclass reporting load balancing, Wi-Fi usable as primary and
        // WIFI_LOADBAL_ROAMING off, Wi-Fi is returned before any balancing.
        if (isWifiConnected() && isLoadBalanced() && (isUsablePrimary(ConnectionType.WIFI) &&  !featureFlags.getBoolean(PrefKey.WIFI_LOADBAL_ROAMING))) {
            LOGGER.debug("LB: {} primary, forcing WIFI because Cellular is roaming and LB disabled for roaming", primaryConnectionType);
            pendingRequest.setBondingMode(DomainStatisticTable.BondingMode.WIFI_BONDING_ENABLED);
            return ConnectionType.WIFI;
        }

        if (primaryConnectionType == ConnectionType.CELLULAR) {
            LOGGER.debug("LB: CELLULAR primary, e.g. wifi bad, forcing CELLULAR");
            pendingRequest.setBondingMode(DomainStatisticTable.BondingMode.DOUBLETAPPED_CELLULAR);
            return ConnectionType.CELLULAR;
        }

        // Past the cellular-primary return, the primary is Wi-Fi or null and isSecured must still
        // hold.
        Preconditions2.checkArgument(isSecured() && (primaryConnectionType == ConnectionType.WIFI || primaryConnectionType == null));

        if (loadBalancer.isEnabled()){

            // A throttled parent keeps Wi-Fi unless LOAD_BALANCE_THROTTLED_REQUESTS is on;
            // requests without a parent and unthrottled ones are balanced.
            if (primaryConnectionType == ConnectionType.CELLULAR ||
                    pendingRequest.getParent() == null ||
                    !pendingRequest.getParent().isThrottled() ||
                    featureFlags.getBoolean(PrefKey.LOAD_BALANCE_THROTTLED_REQUESTS)) {

                LoadBalancer.BalanceDecision loadBalDecision = loadBalancer.getDecision();
                // Threshold decisions pick from the networks that are connected. Otherwise the
                // request takes the pick that chooseNextConnectionType drew after the previous
                // bind, and a cellular pick carries the decision's pipeline index.
                if(loadBalDecision.useThreshold()){
                    resolvedType = loadBalancer.chooseType(isWifiConnected(), isCellularConnected());
                }
                else {
                    resolvedType = nextConnectionType;
                    if (resolvedType == ConnectionType.CELLULAR) {
                        pendingRequest.setPipelineIndex(loadBalDecision.getPipelineIndex());
                    }
                }

                LOGGER.debug("LB: id={} next={} useThreshold={} outstandingWifi={} wifiThreshold={}",
                        pendingRequest.getId(), resolvedType, loadBalDecision.useThreshold(),
                        loadBalDecision.getOutstandingWifi(), loadBalancer.getWifiThreshold());

            } else {
                if(LOGGER.isDebugEnabled()){
                    LOGGER.debug("LB: binding to WiFi for throttled request: to={}", pendingRequest.getTarget());
                }
                resolvedType = ConnectionType.WIFI;
            }

        }

        // With double tapping on, a request that balancing left unassigned takes the primary
        // network, which may also be null.
        if (doubleTapEnabled) {
            if(resolvedType == null) {
                resolvedType = primaryConnectionType;
            }

            LOGGER.debug("LB: using={} primaryConnectionType={}", resolvedType, primaryConnectionType);
        }

        DomainStatisticTable.BondingMode bondingMode = DomainStatisticTable.BondingMode.WIFI_BONDING_DISABLED;

        // Wi-Fi that is not usable as primary is replaced by cellular. This runs whichever path
        // picked Wi-Fi.
        if (resolvedType == ConnectionType.WIFI) {
            if (!isUsablePrimary(ConnectionType.WIFI)) {
                LOGGER.debug("WIFI not usable, using CELL");
                resolvedType = ConnectionType.CELLULAR;
                bondingMode = DomainStatisticTable.BondingMode.DOUBLETAPPED_CELLULAR;

            } else {
                bondingMode = DomainStatisticTable.BondingMode.WIFI_BONDING_ENABLED;
            }
        } else if (resolvedType == ConnectionType.CELLULAR) {
            bondingMode = DomainStatisticTable.BondingMode.LOADBALANCED_CELLULAR;
        } else {
            // A null result is accepted only when there is no primary network, and it keeps the
            // disabled bonding mode.
            Preconditions2.checkStateFormat(primaryConnectionType == null, "Unexpected connection type: {}", resolvedType);
        }

        pendingRequest.setBondingMode(bondingMode);

        return resolvedType;
    }

    /*
     * Shows the bonding notification once cellular has been primary for a while,
     * and clears the notification times once it no longer is.
     */

    public void updateBondNotifications() {
        // While cellular has been primary, the bonding notification is shown once after 10 s, and
        // a stats report is scheduled with it. After bonding to cell ends, the clear happens 10 s
        // later. Example: primary since 1000, now 12000: 11 s elapsed, so notifyTimes becomes
        // {12000, 0} and the notification shows.
        if (featureFlags.getBoolean(PrefKey.SHOW_BOND_NOTIFICATIONS) && primaryCellularSince > 0) {
            // A non-zero primaryCellularSince requires cellular to be the primary network.
            Preconditions2.checkArgument(primaryConnectionType == ConnectionType.CELLULAR);
            synchronized (notifyTimes) {
                if (notifyTimes[0] == 0) {
                    long now = System.currentTimeMillis();
                    long start = primaryCellularSince;
                    boolean elapsed = (now - start) > 10L * 1000L;
                    if (elapsed) {
                        notifyTimes[0] = now;
                        notifyTimes[1] = 0;
                    }
                    LOGGER.info("Notify bonding: start={} notifyTimes={}", start, notifyTimes);
                    if (elapsed) {
                        notifier.notifyWithLink(UiHelper.NotificationType.BONDING_ACTIVE,
                                LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notifBondActiveTitle.name()),
                                LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notifBondActiveText.name()),
                                true, true, true, Constants.getFeatureScreenDeepLink(FeatureType.BOND));
                        TaskScheduler.INSTANCE.scheduleNow(this::reportStats);
                    }
                }

            }

        } else {
            // This branch also runs when SHOW_BOND_NOTIFICATIONS is off. Its first pass records
            // the end time, and a pass more than 10 s later calls resetBonding, which clears the
            // notifications.
            synchronized (notifyTimes) {
                if (notifyTimes[0] > 0) {
                    LOGGER.debug("No longer actively bonding to cell");
                    notifyTimes[0] = 0;
                    notifyTimes[1] = System.currentTimeMillis();
                } else if (notifyTimes[1] > 0 && System.currentTimeMillis() - notifyTimes[1] > 10 * 1000) {
                    resetBonding();
                }
            }
        }
    }


    /**
     * Clears the notification times; the notifications are cleared too when any time was set.
     */
    public void resetBonding() {
        clearNotifyTimes(false);
    }

    /**
     * Runs on the task scheduler from updateBondNotifications; a missing reporter is logged and
     * otherwise ignored.
     */
    public final void reportStats() {
        try {
            statsProvider.getReporter().report();
        } catch (NotFoundException ex) {
            LOGGER.error("No stats reporter, ignoring: " + ex.getMessage());
        }
    }

    /**
     * Also zeroes primaryCellularSince. Both bonding notifications are cleared when either time
     * was set or the caller reports a disconnect; the UI calls run outside the notifyTimes lock.
     */
    public void clearNotifyTimes(boolean disconnected) {
        boolean wasActive = false;
        synchronized (notifyTimes) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Notify bonding, clearing: times={}", Arrays.toString(notifyTimes));
            }
            primaryCellularSince = 0L;
            wasActive = (notifyTimes[0] > 0 || notifyTimes[1] > 0);
            notifyTimes[0] = 0;
            notifyTimes[1] = 0;
        }
        if (wasActive || disconnected) {
            notifier.clearNotification(UiHelper.NotificationType.BONDING_ACTIVE);
            notifier.clearNotification(UiHelper.NotificationType.BONDING_FOR_SSID);
        }
    }

    /**
     * Runs entirely under the waitingHandlers lock, binding included. If the parent is already
     * waiting, only a pipelined request is started on the other network, with pipeline index 0.
     * Otherwise, with double tapping on, the request binds to its default network and its parent
     * joins the waiting list. Returns null when nothing was bound.
     */
    public ConnectionType tryBindWaiting(PendingRequest pendingRequest, InetSocketAddress dest,
                                         AddressResolver resolver) {
        ConnectionType resolvedType = null;

        synchronized (waitingHandlers) {

            if(waitingHandlers.contains(pendingRequest.getParent())) {

                ParentRequest parent = pendingRequest.getParent();

                // A non-pipelined request whose parent is already waiting gets null, leaving
                // selectConnection to fall back.
                if(pendingRequest.isPipelined()) {
                    ConnectionType secondType = getOtherConnectionType(parent.getConnectionType());
                    if(secondType != null) {

                        if (bindSocket(pendingRequest.getSocketProvider(), secondType, dest,
                                pendingRequest.getId(), resolver, createBindCallback(pendingRequest, secondType))) {
                            LOGGER.debug("DT: id={} starting second connection on {}", pendingRequest.getId(), secondType);
                            pendingRequest.setPipelineIndex(0);
                            resolvedType = secondType;
                        }
                    }
                }
            } else if(doubleTapEnabled) {
                // A null default network skips binding and waiting entirely.
                resolvedType = pendingRequest.getDefaultConnectionType();

                if(resolvedType != null) {
                    if(pendingRequest.getParent() != null) {
                        if(bindSocket(pendingRequest.getSocketProvider(), resolvedType, dest,
                                pendingRequest.getId(), resolver, createBindCallback(pendingRequest, resolvedType))) {
                            LOGGER.debug("DT: id={} starting first connection on {}", pendingRequest.getId(), resolvedType);
                        } else {
                            resolvedType = null;
                        }
                        // The parent is queued and a task scheduled even when the first bind
                        // failed, so the double-tap task can still start the other network.
                        LOGGER.debug("DT: Adding id={} to list", pendingRequest.getId());
                        waitingHandlers.add(pendingRequest.getParent());
                        scheduleDoubleTap(pendingRequest.getParent());
                    } else {
                        LOGGER.warn("DT: PTH {} with no parent, not adding to wait list", pendingRequest);
                    }
                }
            }
        }

        return resolvedType;
    }



    /**
     * A null default network skips binding and returns null; otherwise the default network is
     * returned only if the bind succeeded.
     */
    public ConnectionType tryBindFirst(PendingRequest pendingRequest, InetSocketAddress dest,
                                        AddressResolver resolver) {
        ConnectionType resolvedType = pendingRequest.getDefaultConnectionType();
        boolean bound = resolvedType == null || bindSocket(pendingRequest.getSocketProvider(), resolvedType, dest,
                pendingRequest.getId() , resolver, createBindCallback(pendingRequest, resolvedType));
        return bound ? resolvedType : null;
    }

    /**
     * Fills isWifiOnly or isCellOnly when the request is pinned, which findConnectionType then
     * enforces. The paths are tried in order: forced Wi-Fi, allowed cellular, double tap, load
     * balancing. When none binds, the resolver's network decides, and an IOException is thrown
     * when it is neither cellular nor Wi-Fi.
     */
    public ConnectionType selectConnection(PendingRequest request, InetSocketAddress[] dest, AddressResolver resolver,
                                           boolean[] isWifiOnly, boolean[] isCellOnly) throws IOException {
        boolean bound = false;
        ConnectionType type;
        if (shouldBindWifi(request, dest[0])) {
            isWifiOnly[0] = true;
            type = ConnectionType.WIFI;
            bound = bindSocket(request.getSocketProvider(), type, dest[0], request.getId(), resolver, createBindCallback(request, type));
        } else if (isRequestAllowed(request)) {
            Preconditions2.checkArgument(!request.isPipelined());
            isCellOnly[0] = true;
            type = ConnectionType.CELLULAR;
            bound = bindSocket(request.getSocketProvider(), type, dest[0], request.getId(), resolver, createBindCallback(request, type));
        } else if (doubleTapEnabled) {
            type = tryBindWaiting(request, dest[0], resolver);
            boolean found = type != null;
            if (type != null) {
                if (request.isPipelined() ? type == getOtherConnectionType(request.getParent().getConnectionType())
                        : type == request.getDefaultConnectionType()) {
                    bound = true;
                }
                Preconditions2.checkArgument(bound);
            }
            bound = found;
        } else if (loadBalancer.isEnabled()) {
            Preconditions2.checkArgument(!request.isPipelined());
            type = tryBindFirst(request, dest[0], resolver);
            if (type != null) {
                bound = true;
            }
        } else {
            type = null;
        }
        // The active and primary types are stored on the request before any fallback; with no
        // primary, the tracker's network is stored as the primary.
        request.setActiveType(getActiveConnectionType());
        request.setPrimaryType(primaryConnectionType == null ? connDetailsManager.getConnectionType() : primaryConnectionType);
        if (bound && type != null) {
            return type;
        }
        LOGGER.debug("Bind failed: conn={}", type);
        // fall back to the resolver's network
        ConnectionType connectionType = resolver.getConnectionType();
        // Example: a failed Wi-Fi-only bind with a cellular resolver returns CELLULAR here, and
        // findConnectionType then rejects it because isWifiOnly is set.
        if (app.core.ConnectionInfo.isCellularType(connectionType)) {
            return ConnectionType.CELLULAR;
        }
        if (connectionType != ConnectionType.WIFI) {
            throw new IOException("No active network");
        }
        return ConnectionType.WIFI;
    }

    /**
     * Moves the primary away from the lost network, clears that network's DNS samples, and for
     * Wi-Fi forgets the SSID decision and clears the bonding notifications. Session state is
     * cleared and listeners are told in every case.
     */
    public void onNetworkLost(ConnectionType type) {
        LOGGER.warn("Lost {} network", type);

        synchronized (primaryLock) {
            if (type == ConnectionType.WIFI) {
                if (isCellularConnected()) {
                    setPrimaryConnectionType(ConnectionType.CELLULAR, "Network lost");
                } else {
                    setPrimaryConnectionType(null, "Network lost");
                }
                // The SSID cache is refreshed only when a decision had been made, and the decision
                // goes back to null for the next Wi-Fi connection.
                wifiDnsTimes.clearSamples();
                if (wifiBondingEnabledForSsid != null) {
                    ssidStateCache.refresh();
                    wifiBondingEnabledForSsid = null;
                }
            } else {
                Preconditions2.checkArgument(type == ConnectionType.CELLULAR);

                if (primaryConnectionType == ConnectionType.CELLULAR) {
                    setPrimaryConnectionType(null, "Network lost");
                }
                cellDnsTimes.clearSamples();
            }
        }

        // Passing true clears both bonding notifications even when no notification time was set.
        if (type == ConnectionType.WIFI) {
            clearNotifyTimes(true);
        }

        clearSession();
        notifyDisconnected(type);
    }

    /**
     * Cellular becomes primary when it connects while forwarding or with no Wi-Fi. Wi-Fi must
     * arrive with connected true. Its SSID decision becomes TRUE when the SSID has no entry in the
     * enabled-SSID map, and then Wi-Fi is requested as primary. A missing SSID or a failed lookup
     * sets FALSE.
     */
    public void onNetworkConnected(ConnectionType type, boolean connected) {
        Boolean previous = this.wifiBondingEnabledForSsid;
        boolean ssidChecked = true;
        switch (type) {
            case CELLULAR:
                if (connected && (isForwarding() || !isWifiConnected())) {
                    setPrimaryConnectionType(ConnectionType.CELLULAR, "Primary connected");
                }
                break;
            case WIFI: {
                Preconditions2.checkArgument(connected);
                String ssid = ssidPrefs.getValue();
                if (ssid != null) {
                    try {
                        // The break after this block skips the FALSE assignment below, so FALSE
                        // applies only when there is no SSID or the lookup threw
                        // NotFoundException.
                        this.wifiBondingEnabledForSsid = MoboConfigInstance.get().getGlobal().getWifiBonding().getEnabledSsids().get(ssid)
                                == null;
                        Preconditions2.checkState(!ssidPrefs.isMissingPermission(ssid), "SSID inclusion mode requires permission to get SSID");
                        LOGGER.debug("Bonding for ssid: {} ssid={}", this.wifiBondingEnabledForSsid.booleanValue() ? "disabled" : "enabled",
                                ssid);
                        if (this.wifiBondingEnabledForSsid) {
                            setPrimaryConnectionType(ConnectionType.WIFI, "Primary connected");
                        }
                        break;
                    } catch (NotFoundException ex) {
                        ssidChecked = false;
                    }
                }
                this.wifiBondingEnabledForSsid = Boolean.FALSE;
                break;
            }
            default:
                Preconditions2.checkStateFormat(false, "Unsupported connected network: {}", type);
                break;
        }
        // The SSID notification needs a changed decision or no redirectingState, a Wi-Fi event,
        // and an SSID check that did not fail.
        if (!Objects.equals(previous, this.wifiBondingEnabledForSsid) || redirectingState == null) {
            LOGGER.warn("Bonding for ssid: {} type={} ssid={} primary={} active={}",
                    Boolean.TRUE.equals(this.wifiBondingEnabledForSsid) ? "disabled" : "enabled", type, ssidPrefs.getValue(),
                    primaryConnectionType, connDetailsManager.getConnectionType());
            if (ssidChecked && type == ConnectionType.WIFI) {
                notifier.notifyUser(UiHelper.NotificationType.BONDING_FOR_SSID,
                        "Bonding " + (Boolean.TRUE.equals(this.wifiBondingEnabledForSsid) ? "disabled" : "enabled"),
                        ssidPrefs.getValue());
            }
        }
    }

    /**
     * @return true if there is no primary connection type or it equals the tested one
     */

    @Override
    public boolean isSameType(ConnectionType type, ConnectionType test) {
        return type == null || type == test;
    }

    /**
     * A non-null type that isUsablePrimary rejects is dropped without any change; null skips that
     * test. ROAMING fails the first check, and setting the current primary again does nothing.
     * Listeners are notified inside primaryLock, and the follow-up work runs after the lock is
     * released.
     */
    public void setPrimaryConnectionType(ConnectionType type, String reason) {
        Preconditions2.checkState(type != ConnectionType.ROAMING, "ROAMING replaced by isRoaming in ConnectionTypeInfo");
        if (type != null) {
            boolean usable = isUsablePrimary(type);
            if (!usable) {
                return;
            }
        }
        synchronized (primaryLock) {
            Preconditions2.checkArgument(type == ConnectionType.WIFI || type == ConnectionType.CELLULAR || type == null);
            if (type == primaryConnectionType) {
                return;
            }

            // Any real change restarts the cellular double-tap streak.
            cellDtStreak.set(0);

            if (type == ConnectionType.CELLULAR) {
                goodWifiDnsCount = 0;
                goodWifiRequestCount = 0;
                // The 10 s bonding-notification timer starts only when cellular takes over from a
                // connected Wi-Fi primary; a switch away from cellular stops it.
                if (primaryConnectionType == ConnectionType.WIFI && isWifiConnected()) {
                    LOGGER.info("Notify bonding: primary cellular");
                    primaryCellularSince = System.currentTimeMillis();
                    notifyBondingPrimary(true);
                }
            } else if (primaryCellularSince > 0) {
                LOGGER.info("Notify bonding: primary {}", primaryConnectionType);
                primaryCellularSince = 0L;
            }
            if (!Platform.isGoogle()) {
                notifier.notifyUser(UiHelper.NotificationType.PRIMARY_CHANGED, "Primary now " + type, reason + " - Was: " + primaryConnectionType);
            }

            primaryConnectionType = type;

            LOGGER.warn("Set primaryConnectionType to {}, {}: active={} activity={}", type, reason, connDetailsManager.getCurrentConnection().getType(), activityTracker.getActivity().getActivity());

            notifyPrimaryChanged(primaryConnectionType);
        }
        // Wi-Fi as primary clears the bonding notification times. Cellular as primary force-taps
        // every waiting request onto the other network.
        if (type == ConnectionType.WIFI) {
            resetBonding();
        } else if (type == ConnectionType.CELLULAR) {
            checkWaitingHandlers( true);
        }
        // Clearing lastWarnTime makes the next isUsablePrimary success log at fine level and skip
        // clearing the PRIMARY_CHANGED notification.
        if (featureFlags.isReady() && !Platform.isGoogle()) {
            lastWarnTime = 0;
            notifier.notifyWithLink(UiHelper.NotificationType.PRIMARY_CHANGED,
                    "DEV: Primary now " + (primaryConnectionType != null ? primaryConnectionType.name() : "null"), null, true, true, true, Constants.getFeatureScreenDeepLink(FeatureType.BOND));
        }
    }


    /**
     * Wi-Fi must pass isWifiUsable and have an RSSI of -78 or better, or the unknown value -127.
     * Example: RSSI -80 is refused even when Wi-Fi performs well. Cellular is refused only while
     * its DNS tracker is failing, and any other type fails the argument check.
     */
    public boolean isUsablePrimary(ConnectionType type) {
        String reason = null;
        boolean usable = true;
        try {
            if (type == ConnectionType.WIFI) {
                if (!(isWifiUsable() && (wifiRssi == -127 || wifiRssi >= -78))) {
                    if (Preconditions2.isDebug()) {
                        reason = "RSSI=" + wifiRssi +
                                " Activity=" + activityTracker.getActivity().getActivity() + "/" + activityTracker.getPreviousActivity().getActivity() +
                                " times=" + wifiDnsTimes;
                    }
                    usable = false;
                }
            } else {
                Preconditions2.checkArgument(type == ConnectionType.CELLULAR);
                if (cellDnsTimes.isFailing()) {
                    LOGGER.warn("Not setting CELL primary: cellDnsTimes={}", cellDnsTimes);
                    if (Preconditions2.isDebug()) {
                        reason = "Times=" + cellDnsTimes;
                    }
                    usable = false;
                }
            }
        } finally {
            // The finally block handles warnings even when a check throws. Refusals warn at most
            // once per WARN_INTERVAL_MS, and only debug builds notify the user with a reason. A
            // success after a warning clears the notification and resets lastWarnTime.
            if (!usable) {
                long now = System.currentTimeMillis();
                if (now - lastWarnTime > WARN_INTERVAL_MS) {
                    lastWarnTime = now;
                    LOGGER.warn("Not setting WIFI primary: rssi={} activity={}/{} currentConn={} connChangeTime={}",
                            wifiRssi, activityTracker.getActivity(), activityTracker.getPreviousActivity(), currentConnectionType,
                            connectionChangeTime);
                    if (reason != null) {
                        notifier.notifyUser(UiHelper.NotificationType.PRIMARY_CHANGED, type + " not usable as primary", reason);
                    }
                }
            } else {
                boolean wasUnusable = lastWarnTime > 0L;
                LOGGER.log(wasUnusable ? Level.WARNING : Level.FINE, "{} now usable: activity={}", type, activityTracker.getActivity());
                if (wasUnusable) {
                    lastWarnTime = 0;
                    notifier.clearNotification(UiHelper.NotificationType.PRIMARY_CHANGED);
                }
            }
        }

        return usable;
    }


    /**
     * The double-tap task. Each pass checks waiting requests unforced. While requests remain, it
     * schedules itself again with 1000 ms, matching the timeout in isDoubleTapTimedOut. Otherwise
     * it clears doubleTapTask so that scheduleDoubleTap submits a new task. With double tapping
     * off, nothing is rescheduled.
     */
    @Override
    public void run() {
        LOGGER.debug("DT: Running DT task");

        // check timed out handlers
        if (doubleTapEnabled) {
            checkWaitingHandlers(false);

            // waitingHandlers is taken before doubleTapLock here, the same order as in
            // tryBindWaiting.
            synchronized (waitingHandlers) {
                if (waitingHandlers.size() > 0) {
                    synchronized (doubleTapLock) {
                        LOGGER.debug("DT: Submitted next DT task");
                        doubleTapTask = TaskScheduler.INSTANCE.scheduleRepeating(this, 1000L, 0L);
                    }
                } else {
                    synchronized (doubleTapLock) {
                        doubleTapTask = null;
                    }
                    LOGGER.debug("DT: No more waiting handlers");
                }
            }
        }
        LOGGER.debug("DT: Ending DT task");
    }

    /**
     * Replaces the whole list; an empty array leaves it empty, which makes isRequestAllowed refuse
     * everything except non-upgraded cellular requests.
     */
    @Override
    public void setSsidList(String[] ssids) {
        ssidAllowList.clear();
        ssidAllowList.addAll(Arrays.asList(ssids));
    }

    public boolean isRequestAllowed(PendingRequest connection) {
        /*
        allow requests that are on cellular and not upgraded, otherwise if there's a
        list, check for the host name in it
         */
        boolean allow = false;
        if (connection.getConnectionType() == ConnectionType.CELLULAR && !connection.isUpgraded()) {
            return true;
        }
        // An empty list refuses at once; a request with a null host name never matches.
        if (ssidAllowList.isEmpty()) {
            return false;
        }
        String hostName = connection.getHostName();
        if ((hostName != null) && (ssidAllowList.contains(hostName))) {
            allow = true;
        }
        return (allow);
    }


    /**
     * @return true if a failed write may be retried
     */

    @Override
    public boolean connect(PendingRequest connection, boolean firstReadOccurred, ConnectionCallback httpRequest, Boolean isPostRequest) {
        // A write may be retried only with double tapping on, before the first read, and for
        // requests that are not POST. Example: a GET that has not read anything yet returns true,
        // and the same GET after its first read returns false.
        boolean canRetryWrite = true;

        if (firstReadOccurred || !doubleTapEnabled || (isPostRequest != null && isPostRequest) || HttpUtil.isPostRequest(httpRequest)) {
            canRetryWrite = false;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("canRetryWrite: {} id={}, firstReadOccurred={}, httpRequest={}, isPostRequest={}", canRetryWrite, connection, firstReadOccurred, (httpRequest == null ? "<NULL>" : httpRequest), isPostRequest);
        }
        return (canRetryWrite);
    }


    /**
     * Called by findConnectionType with the final network, so the load balancer counts the request
     * on the network it actually uses.
     */
    public void onRequestStarted(int id, ConnectionType connectionUsed, String apiName, InetSocketAddress dest) {
        LOGGER.debug("onRequestStarted: id={} connectionTypeUsed={}", id, connectionUsed);
        loadBalancer.trackRequest(id, connectionUsed, apiName, dest);
    }

    /**
     * Marks the request complete in the load balancer's tracking.
     */
    @Override
    public void onResponseComplete(int id) {
        LOGGER.debug("onResponseComplete: id={} complete", id);
        loadBalancer.completeRequest(id);
    }

    /**
     * Drops the request from the load balancer's tracking.
     */
    @Override
    public void onRequestRemoved(int id) {
        loadBalancer.removeRequest(id);
    }

    /**
     * Each listener gets the new primary; an exception from one is logged and does not stop the
     * others.
     */
    public void notifyPrimaryChanged(ConnectionType newState) {
        for (final ProxyTracker.ConnectionListener listener : (List<ProxyTracker.ConnectionListener>) getListenersCopy()) {
            try {
                listener.onConnected(newState);
            } catch (Exception ex) {
                LOGGER.warn("onPrimaryConnectionChanged error", ex);
            }
        }
    }

    /**
     * Keeps a copy of the addresses for isAllowed before updateBondingAllowed runs, because that
     * check reads them. A null type or address list leaves the stored addresses unchanged.
     */
    public void notifyConnected(final ConnectionType connectionUsed, final List addresses) {
        if (connectionUsed != null && addresses != null) {
            networkAddresses.put(connectionUsed, new ArrayList(addresses));
        }
        updateBondingAllowed(connectionUsed);
        for (final ProxyTracker.ConnectionListener listener : (List<ProxyTracker.ConnectionListener>) getListenersCopy()) {
            try {
                listener.onChanged(connectionUsed, addresses);
            } catch (Exception ex) {
                LOGGER.warn("onConnected error", ex);
            }
        }

    }

    /**
     * Does nothing unless CHECK_BONDING_ALLOWED is on. When Wi-Fi is involved, bonding needs an
     * IPv4 address on cellular; unknown cellular addresses count as allowed. Example: a cellular
     * network with only IPv6 addresses disables both double tapping and load balancing.
     */
    public final void updateBondingAllowed(ConnectionType connectedOnType) {
        if (!featureFlags.getBoolean(PrefKey.CHECK_BONDING_ALLOWED)) {
            return;
        }
        boolean allowed;
        try {
            if (connectedOnType == ConnectionType.WIFI || isWifiConnected()) {
                allowed = isAllowed(ConnectionType.CELLULAR);
            } else {
                allowed = true;
            }
        } catch (NotFoundException ex) {
            // couldn't check; just allow it
            allowed = true;
        }

        if (!allowed) {
            LOGGER.warn("Disabling bonding for IPv6-only cellular");
        } else {
            LOGGER.debug("Bonding allowed for {}", connectedOnType);
        }
        // Both features follow the same value, bond feature on and allowed; the ternary on the
        // next line reduces to that too. Each setter acts only when running and the value changes.
        setActive(FeatureManager.isBondFeatureOn(featureFlags) && allowed);
        setProtectionEnabled(!FeatureManager.isBondFeatureOn(featureFlags) || !allowed ? false : true);
    }

    /**
     * Same per-listener isolation as notifyPrimaryChanged.
     */
    public void notifyDisconnected(final ConnectionType currentActiveNetwork) {
        for (final ProxyTracker.ConnectionListener listener : (List<ProxyTracker.ConnectionListener>) getListenersCopy()) {
            try {
                listener.onDisconnected(currentActiveNetwork);
            } catch (Exception ex) {
                LOGGER.warn("onDisconnected error", ex);
            }
        }
    }

    /**
     * A network counts as supported when it is valid or the tracker reports that type as
     * connected.
     */
    @Override
    public boolean isSupported(final ConnectionType type) {
        return (isConnectionValid(type) ||
                (connDetailsManager.getConnectionType() == type && connDetailsManager.isConnected()));
    }

    /**
     * Draws r from 0 to totalWeight - 1 and picks index 0 when r is below its weight and balancing
     * is not paused. Example: with weights 45 and 10, r = 44 picks WIFI and r = 45 picks CELLULAR.
     * desiredType does not affect the draw.
     */
    public void chooseNextConnectionType(ConnectionType desiredType) {
        synchronized (nextConnectionLock) {
            int r = random.nextInt(this.totalWeight);

            if (r < this.connectionTypeWeights[0] && !this.balancingPaused) {
                this.nextConnectionType = this.connectionTypes[0];
                ++connectionTypeCounts[0];
            } else {
                this.nextConnectionType = this.connectionTypes[1];
                ++connectionTypeCounts[1];
            }
            LOGGER.trace("nextConnectionType: " + this.nextConnectionType + " r " + r);

            // The counts only grow, so the summary appears at every 100th pick.
            int tot = connectionTypeCounts[0] + connectionTypeCounts[1];
            if (tot % 100 == 0) {
                LOGGER.warn("LB: " + "updateNextConnectionType: tot " + tot + " " + this.connectionTypes[0] + "=" + connectionTypeCounts[0] + " " + this.connectionTypes[1] + "=" + connectionTypeCounts[1]);
            }
        }

    }

    /**
     * Returns the captive-portal flag.
     */
    @Override
    public boolean isInitialized() {
        return captivePortal;
    }

    @Override
    @SneakyThrows
    public ConnectionType findConnectionType(PendingRequest request, InetSocketAddress[] dest, AddressResolver resolver) {
        boolean[] isWifiOnly = {false};
        boolean[] isCellOnly = {false};

        ConnectionType result = selectConnection(request, dest, resolver, isWifiOnly, isCellOnly);
        if ((isWifiOnly[0] && result != ConnectionType.WIFI) ||
                (isCellOnly[0] && result != ConnectionType.CELLULAR)) {
            throw new IOException("isWifiOnly=" + isWifiOnly[0] +
                    " isCellOnly=" + isCellOnly[0] +
                    " connectionTypeUsed=" + result + " for " + dest[0]);
        }

        onRequestStarted(request.getId(), result, request.getStatSource(), dest[0]);
        return result;
    }

    /**
     * Tracking starts again after every add, outside the listeners lock.
     */
    @Override
    public void addListener(ConnectionListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
            LOGGER.debug("Added listener {}", listener);
        }
        startTracking();
    }

    /**
     * A listener that is not present is only logged.
     */
    @Override
    public void removeListener(ConnectionListener listener) {
        synchronized (listeners) {
            if (listeners.remove(listener)) {
                LOGGER.debug("Removed listener {}", listener);
            } else {
                LOGGER.warn("Couldn't remove listener {}", listener);
            }
        }
    }

    /**
     * Copy under the lock, so callers iterate without holding it.
     */
    public List getListenersCopy() {
        synchronized (listeners) {
            return new ArrayList(listeners);
        }
    }

    /**
     * Stores the override that shouldBindWifi and isConnectionValid use while a captive portal is
     * detected; setRedirecting discards it on a state change.
     */
    @Override
    public void setSecured(boolean secured) {
        LOGGER.warn("CP: use wifi while captive: {}", secured);
        wifiCaptiveOverride = secured;
    }

    /**
     * Logged as a double-tap win, with ROAMING counted as cellular. A cellular win resets the
     * Wi-Fi win count, and two consecutive cellular wins, while cellular is not primary, request
     * cellular. A Wi-Fi win counts toward switching back. Any other type fails the state check.
     */
    @Override
    public void removeConnection(PendingRequest pendingRequest) {
        ConnectionType connectionTypeUsed = pendingRequest.getConnectionType();

        if (connectionTypeUsed == ConnectionType.ROAMING) {
            connectionTypeUsed = ConnectionType.CELLULAR;
        }
        LOGGER.warn("onDoubleTapWin: id={}, connectionType={} statSource={}", pendingRequest.getId(), connectionTypeUsed, pendingRequest.getStatSource());

        if (doubleTapEnabled) {
            if (connectionTypeUsed == ConnectionType.CELLULAR) {

                pendingRequest.setBondingMode(DomainStatisticTable.BondingMode.DOUBLETAPPED_CELLULAR);

                goodWifiRequestCount = 0;

                // Example: a second cellular win after one earlier win, with no Wi-Fi response in
                // between, takes the streak to 2 and requests cellular primary.
                if (primaryConnectionType != ConnectionType.CELLULAR && cellDtStreak.incrementAndGet() >= 2) {
                    LOGGER.warn("DT: {} consecutive cellular DTs, requesting primary to cellular: signal={}/{}",
                            cellDtStreak.get(), wifiRssi, cellSignal);

                    switchPrimary(ConnectionType.CELLULAR, "DT wins=" + cellDtStreak.get());
                    pendingRequest.setDoubleTapped(true);
                }

            } else if (connectionTypeUsed == ConnectionType.WIFI) {

                pendingRequest.setBondingMode(DomainStatisticTable.BondingMode.WIFI_BONDING_ENABLED);

                onWifiGood();
                if (primaryConnectionType == ConnectionType.CELLULAR) {
                    ++goodWifiRequestCount;
                    // While cellular is primary, more than 5 wifi wins (at least 6) with good RSSI
                    // request wifi as primary. A good RSSI also resets the wifi stats.
                    if (goodWifiRequestCount > 5L) {
                        // The RSSI test also resets the subclass Wi-Fi stats when it passes.
                        if (isRssiGood(true)) {
                            LOGGER.debug("Wifi good: goodWifiRequestCount={}, rssi={}", goodWifiRequestCount, wifiRssi);
                            switchPrimary(ConnectionType.WIFI, "DT wins");
                        } else {
                            LOGGER.debug("Wifi good: goodWifiRequestCount={}, rssi={} too low ", goodWifiRequestCount, wifiRssi);
                        }
                    } else {
                        LOGGER.debug("Good wifi: goodWifiRequestCount={}", goodWifiRequestCount);
                    }
                }
            } else {
                Preconditions2.checkState(false, "Unexpected connection type: " + connectionTypeUsed);
            }


        }
    }

    /**
     * Like bindSocket but without the address check or a result callback; a null or invalid type
     * returns false before any hook is called.
     */
    public boolean matchSocket(SocketProvider provider, ConnectionType type, int id) {
        boolean bound = false;

        if (type == null || !isConnectionValid(type)) {
            LOGGER.debug("bindSocketToNetwork: nextConnectionType={} no update possible.",
                    type);
            bound = false;
        } else {

            if (type == ConnectionType.WIFI) {
                bound = bindWifi(provider, id);
                LOGGER.debug("Bound id={} to wi-fi: {}", id, bound);
            } else if (type == ConnectionType.CELLULAR) {
                bound = bindCellular(provider);
                LOGGER.debug("Bound id={} to cellular: {}", id, bound);
            } else {
                Preconditions2.checkState(false, "Unexpected connection type: {}" + type);
            }
            chooseNextConnectionType(type);

        }
        return bound;
    }

    /**
     * Logged as the first response. With double tapping on, the parent stops waiting, a Wi-Fi
     * response clears the cellular streak, and the network is recorded in the recent ring and the
     * connect history. The response time is stored in every case.
     */
    @Override
    public void disconnect(PendingRequest pendingRequest) {
        LOGGER.debug("onFirstResponse {}", pendingRequest);
        if (doubleTapEnabled) {
            LOGGER.debug("Connected id={} on {}, statSource={}", pendingRequest.getId(), pendingRequest.getConnectionType(), pendingRequest.getStatSource());
            // first response received, no longer waiting for a double tap
            removeWaitingHandlerFor(pendingRequest);
            ConnectionType connectionType = pendingRequest.getConnectionType();
            if (connectionType == ConnectionType.WIFI) {
                // once we have success on wifi, clear its streak.
                LOGGER.debug("DT: connected on wifi, cleared cellular DT streak");
                cellDtStreak.set(0);
            }
            recordRecentType(connectionType);
            clearSession();
            if (LOGGER.isDebugEnabled()) {
                if (connectionType == ConnectionType.WIFI) {
                    // The counter resets at 10, so the summary appears every tenth Wi-Fi connect
                    // while debug logging is on.
                    if (++connectCount % 10 == 0) {
                        // summarize connect activity w/ RSSI every ten connects
                        connectCount = 0;
                        LOGGER.debug("DT first: conn={} rssi={} connectTimes={}/{}", connectionType, wifiRssi, countRecent(wifiConnectTimes, 2000L), wifiConnectTimes);
                    }
                }
            }
        }
        lastResponseTime.set(System.currentTimeMillis());
    }

    /**
     * The read time is recorded whether or not double tapping is on, so isWifiGood has history as
     * soon as it is enabled.
     */
    @Override
    public void onDataRead(ConnectionType type, long time) {
        recordRecentDataRead(type);
        if (LOGGER.isDebugEnabled() && type == ConnectionType.WIFI && ++wifiReadCount % 30 == 0) {
            // summarize read activity w/ RSSI every thirty reads
            wifiReadCount = 0;
            LOGGER.debug("onDataRead: conn={} rssi={} readTimes={}/{}", type, wifiRssi, countRecent(wifiReadTimes, 2000L), wifiReadTimes);
        }
    }

    /**
     * Returns true only for a non-null request with a retryable exception.
     */
    @Override
    public boolean onConnectException(PendingRequest pendingRequest, Exception exception) {
        LOGGER.warn("onConnectException: id={}, exception={}", pendingRequest, exception);
        return pendingRequest != null && isRetryable(exception);
    }

    /**
     * A request that has read nothing, can be rewound, has a parent and failed with a retryable
     * exception puts its parent on the waiting list once; a parent already there is not added
     * twice. No task is scheduled here; the list is read by the next run of the double-tap task.
     */
    @Override
    public boolean onProcessException(PendingRequest pendingRequest, Exception exception, boolean firstReadOccurred,
                                      boolean canRewindRequest) {
        boolean added;
        if (!firstReadOccurred && canRewindRequest && pendingRequest != null && pendingRequest.getParent() != null
                && isRetryable(exception)) {
            synchronized (waitingHandlers) {
                if (!waitingHandlers.contains(pendingRequest.getParent())) {
                    LOGGER.debug("Adding id={} to list", pendingRequest.getId());
                    waitingHandlers.add(pendingRequest.getParent());
                }
                added = true;
            }
        } else {
            added = false;
        }
        if (added) {
            LOGGER.warn("onProcessException: id={}, exception={}, firstReadOccurred={}, canRewindRequest={}", pendingRequest,
                    exception, firstReadOccurred, canRewindRequest);
        } else {
            LOGGER.info("onProcessException: id={}, exception={}, firstReadOccurred={}, canRewindRequest={}", pendingRequest,
                    exception, firstReadOccurred, canRewindRequest);
        }
        return added;
    }

    /**
     * @return true if the request may be retried on the other network after this exception
     */
    public final boolean isRetryable(Exception exception) {
        // Example: with double tapping on, a ConnectException, which is an IOException, is
        // retryable, while an IllegalStateException is not.
        return doubleTapEnabled && (exception instanceof IOException || exception instanceof UnresolvedAddressException);
    }

    /**
     * A heartbeat is sent only while forwarding, with the path manager allowed, tracking on, both
     * networks supported, and DNS idle longer than the configured threshold. Example: a threshold
     * of 5000 and a last DNS 7000 ms ago count as idle.
     */
    public boolean shouldSendDnsHeartbeat(TimestampPair lastDns) {
        long dnsIdleThresholdMS = MoboConfigInstance.get().getGlobal().getWifiBonding().getDnsHeartbeatConfig()
                .getDnsIdleThresholdMS();
        long idleTime = System.currentTimeMillis() - lastDns.startTime;
        boolean idle = idleTime > dnsIdleThresholdMS;
        boolean tracking = isTracking();
        boolean send = isForwarding() && isPathManagerAllowed() && tracking && isSupported(ConnectionType.WIFI)
                && isSupported(ConnectionType.CELLULAR) && idle;
        LOGGER.debug("DNS heartbeat {}: PMallow={} screenOn={} idle={}", send, isPathManagerAllowed(), tracking, idle);
        return send;
    }

    /**
     * @param heartBeat is for heart beat connections
     */

    @Override
    public void setSuspended(boolean heartBeat) {
        // Counts every DNS event and the heartbeat ones separately.
        ++totalDnsCount;
        if (heartBeat) {
            ++heartbeatDnsCount;
        }
        if (totalDnsCount % 100 == 0) {
            LOGGER.warn("Total DNS: " + totalDnsCount + " heartbeat: " + heartbeatDnsCount);
        }
    }

    /**
     * Reports whether forwarding is active.
     */
    @Override
    public boolean isStarted() {
        return isForwarding();
    }

    /**
     * Stores the flag without affecting double tapping.
     */
    @Override
    public void setDebug(boolean debug) {
        this.dtEnabled = debug;
    }

    /**
     * Falls back to the tracker's network when there is no primary.
     */
    @Override
    public ConnectionType getLastConnectionType() {
        ConnectionType connectionType;
        if (primaryConnectionType != null) {
            connectionType = primaryConnectionType;
        } else {
            connectionType = connDetailsManager.getConnectionType();
        }
        return connectionType;
    }

    /**
     * Returns the stored Wi-Fi RSSI.
     */
    @Override
    public int getUid() {
        return wifiRssi;
    }

    /**
     * Stores the value as the cellular signal shown in logs.
     */
    @Override
    public void setUid(int uid) {
        cellSignal = uid;
    }

    /**
     * Parses a percentage for cellular, clamps it to 0..100 and rewrites the weights so they sum
     * to 100. Example: "30" gives Wi-Fi 70 and cellular 30; "150" becomes 100, so every pick is
     * cellular. Unparsable text keeps the previous percentage, which is still applied.
     */
    @Override
    public void setSsid(String activeed) {
        try {
            loadBalancePercent = Integer.parseInt(activeed);
        } catch (NumberFormatException ex) {
            LOGGER.error("providePathManager: '" + activeed + "' bad format");
        }
        LOGGER.warn("Wi-fi bonding percent: " + loadBalancePercent);
        if (loadBalancePercent > 100) {
            loadBalancePercent = 100;
        }
        if (loadBalancePercent < 0) {
            loadBalancePercent = 0;
        }
        connectionTypeWeights[1] = loadBalancePercent;
        connectionTypeWeights[0] = 100 - loadBalancePercent;
        totalWeight = connectionTypeWeights[0] + connectionTypeWeights[1];
        LOGGER.debug("Load balancing pct: {}", activeed);

    }

    /**
     * @return true if cellular is primary, the connection is on cellular and wifi is usable again
     */
    public final boolean shouldSubmitDoubleTap(final ProxyRequestInfo connection) {
        // Used by scheduleDoubleTap to decide on an immediate forced tap.
        return primaryConnectionType == ConnectionType.CELLULAR && connection.getConnectionType() == ConnectionType.CELLULAR
                && isWifiConnected() && isUsablePrimary(ConnectionType.WIFI);
    }

    /**
     * Reports the current activity type.
     */
    @Override
    public ActivityMonitor.ActivityType getState() {
        return activityTracker.getActivity().getActivity();
    }

    /**
     * Stores the value as the bonding percent and re-evaluates bonding.
     */
    @Override
    public void setPort(int port) {
        applyBondingPercent(port, true);

    }

    /**
     * Subclass hook reporting whether Wi-Fi is connected; many decisions here depend on it.
     */
    public abstract boolean isWifiConnected();

    /** Starts following the device's networks (AndroidConnectionManager registers its callbacks). */
    public abstract void startTracking();

    /** The addresses each network had when it last connected (notifyConnected). */
    public final java.util.Map<ConnectionType, List> networkAddresses = new ConcurrentHashMap<>();

    /**
     * Whether bonding may use the network: it has an IPv4 address (an IPv6-only network cannot reach
     * the servers bonding uses).
     *
     * @throws NotFoundException when the network's addresses are not known (it did not connect)
     */
    public boolean isAllowed(ConnectionType type) throws NotFoundException {
        // Unknown or empty address lists throw instead of returning false. The first IPv4 address
        // found returns true, and a list of only IPv6 addresses returns false.
        List addresses = type == null ? null : networkAddresses.get(type);
        if (addresses == null || addresses.isEmpty()) {
            throw new NotFoundException("No addresses for " + type);
        }
        for (Object address : addresses) {
            if (address instanceof java.net.Inet4Address) {
                return true;
            }
        }
        return false;
    }

    /** Whether a request may be sent over the network: it is up and bonding may use it. */
    public boolean isConnectionAllowed(ConnectionType type) throws NotFoundException {
        // When CHECK_BONDING_ALLOWED is off, being valid is enough; otherwise isAllowed can throw
        // NotFoundException to the caller.
        if (type == null || !isConnectionValid(type)) {
            return false;
        }
        return !featureFlags.getBoolean(PrefKey.CHECK_BONDING_ALLOWED) || isAllowed(type);
    }

    /** Whether the path manager (bonding over both networks) may run: the bond feature is on and the Wi-Fi's SSID allows it. */
    public boolean isPathManagerAllowed() {
        // Only an explicit FALSE SSID decision blocks the path manager; null and TRUE allow it.
        return FeatureManager.isBondFeatureOn(featureFlags) && !Boolean.FALSE.equals(wifiBondingEnabledForSsid);
    }

    /**
     * Subclass hook called after each good Wi-Fi DNS sample and each Wi-Fi double-tap win.
     */
    public abstract void onWifiGood();

    @Override
    public abstract boolean isRunning();

    /**
     * Subclass hook run after load balancing, double tapping or the bonding percent changes with
     * update true.
     */
    public abstract void reevaluateBonding();

    public abstract void logNetworkEvent(ConnectionType type, String msg);

    /**
     * Subclass hook called with true when cellular takes over from a connected Wi-Fi primary.
     */
    public abstract void notifyBondingPrimary(boolean usesPrimary);

    /**
     * Subclass hook run when isRssiGood(true) finds a good signal.
     */
    public abstract void resetWifiStats();

    /**
     * Subclass hook that receives primary-change requests from bad DNS, double-tap streaks and
     * good Wi-Fi counts.
     */
    public abstract void switchPrimary(ConnectionType type, String reason);

    /**
     * Subclass hook run after a network is lost and after each first response with double tapping
     * on.
     */
    @Override
    public abstract void clearSession();

    public abstract boolean isCellularConnected();

    @Override
    public abstract ConnectionType getActiveConnectionType();

    /**
     * Subclass hook run when double tapping is toggled while not running.
     */
    public abstract void onBondingDisabled();

    public abstract boolean isLoadBalanced();

    /**
     * Pair of millisecond times; shouldSendDnsHeartbeat reads only startTime.
     */
    public static class TimestampPair {
        public long startTime;
        public long endTime;

        public TimestampPair(long st, long et) {
            startTime = st;
            endTime = et;
        }
    }

    public enum ActivationState {
        INACTIVE,
        REQUESTING,
        RELEASING,
        AVAILABLE;

        /**
         * Returns a new array in declaration order on each call, so callers may change it freely.
         */
        public static ActivationState[] getAll() {
            return (new ActivationState[]{INACTIVE, REQUESTING, RELEASING, AVAILABLE});
        }
    }

}
