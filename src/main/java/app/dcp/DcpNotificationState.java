package app.dcp;

import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.logging.MoboLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;

import app.cache2.DcpCacheState;
import app.cache3.ManagedAccount;
import app.core.ConnectionManager;
import app.core.PreferenceApi;
import app.core.ValueGetter;

/**
 * Base of the proxy test listener (DcpWifiPrivacyManager): keeps the result of the data compression
 * proxy accessibility test (its state: null while unknown) and whether protection through the proxy
 * is on, under one lock the subclass shares. A passed test turns protection on for the network it
 * ran on, a failed one turns it off; the subclass hears of each change. The test's writers
 * (registerWriter) start over when the listener is reset.
 */
public abstract class DcpNotificationState implements ProxyListener {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(DcpNotificationState.class.getSimpleName());

    public final Object lock = new Object();
    public final ProxyTestState testState;
    public final PreferenceApi settings;
    public final DcpCacheState connectionState;
    public final DataCompressionProxyManager proxyManager;
    public final ConnectionManager dcpContext;
    public final List<DcpTest> writers = new CopyOnWriteArrayList<>();

    /** Result of the last test: null while unknown. */
    public Boolean state;
    public boolean protectionEnabled;
    /** The network (SSID) the listener last heard of, and the one protection was confirmed on. */
    public String mostRecentSsid = "";
    public String lastSsid = "";

    public DcpNotificationState(ProxyTestState testState, PreferenceApi settings, DcpCacheState connectionState,
                                DataCompressionProxyManager proxyManager, ConnectionManager dcpContext) {
        this.testState = testState;
        this.settings = settings;
        this.connectionState = connectionState;
        this.proxyManager = proxyManager;
        this.dcpContext = dcpContext;
    }

    /** Protection through the proxy started ({@code true}) or stopped. */
    public abstract void onProtectionChanged(boolean start);

    @Override
    public void registerWriter(DcpTest tester) {
        writers.add(tester);
    }

    @Override
    public Boolean getState() {
        synchronized (lock) {
            return state;
        }
    }

    @Override
    public void setState(Boolean initialized) {
        synchronized (lock) {
            state = initialized;
        }
    }

    /**
     * The test's result: the proxy is reachable ({@code resolved}) or not. Protection follows it;
     * the callback gets the result.
     */
    @Override
    public void onResult(boolean resolved, SimpleCallbackAPI callback) {
        boolean changed;
        synchronized (lock) {
            state = resolved;
            changed = protectionEnabled != resolved;
            protectionEnabled = resolved;
            if (resolved) {
                lastSsid = mostRecentSsid;
            }
        }
        testState.setPassed(resolved);
        LOG.info("DCP: test result={} protection changed={}", resolved, changed);
        if (changed) {
            onProtectionChanged(resolved);
        }
        if (callback != null) {
            callback.callback(resolved);
        }
    }

    /** The network (SSID) the next requests are on. */
    @Override
    public void onHost(String hostname) {
        synchronized (lock) {
            mostRecentSsid = hostname == null ? "" : hostname;
        }
    }

    /** What is known is cleared and the writers start over. */
    @Override
    public void onReset() {
        setState(null);
        for (DcpTest writer : writers) {
            writer.start(true, true);
        }
    }

    @Override
    public void onConnect(ValueGetter init) {
        LOG.debug("DCP: connect {}", init);
    }

    @Override
    public void onConfig(ManagedAccount config) {
        LOG.debug("DCP: config {}", config);
    }

    @Override
    public void onRedirectState(NetworkTrafficRedirectingState redirectState) {
        LOG.debug("DCP: redirect state {}", redirectState);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[state=" + state + " protection=" + protectionEnabled + "]";
    }
}
