/*
 * Builds the list of on-net testers once, from the global configuration. It adds a
 * LocalServicesCheck when any auth provider lists on-net blocking service names, then a
 * SocketOnNetTester when the DNS on-net test is configured. initialize2 must run before getChecks,
 * and the callback it receives is passed to the LocalServicesCheck it creates.
 */
package app.onnet;

import com.velledex.common.config.AuthProviderConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.SimpleCallbackAPI;

import app.accounts.VpnManager;
import app.cache2.ConnectionMonitor;
import app.cache3.ReportStateListener;
import app.core.PreferenceApi;
import app.core.Preconditions2;
import app.problemreport.ServiceQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Instantiates the LocalServicesCheck if on-net blocking services are configured
 * and the SocketOnNetTester if the DNS on-net test is configured.
 */
public class LocalServicesManager {
    /**
     * Null until initialize2 runs. The list may end up empty when neither test is configured.
     */
    public List providers;
    public SimpleCallbackAPI callback;
    public final ReportStateListener dnsConfig;
    public final VpnManager eventBus;
    public final ServiceQuery serviceQuery;
    public final PreferenceApi settings;
    public final ConnectionMonitor store;
    /**
     * Passed to every SocketOnNetTester. The shorter constructor supplies
     * SocketOnNetTester.createTlsTester().
     */
    public final SocketOnNetTester.TlsTester listenerFactory;

    public LocalServicesManager(ConnectionMonitor store, PreferenceApi settings, ReportStateListener dnsConfig, VpnManager eventBus, ServiceQuery serviceQuery, SocketOnNetTester.TlsTester listenerFactory) {
        this.store = store;
        this.settings = settings;
        this.dnsConfig = dnsConfig;
        this.eventBus = eventBus;
        this.serviceQuery = serviceQuery;
        this.listenerFactory = listenerFactory;
    }

    public LocalServicesManager(ConnectionMonitor store, PreferenceApi settings, ReportStateListener dnsConfig, VpnManager eventBus, ServiceQuery serviceQuery) {
        this(store, settings, dnsConfig, eventBus, serviceQuery, SocketOnNetTester.createTlsTester());
    }

    public Collection getChecks() {
        // Fails the state check if initialize2 has not run yet.
        Preconditions2.checkState(providers != null, "Must call initialize()");
        return providers;
    }

    public void initialize2(SimpleCallbackAPI callback) {
        // A second call fails once a callback is set, so the first call fixes the tester list for
        // the life of this object.
        Preconditions2.checkState(this.callback == null, "Already initialized");

        this.callback = callback;
        providers = new ArrayList();

        // createServiceCheck reads this.callback, so the callback has to be stored before this
        // point.
        if (this.hasOnNetBlockingServices()) {
            providers.add(createServiceCheck());
        }

        if (isDnsTestConfigured()) {
            providers.add(createTxtCheck());
        }
    }

    public final boolean isDnsTestConfigured() {
        return MoboConfigInstance.get().getGlobal().getDns().isOnNetTestConfigured();
    }

    /**
     * True as soon as one provider has at least one service name. No providers gives false.
     */
    public final boolean hasOnNetBlockingServices() {
        for (final AuthProviderConfig config : MoboConfigInstance.get().getGlobal().getAuthProviders().values()) {
            if (config.getOnNetBlockingServiceNames().length > 0) {
                return true;
            }
        }
        return false;
    }

    public LocalServicesListener createTxtCheck() {
        return new SocketOnNetTester(store, settings, dnsConfig, listenerFactory);
    }

    public LocalServicesListener createServiceCheck() {
        return new LocalServicesCheck(store, settings, serviceQuery, dnsConfig, eventBus, callback);
    }
}
