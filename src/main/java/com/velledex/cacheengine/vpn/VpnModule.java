package com.velledex.cacheengine.vpn;

import android.content.Context;

import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.cacheengine.GetDasNetworkAuth;
import com.velledex.utilities.Constants;

import app.bandwidth.SocketProtectorHolder;
import app.cache3.DeviceInfo;
import app.core.ConnectionInfo;
import app.core.ControlMessageFactory;
import app.core.PreferenceApi;
import app.core.SettingsReader;
import billing.mmc.CommunicationsFactory;
import billing.mmc.MmcCommunicationsFactory;
import billing2.BillingProvider;
import client.ClientContext;
import dagger.Module;
import dagger.Provides;
import platform.SystemConnectionMonitor;

/**
 * The VPN app's own bindings on top of the engine's CacheModule: the app as the engine's client
 * ({@link ClientDependencies}), the settings reader, and the MMC communications used by billing.
 * The checked-in factories of this package (ClientContextFactory, SharedPrefsHelperFactory,
 * ServiceProviderFactory, ...) call these methods.
 */
@Module
public class VpnModule {

    @Provides
    public ClientContext provideClientContext(ClientDependencies dependency) {
        return dependency;
    }

    /** The preferences, read-only. */
    @Provides
    public SettingsReader provideSettingsReader(PreferenceApi moboSharedPrefs) {
        return moboSharedPrefs;
    }

    /**
     * MMC communications under this app's id. The billing provider is not used by the factory: it
     * is a parameter so that Dagger builds it first (ServiceProviderFactory).
     */
    @Provides
    public CommunicationsFactory provideCommunicationsFactory(Context context, DeviceInfo telephonyManager,
                                                              PreferenceApi moboSharedPrefs,
                                                              ControlMessageFactory controlMessageFactory,
                                                              BillingProvider clientEngineProvider,
                                                              UiHelper uiHelper) {
        return new MmcCommunicationsFactory(Constants.getAppId(), telephonyManager, moboSharedPrefs,
                controlMessageFactory, uiHelper);
    }
    /**
     * The connection the engine's broadcast receivers start from before the first connectivity
     * broadcast: no network (ConnectionType.NONE). The checked-in BroadcastFactoryProvider calls it.
     */
    @Provides
    public ConnectionInfo provideBroadcastReceiverFactory() {
        return new ConnectionInfo();
    }
    /**
     * The captive-portal tester for code that runs outside the graph's connection tracking: the
     * system's view of the active network, the service's socket protector and the platform resolver.
     * The checked-in ClientHelperFactory calls it.
     */
    public GetDasNetworkAuth provideClientHelper(ClientContext clientContext, Context context, UiHelper uiHelper,
                                                 PreferenceApi moboSharedPrefs) {
        return new GetDasNetworkAuth(new SystemConnectionMonitor(context), SocketProtectorHolder.INSTANCE,
                new DnsOverHttpsClient.DnsResolver() {
                    @Override
                    public java.util.List resolve(String hostname) throws java.net.UnknownHostException {
                        return java.util.Arrays.asList(java.net.InetAddress.getAllByName(hostname));
                    }
                }, context);
    }
}
