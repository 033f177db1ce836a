/*
 * Decides whether the device is on a protected network by querying local-network services for a
 * TXT record and comparing its value with the stored protected network ID. A check starts in
 * runTest, which runs a ServiceCheckTask. The task queries every auth provider that lists on-net
 * blocking services, and each TXT result comes back through TxtCallback. TxtCallback drops results
 * from an older connection, retries empty ones up to a limit, and passes the rest to
 * handleTxtRecord. handleTxtRecord records the match time, updates the on-net status and notifies
 * the callback with ONNET_CHANGE. The match timestamp is shared state guarded by lock and compared
 * with the connection change time.
 */
package app.onnet;

import static com.velledex.agent.messaging.model.ConnectionType.WIFI;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.apache.commons.StringUtils;
import com.velledex.cacheengine.manager.BaseVpnPauseManager;
import com.velledex.common.config.AuthProviderConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.Constants;
import com.velledex.utilities.Platform;
import com.velledex.utilities.SimpleCallbackAPI;

import app.accounts.VpnManager;
import app.cache2.ConnectionMonitor;
import app.cache3.ReportStateListener;
import app.core.Flag;
import app.core.PrefChangedEvent;
import app.core.PrefKey;
import app.core.Preconditions2;
import app.core.PreferenceApi;
import app.core.TaskScheduler;
import app.core.TextUtils2;
import app.problemreport.ServiceQuery;

import java.util.concurrent.TimeUnit;

/**
 * On-Net tester based on local service (TXT record) queries.
 * <p>
 * Handles the query requests, including retries and timing.
 * <p>
 * The check only runs on Wi-Fi.
 */
public class LocalServicesCheck extends AbstractOnNetTester {
    /**
     * Wall-clock time of the last TXT match, or 0 when none is known. A value later than the
     * connection change time means the current connection was found protected. It is written only
     * while holding lock.
     */
    public volatile long protectedNetworkFoundTimestamp;
    /**
     * Monitor for protectedNetworkFoundTimestamp. handleTxtRecord holds it while calling
     * foundProtectedNetworkIdInCurrentSession, which takes it again; this works because Java
     * monitors are reentrant.
     */
    public final Object lock = new Object();

    public final ServiceQuery serviceQuery;
    /**
     * Receives Constants.VpnEvent.ONNET_CHANGE after handleTxtRecord sets or clears the on-net
     * state.
     */
    public final SimpleCallbackAPI callback;
    /**
     * Gets a Flag(true) event each time a TXT value matches the protected network ID.
     */
    public final VpnManager eventBus;

    public LocalServicesCheck(ConnectionMonitor store, PreferenceApi settings, ServiceQuery serviceQuery, ReportStateListener onNetSink, VpnManager eventBus, SimpleCallbackAPI callback) {
        super(store, settings, onNetSink);
        this.serviceQuery = serviceQuery;
        this.eventBus = eventBus;
        this.callback = callback;
    }

    /**
     * Any non-Wi-Fi connection, null included, is skipped before the superclass rules are
     * consulted. On Wi-Fi the decision is left to the superclass.
     */
    @Override
    public boolean shouldSkipTest(ConnectionType connectionType, boolean connectionChanged, Constants.VpnEvent event) {
        if ((connectionType == null || connectionType != WIFI)) {
            LOG.warn("localServices: Skip TXT record query for {}", connectionType);
            return true;
        }
        return super.shouldSkipTest(connectionType, connectionChanged, event);
    }

    /**
     * Starts one check. On Apple platforms the ServiceCheckTask runs on the calling thread;
     * elsewhere TaskScheduler runs it. Results travel through TxtCallback and then
     * handleTxtRecord.
     */
    @Override
    public void runTest(Constants.VpnEvent event, TestCallback callback) {
        // Called before every new check. A later match writes PAUSE_ON_STARTUP again in
        // handleTxtRecord on packet-tunnel platforms.
        BaseVpnPauseManager.clearPauseOnStartup(prefs);

        Runnable task = new ServiceCheckTask(this, event);
        if (Platform.isApple()) {
            task.run();
        } else {
            TaskScheduler.INSTANCE.scheduleNow(task);
        }
    }

