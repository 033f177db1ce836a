package com.velledex.cacheengine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.manager.CacheService2;
import com.velledex.cacheengine.manager.CommandListener;
import com.velledex.cacheengine.manager.SocketProvider;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.manager.EventBus;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import activation.TcpHandler;
import app.cache2.DcpCacheState;
import app.cache2.NetworkStateTracker;
import app.cache3.ActivityMonitor;
import app.cache3.CacheSettings;
import app.core.ConnectionManager;
import app.core.PreferenceApi;
import app.core.VpnController;
import app.dns.ConnectionTypeRouter;
import app.dns.MoboResolverFactory;
import app.problemreport.ConnectionState;
import app.stats3.MmcSession;
import client.ClientContext;
import controller.ControllerState;

/**
 * The bonding manager on Android (CacheEngineModule.provideCommandListener): it follows the Wi-Fi
 * and the cellular network through ConnectivityManager callbacks — while the engine's service runs,
 * cellular is requested too, so it stays up beside Wi-Fi — and binds each proxied socket to the
 * network the bonding logic of BondingConnectionManager chose (android.net.Network.bindSocket). The
 * engine's service reports its state to it as a CommandListener.
 */
public class AndroidConnectionManager extends ConnectionTypeRouter implements CommandListener {
    private final Context context;
    private final EventBus eventBus;
    private final DcpCacheState cacheState;
    private final ConnectionManager connectionManager;
    private final ControllerState controllerState;
    private final TcpHandler statsProcessor;
    private final FeatureManager featureManager;

    private volatile Network wifiNetwork;
    private volatile Network cellularNetwork;
    private volatile boolean running;
    private volatile boolean bondingActive;
    private volatile boolean wifiBoostValidated;
    private volatile int checkIntervalSeconds;
    private ConnectivityManager.NetworkCallback wifiCallback;
    private ConnectivityManager.NetworkCallback cellularCallback;

    public AndroidConnectionManager(Context context, PreferenceApi prefs, UiHelper uiHelper, EventBus eventBus,
                                    NetworkStateTracker connectionDetails, DcpCacheState cacheState,
                                    ConnectionManager connectionManager, ClientContext clientContext,
                                    CacheSettings cacheSettings, ControllerState controllerState,
                                    ConnectionState connectionState, MmcSession mmcSession,
                                    FeatureManager featureManager, ActivityMonitor activityMonitor,
                                    VpnController gpsLocation, TcpHandler statsProcessor) {
        super(prefs, connectionDetails, featureManager, gpsLocation, clientContext, new MoboResolverFactory(),
                cacheSettings);
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.eventBus = eventBus;
        this.cacheState = cacheState;
        this.connectionManager = connectionManager;
        this.controllerState = controllerState;
        this.statsProcessor = statsProcessor;
        this.featureManager = featureManager;
        this.notifier = uiHelper;
        this.activityTracker = activityMonitor;
        this.latencyTracker = mmcSession;
        this.statsProvider = connectionState;
    }