    /**
     * Returns true only for Wi-Fi, which asks the caller to schedule a check right away. Any other
     * type, null included, returns false.
     */
    @Override
    public boolean onConnectionChanged(ConnectionType connectionType) {
        if (connectionType == WIFI) {
            LOG.debug("localServices: Connection changed to WiFi, forcing local services check");
            return true;
        }
        return false;
    }

    /**
     * Queries the local services for the TXT record and passes the result to the callback.
     *
     * @param serviceNames     service names to query
     * @param type             service type
     * @param domain           service domain
     * @param mdnsTxtKey       key of the TXT record
     * @param responseCallback receives the TXT value
     */
    public final void queryServices(String[] serviceNames,
                               String type,
                               String domain,
                               String mdnsTxtKey,
                               SimpleCallbackAPI responseCallback) {
        LOG.debug("localServices: serviceNames={} type={} domain={}",
                (Object[]) serviceNames,
                type,
                domain);

        // Fails when no ServiceQuery was given to the constructor, before any query is sent.
        Preconditions2.checkState(serviceQuery != null);

        // When Preconditions2.isAvailable() holds and the stored protected network ID equals this
        // fixed value, the callback receives that value at once and no query is made. Otherwise
        // ServiceQuery runs the lookup and later calls responseCallback.
        if (Preconditions2.isAvailable() && TextUtils2.equalsNullSafe("examplenet", prefs.getStringPref(PrefKey.PROTECTED_NETWORK_ID), true)) {
            responseCallback.callback("examplenet");
        } else {
            serviceQuery.query(serviceNames, type, domain, mdnsTxtKey, responseCallback);
        }
    }

    /**
     * True only when the last match happened after the most recent connection change. Example: a
     * connection change at 1000 and a match at 1500 give true; a new change at 2000 makes it false
     * until another match. A timestamp of 0 is never later than a real change time.
     */
    public final boolean foundProtectedNetworkIdInCurrentSession() {
        boolean match;
        synchronized (lock) {
            match = protectedNetworkFoundTimestamp > settings.getConnChangeTime();
            LOG.debug("foundNetworkIdInCurrentSession: {} protectedNetworkFoundTimestamp={} lastConnChange={}", match, protectedNetworkFoundTimestamp, settings.getConnChangeTime());
        }

        return match;
    }

    /**
     * The comparison ignores case. An empty or null stored ID never matches, so an unset
     * preference makes every TXT value a mismatch.
     */
    public final boolean txtMatchesProtectedNetwork(String value) {
        String ssid = prefs.getStringPref(PrefKey.PROTECTED_NETWORK_ID);
        LOG.debug("localServices: protectedNetworkId: {} txtValue: {}", ssid, value);
        return (TextUtils2.isNotEmpty(ssid)) && ssid.equalsIgnoreCase(value);
    }

    /**
     * @param originalType       the connection type before the MDNS check started
     * @param startConnChangTime the timestamp of the connection change that started the MDNS check
     * @return true if the connection type and timestamp are unchanged
     */
    public boolean isConnectionUnchanged(ConnectionType originalType, long startConnChangTime) {
        // Both the connection type and the change time must equal the values captured when the
        // check began. A reconnect to the same type still changes the time, so it counts as
        // changed.
        final ConnectionType currentConnectionType = settings.getConnectionType();
        final long currentLastConnChangeTime = settings.getConnChangeTime();
        final boolean unchanged = originalType == currentConnectionType && currentLastConnChangeTime == startConnChangTime;

        if (!unchanged) {
            LOG.warn("localServices: connection changed {} != {} (start connChangeTime {}, lastConnChange {}), ignoring",
                    originalType, currentConnectionType, startConnChangTime, currentLastConnChangeTime);
        }
        return unchanged;
    }

    /**
     * @param value TXT record value received from query
     * @param type  connection type the check ran on
     */
    public final void handleTxtRecord(String value, ConnectionType type) {
        // Set to false only when a session match is already known and this value does not match.
        // The earlier positive result then stands and no new notification is sent.
        boolean notifyCallback = true;
        synchronized (lock) {
            // Takes the negative branch when the value is empty or differs from the stored ID, and
            // no match has been seen since the last connection change. Example: an empty value
            // with timestamp 0 leads here; a differing value after an earlier match that followed
            // the last change leads to the else branch.
            if ((StringUtils.isEmpty(value) || !txtMatchesProtectedNetwork(value)) && !foundProtectedNetworkIdInCurrentSession()) {
                LOG.warn("localServices: no matching protected network ID found");
                // Resetting to 0 makes foundProtectedNetworkIdInCurrentSession false until a new
                // match.
                protectedNetworkFoundTimestamp = 0L;
                onNetSink.setStatus(null);

                // An empty result is checked again after a delay unless the connection changed meanwhile
                if (StringUtils.isEmpty(value)) {
                    // Captured now so the delayed task can tell whether a connection change
                    // happened during the delay.
                    final long currentConnChangeTime = settings.getConnChangeTime();

                    Runnable queuedCheck = new Runnable() {
                        public void run() {
                            if (currentConnChangeTime != settings.getConnChangeTime()) {
                                LOG.debug("localServices: connType changed, skipping queued check");
                            } else {
                                LOG.debug("localServices: queued check after empty TXT");
                                // Forces a fresh check on the type the empty check ran on.
                                scheduleCheck(type, true, Constants.VpnEvent.ONNET_CHANGE);
                            }
                        }
                    };

                    // Runs after QUEUED_CHECK_DELAY, 5000 ms. A non-empty value that does not
                    // match queues nothing.
                    TaskScheduler.INSTANCE.scheduleDelayed(queuedCheck, QUEUED_CHECK_DELAY);
                }
            } else {
                if (txtMatchesProtectedNetwork(value)) {
                    LOG.warn("localServices: found matching protected network ID");
                    // The current time is later than the last connection change, so later calls in
                    // this session see the match.
                    protectedNetworkFoundTimestamp = System.currentTimeMillis();
                    onNetSink.setStatus(value);
                    eventBus.onEvent(new Flag(true));
                    // The type name is stored under PAUSE_ON_STARTUP only on packet-tunnel
                    // platforms and only when the type is known.
                    if (type != null && Platform.isPacketTunnel()) {
                        LOG.warn("localServices: setting PAUSE_ON_STARTUP={}", type);
                        prefs.putStringPref(PrefKey.PAUSE_ON_STARTUP, type.name());
                    }
                } else {
                    notifyCallback = false;
                }
            }
        }

        // Runs after the lock has been released.
        if (notifyCallback) {
            callback.callback(Constants.VpnEvent.ONNET_CHANGE);
        }
    }

    /**
     * Delay before re-checking after an empty TXT result: 5 seconds, that is 5000 ms.
     */
    public static final long QUEUED_CHECK_DELAY = TimeUnit.SECONDS.toMillis(5);

    @Override
    public boolean onPreferenceChanged(PrefChangedEvent event) {
        boolean runTest = false;
        // Keys other than the two handled below leave runTest false.
        PrefKey prefKey = PrefKey.fromKey(event.getKey());
        switch (prefKey) {
            case ENABLED:
                // Enabling forces a check only on Wi-Fi, and only while no protected network ID is
                // stored.
                if (settings.getConnectionType() == WIFI && TextUtils2.isEmpty(prefs.getStringPref(PrefKey.PROTECTED_NETWORK_ID))) {
                    runTest = true;
                    LOG.debug("localServices: Enabled pref changed with empty protectedNetworkId, forcing local services check");
                }
                break;
            case PROTECTED_NETWORK_ID:
                LOG.warn("localServices: Protected network ID pref changed");
                if (settings.getConnectionType() == WIFI) {
                    runTest = true;
                    LOG.warn("localServices: Protected network ID pref changed, forcing local services check");
                    // Clearing the timestamp discards a match made against the old ID, so the
                    // forced check decides afresh.
                    synchronized (lock) {
                        protectedNetworkFoundTimestamp = 0L;
                    }
                }
                break;
        }
        return runTest;
    }

    /**
     * Queries the on-net blocking services of each configured auth provider and retries
     * while the TXT result is empty.
     */
    public static class ServiceCheckTask implements Runnable {
        public final Constants.VpnEvent event;
        public final LocalServicesCheck outer;
        public final SimpleCallbackAPI txtCallback;
        /**
         * Connection change time taken when the task was built. TxtCallback compares it with the
         * current time to drop stale results.
         */
        public long connChangeTime;
        /**
         * Shared by every query this task issues, because they all use the one txtCallback.
         */
        public int retryCount;
        /**
         * These four fields hold the settings of the last provider queried in run. RetryRunnable
         * repeats the query with them.
         */
        public String[] serviceNames;
        public String blockingServiceType;
        public String blockingServiceDomain;
        public String txtKey;