    private ConnectivityManager connectivity() {
        // null while the router's constructor (run before this class's fields are set) adds its listeners
        if (context == null) {
            return null;
        }
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    // ------------------------------------------------------------------ the service's state (CommandListener)

    @Override
    public void onCommand(Context context, int command, int requestID, String response) {
        LOGGER.debug("command {} id={} response={}", command, requestID, response);
    }

    @Override
    public void onStateChanged(Context context, CacheService2.ServiceState2 state) {
        controllerState.setState(state);
        if (state == CacheService2.ServiceState2.STARTED) {
            startTracking();
        } else if (state == CacheService2.ServiceState2.STOPPED || state == CacheService2.ServiceState2.FAILED) {
            stopTracking();
        }
    }

    /** Follows Wi-Fi and keeps a cellular network requested while the service runs. */
    public synchronized void startTracking() {
        if (running) {
            return;
        }
        ConnectivityManager cm = connectivity();
        if (cm == null) {
            return;
        }
        wifiCallback = new TransportCallback(ConnectionType.WIFI);
        cellularCallback = new TransportCallback(ConnectionType.CELLULAR);
        cm.registerNetworkCallback(new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), wifiCallback);
        cm.requestNetwork(new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), cellularCallback);
        running = true;
    }

    public synchronized void stopTracking() {
        if (!running) {
            return;
        }
        ConnectivityManager cm = connectivity();
        if (cm != null) {
            for (ConnectivityManager.NetworkCallback callback : new ConnectivityManager.NetworkCallback[]{wifiCallback, cellularCallback}) {
                if (callback != null) {
                    try {
                        cm.unregisterNetworkCallback(callback);
                    } catch (IllegalArgumentException e) {
                        // not registered (any more)
                    }
                }
            }
        }
        wifiCallback = null;
        cellularCallback = null;
        wifiNetwork = null;
        cellularNetwork = null;
        bondingActive = false;
        wifiBoostValidated = false;
        running = false;
    }

    /** Hands the platform's network events of one transport to the bonding logic. */
    private final class TransportCallback extends ConnectivityManager.NetworkCallback {
        private final ConnectionType type;

        TransportCallback(ConnectionType type) {
            this.type = type;
        }

        @Override
        public void onAvailable(Network network) {
            if (type == ConnectionType.WIFI) {
                wifiNetwork = network;
            } else {
                cellularNetwork = network;
            }
            logNetworkEvent(type, "available");
            onNetworkConnected(type, true);
            notifyConnected(type, getDnsServers(type));
            reevaluateBonding();
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
            if (type == ConnectionType.CELLULAR) {
                wifiBoostValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            }
        }

        @Override
        public void onLost(Network network) {
            if (type == ConnectionType.WIFI && network.equals(wifiNetwork)) {
                wifiNetwork = null;
            } else if (type == ConnectionType.CELLULAR && network.equals(cellularNetwork)) {
                cellularNetwork = null;
                wifiBoostValidated = false;
            } else {
                return;
            }
            logNetworkEvent(type, "lost");
            onNetworkLost(type);
            reevaluateBonding();
        }
    }

    // ------------------------------------------------------------------ binding

    @Override
    public boolean bindWifi(SocketProvider socketProvider, int id) {
        return bindTo(socketProvider, wifiNetwork, ConnectionType.WIFI);
    }

    @Override
    public boolean bindCellular(SocketProvider socketProvider) {
        return bindTo(socketProvider, cellularNetwork, ConnectionType.CELLULAR);
    }

    private boolean bindTo(SocketProvider socketProvider, Network network, ConnectionType type) {
        if (network == null || socketProvider == null) {
            return false;
        }
        try {
            socketProvider.bindTo(network);
            return true;
        } catch (IOException | RuntimeException e) {
            logNetworkEvent(type, "bind failed: " + e.getMessage());
            return false;
        }
    }

    // ------------------------------------------------------------------ state

    @Override
    public boolean isWifiConnected() {
        return wifiNetwork != null;
    }

    @Override
    public boolean isCellularConnected() {
        return cellularNetwork != null;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /** Wi-Fi works well again: it becomes the primary network. */
    @Override
    public void onWifiGood() {
        if (isWifiConnected() && primaryConnectionType != ConnectionType.WIFI) {
            setPrimaryConnectionType(ConnectionType.WIFI, "Wi-Fi good");
        }
    }

    /** Bonding is active while both networks are up and the Bond feature is on. */
    @Override
    public void reevaluateBonding() {
        boolean active = isWifiConnected() && isCellularConnected() && featureManager.isBondOn();
        if (active != bondingActive) {
            bondingActive = active;
            updateBondNotifications();
        }
    }

    @Override
    public void logNetworkEvent(ConnectionType type, String msg) {
        LOGGER.info("network {}: {}", type, msg);
    }

    @Override
    public void notifyBondingPrimary(boolean usesPrimary) {
        LOGGER.debug("bonding uses the primary network: {}", usesPrimary);
        updateBondNotifications();
    }

    @Override
    public void resetWifiStats() {
        if (wifiDnsTimes != null) {
            wifiDnsTimes.clearSamples();
        }
        if (wifiConnectTimes != null) {
            wifiConnectTimes.clear();
        }
        if (wifiReadTimes != null) {
            wifiReadTimes.clear();
        }
        wifiReadCount = 0;
    }

    @Override
    public void switchPrimary(ConnectionType type, String reason) {
        setPrimaryConnectionType(type, reason);
    }

    /** Forgets the bindings of the current session's requests. */
    @Override
    public void clearSession() {
        bindings.clear();
    }

    @Override
    public ConnectionType getActiveConnectionType() {
        return connDetailsManager.getConnectionType();
    }

    @Override
    public void onBondingDisabled() {
        bondingActive = false;
        updateBondNotifications();
    }

    /** Traffic is balanced over both networks while both are up and a share goes to cellular. */
    @Override
    public boolean isLoadBalanced() {
        return isWifiConnected() && isCellularConnected() && loadBalancePercent > 0;
    }

    @Override
    public boolean isBondingActive() {
        return bondingActive;
    }

    /** Whether the cellular network the Wi-Fi boost uses passed the platform's validation. */
    @Override
    public boolean isWifiBoostValidated() {
        return wifiBoostValidated;
    }

    @Override
    public void setCheckInterval(int seconds) {
        checkIntervalSeconds = seconds;
    }

    public int getCheckInterval() {
        return checkIntervalSeconds;
    }

    @Override
    public void setConnectionType(ConnectionType type) {
        updateConnectionDetails(type);
    }

    /** The DNS servers of the network of that type, from its link properties. */
    @Override
    public List<InetAddress> getDnsServers(ConnectionType type) {
        Network network = type == ConnectionType.WIFI ? wifiNetwork : type == ConnectionType.CELLULAR ? cellularNetwork : null;
        ConnectivityManager cm = connectivity();
        if (network == null || cm == null) {
            return Collections.emptyList();
        }
        LinkProperties link = cm.getLinkProperties(network);
        return link == null ? Collections.<InetAddress>emptyList() : new ArrayList<>(link.getDnsServers());
    }
}