        /**
         * Constructs the task and records the connection change time.
         *
         * @param outer test handler
         * @param event type of check to run or the VPN event triggering this service check.
         */
        public ServiceCheckTask(LocalServicesCheck outer, Constants.VpnEvent event) {
            this.outer = outer;
            this.event = event;
            retryCount = 0;
            // Created once, so all providers' results and all retries share the same TxtCallback
            // and retryCount.
            txtCallback = createCallback();
            this.connChangeTime = outer.settings.getConnChangeTime();
        }

        /**
         * @return false if we've finished our retries, true if another query was scheduled
         */
        public boolean retry() {
            // The count is increased before the test. Empty results one to four raise it to 1..4
            // and queue another query. The fifth empty result reaches 5 and ends the retries, so
            // handleTxtRecord then sees the empty value.
            if (++this.retryCount >= 5) {
                LOG.warn("localServices: finished retries");
                return false;
            }

            LOG.debug("localServices: checking {}", MoboConfigInstance.get().getGlobal().getAuthProviders());
            final Runnable requeuedTest = new RetryRunnable(this);
            // Retries are queued at once, with no delay between attempts.
            TaskScheduler.INSTANCE.scheduleNow(requeuedTest);
            return true;
        }

        public SimpleCallbackAPI createCallback() {
            return new TxtCallback(this);
        }

        @Override
        public void run() {
            LOG.debug("localServices: checking {}/{}", MoboConfigInstance.get().getGlobal().getAuthProviders(), event);

            // Each provider with on-net blocking services gets its own query. Providers with an
            // empty name list are skipped, which matches
            // LocalServicesManager.hasOnNetBlockingServices.
            for (final AuthProviderConfig config : MoboConfigInstance.get().getGlobal().getAuthProviders().values()) {
                serviceNames = config.getOnNetBlockingServiceNames();
                if (serviceNames.length == 0) {
                    LOG.debug("localServices: Skipping empty on-net blocking services, config={}", config.getType());
                    continue;
                }

                blockingServiceType = config.getOnNetBlockingServiceType();
                blockingServiceDomain = config.getOnNetBlockingServiceDomain();
                txtKey = config.getOnNetBlockingTXTKey();

                outer.queryServices(serviceNames, blockingServiceType, blockingServiceDomain, txtKey, txtCallback);
            }
        }
    }

    /**
     * Sends the task's last query again, using the fields stored during run.
     */
    public static class RetryRunnable implements Runnable {
        public final ServiceCheckTask task;

        public RetryRunnable(ServiceCheckTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            task.outer.queryServices(task.serviceNames, task.blockingServiceType, task.blockingServiceDomain, task.txtKey, task.txtCallback);
        }
    }

    /**
     * Receives each TXT result for a ServiceCheckTask and either drops it, retries it or hands it
     * on.
     */
    public static class TxtCallback implements SimpleCallbackAPI {
        public final ServiceCheckTask task;

        public TxtCallback(ServiceCheckTask serviceCheckTask) {
            this.task = serviceCheckTask;
        }

        public void onTxtResult(String value) {
            // lastConnectionType comes from the superclass. It is compared with the current type,
            // together with the change time captured when the task was created.
            if (task.outer.isConnectionUnchanged(task.outer.lastConnectionType, task.connChangeTime)) {
                LOG.warn("localServices: TXT {}", value);
                final boolean empty = StringUtils.isEmpty(value);
                // A non-empty value is handled at once. An empty one is handled only when retry()
                // reports that the limit was reached, and only then is the testing flag cleared.
                if (!empty || !this.task.retry()) {
                    task.outer.handleTxtRecord(value, task.outer.lastConnectionType);
                    task.outer.testing.set(false);
                }
            } else {
                // The stale result is discarded, and a forced check is scheduled for the
                // connection now in effect.
                this.task.outer.testing.set(false);
                LOG.warn("localServices: queued check, because connection type and/or time changed");
                this.task.outer.scheduleCheck(this.task.outer.settings.getConnectionType(), true, Constants.VpnEvent.ONNET_CHANGE);
            }
        }

        @Override
        public void callback(Object value) {
            // Values from ServiceQuery are cast to String. A null value stays null and
            // StringUtils.isEmpty treats it as empty.
            onTxtResult((String) value);
        }
    }
}
