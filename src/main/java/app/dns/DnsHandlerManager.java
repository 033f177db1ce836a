/*
 * Keeps, per network type (WIFI and CELLULAR) and per IP family, the DNS handler arrays for the
 * currently configured explicit DNS protocol, and hands out snapshots of them. refreshConfig loads
 * a DnsProtocolConfig for the current connection and derives one protocol per network from it.
 * When either protocol differs from the stored pair, it calls setActiveProtocols, which swaps in
 * handler arrays cached by getHandlersFor and resets the address rows. The activeProtocols array
 * also serves as the lock for the handler, address and protocol state. The snapshot methods copy
 * the protocols under that lock, then run checkExplicitProtocols, which reloads the config only to
 * compare it. Refresh runs at construction and on connection or VPN changes; most other listener
 * callbacks do nothing.
 */
package app.dns;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.common.config.DnsProtocolConfig;
import com.velledex.utilities.Constants;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.InetHelper;

import app.cache2.ConnectionMonitor;
import app.cache3.ReportStateListener;
import app.core.OtherVpnActiveEvent;
import app.core.PreferenceApi;
import app.core.Preconditions2;
import app.dcp.ProxyTracker;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public class DnsHandlerManager implements ReportStateListener {
    public static final Logger log = MoboLogger.INSTANCE.getLogger(DnsHandlerManager.class.getSimpleName());

    /**
     * Keyed by ConnectionType; each value maps a DnsProtocol to that protocol's IPv4 handler
     * array. getHandlersFor fills it lazily, so an array survives switching to another protocol
     * and back.
     */
    public final Map handlersV4ByType = new HashMap();
    /**
     * IPv6 counterpart of handlersV4ByType, with arrays sized to the IPv6 virtual address list.
     */
    public final Map handlersV6ByType = new HashMap();

    /**
     * Current protocol per network, indexed by ConnectionType ordinal; null means no explicit
     * protocol on that network. The array object is also the monitor guarding the handler, address
     * and protocol tables.
     */
    public final InetHelper.DnsProtocol[] activeProtocols = new InetHelper.DnsProtocol[2];
    public final PreferenceApi resolver;
    public final ConnectionMonitor cacheManager;
    public final ProxyTracker networkMonitor;
    public final FeatureManager settings;
    /**
     * Chooses which DnsProtocolConfig factory loadConfig calls.
     */
    public final boolean useOverrideServer;
    /**
     * Config from the latest refreshConfig; null when loading it raised NotFoundException. It is
     * written under the activeProtocols lock.
     */
    public DnsProtocolConfig activeConfig;

    /**
     * One row per network, one slot per virtual IPv4 DNS address. setActiveProtocols replaces rows
     * but never the outer array, so a snapshot holding the outer array sees later rows.
     */
    public final DnsHandler[][] handlers4 = new DnsHandler[2][Constants.DNS_VIRTUAL_ADDRESSESv4.size()];
    public final DnsHandler[][] handlers6 = new DnsHandler[2][Constants.DNS_VIRTUAL_ADDRESSESv6.size()];
    /**
     * Rows start empty and are reset to length zero whenever protocols change or clearAddresses
     * runs.
     */
    public final Inet4Address[][] addresses4 = new Inet4Address[2][0];
    public final Inet6Address[][] addresses6 = new Inet6Address[2][0];

    public DnsHandlerManager(PreferenceApi resolver,
                             ConnectionMonitor cacheManager,
                             ProxyTracker networkMonitor,
                             FeatureManager settings,
                             boolean useOverrideServer) {
        this.resolver = resolver;
        this.cacheManager = cacheManager;
        this.networkMonitor = networkMonitor;
        this.settings = settings;
        this.useOverrideServer = useOverrideServer;

        // Loads the config and sets the protocols at once, so the tables are in place before any
        // snapshot is taken.
        refreshConfig();
    }

    public static void assertValidConnectionType(ConnectionType connectionType) {
        if (!(isSupportedConnectionType(connectionType))) {
            throw new IllegalArgumentException("Invalid connectionType " + connectionType);
        }
    }

    public static void validateConnectionType(ConnectionType connectionType) {
        assertValidConnectionType(connectionType);
    }

    /**
     * Only WIFI and CELLULAR pass; null fails too, because equals on an enum constant is false for
     * null.
     */
    public static boolean isSupportedConnectionType(ConnectionType connectionType) {
        boolean isWifi = ConnectionType.WIFI.equals(connectionType);
        boolean isCellular = ConnectionType.CELLULAR.equals(connectionType);
        return isWifi || isCellular;
    }

    /**
     * Rebuilds both handler rows in both families and clears both address rows. A null protocol
     * gets a fresh all-null row, not a cached one. A non-null protocol gets the array cached for
     * that network and protocol, so handlers created earlier for it are reused. refreshConfig
     * calls this while already holding the lock, which is fine because synchronized is reentrant.
     */
    public final void setActiveProtocols(InetHelper.DnsProtocol wifiProtocol, InetHelper.DnsProtocol cellularProtocol) {
        synchronized (activeProtocols) {
            activeProtocols[ConnectionType.WIFI.ordinal()] = wifiProtocol;
            activeProtocols[ConnectionType.CELLULAR.ordinal()] = cellularProtocol;

            if (wifiProtocol == null) {
                handlers4[ConnectionType.WIFI.ordinal()] = new DnsHandler[Constants.DNS_VIRTUAL_ADDRESSESv4.size()];
                handlers6[ConnectionType.WIFI.ordinal()] = new DnsHandler[Constants.DNS_VIRTUAL_ADDRESSESv6.size()];
            } else {
                handlers4[ConnectionType.WIFI.ordinal()] = getHandlersFor(ConnectionType.WIFI, wifiProtocol, false);
                handlers6[ConnectionType.WIFI.ordinal()] = getHandlersFor(ConnectionType.WIFI, wifiProtocol, true);
            }

            addresses4[ConnectionType.WIFI.ordinal()] = new Inet4Address[0];
            addresses6[ConnectionType.WIFI.ordinal()] = new Inet6Address[0];

            if (cellularProtocol == null) {
                handlers4[ConnectionType.CELLULAR.ordinal()] = new DnsHandler[Constants.DNS_VIRTUAL_ADDRESSESv4.size()];
                handlers6[ConnectionType.CELLULAR.ordinal()] = new DnsHandler[Constants.DNS_VIRTUAL_ADDRESSESv6.size()];
            } else {
                handlers4[ConnectionType.CELLULAR.ordinal()] = getHandlersFor(ConnectionType.CELLULAR, cellularProtocol, false);
                handlers6[ConnectionType.CELLULAR.ordinal()] = getHandlersFor(ConnectionType.CELLULAR, cellularProtocol, true);
            }

            addresses4[ConnectionType.CELLULAR.ordinal()] = new Inet4Address[0];
            addresses6[ConnectionType.CELLULAR.ordinal()] = new Inet6Address[0];
        }
    }


    /**
     * Resets only the address rows of one network; its handler rows and protocol stay as they are.
     */
    public void clearAddresses(ConnectionType connectionType) {
        assertValidConnectionType(connectionType);
        synchronized (activeProtocols) {
            addresses4[connectionType.ordinal()] = new Inet4Address[0];
            addresses6[connectionType.ordinal()] = new Inet6Address[0];
        }
    }

    public boolean hasActiveProtocol(ConnectionType connectionType) {
        assertValidConnectionType(connectionType);
        // True when the last protocol set for that network was non-null, i.e. the config enabled
        // it.
        return activeProtocols[connectionType.ordinal()] != null;
    }

    public DnsProtocolConfig getActiveConfig() throws NotFoundException {
        // Reads the field once, so the null check and the return see the same value even if
        // refreshConfig replaces it meanwhile.
        DnsProtocolConfig config = activeConfig;
        if (config == null) {
            throw new NotFoundException("No DnsProtocolConfig for active network");
        }
        return config;
    }

    /**
     * Picks the IPv6 or IPv4 tables and copies both protocols under the lock. The returned table
     * keeps references to the shared outer arrays, so its handler and address rows follow later
     * changes, while its protocols stay fixed at the values copied here.
     */
    public DnsManager.DnsAddressTable createSnapshot(final boolean send6) {
        final DnsHandler[][] activeHandlers;
        final InetAddress[][] activeAddresses;
        final InetHelper.DnsProtocol wifiProtocol;
        final InetHelper.DnsProtocol cellularProtocol;

        synchronized (activeProtocols) {
            if (send6) {
                activeHandlers = handlers6;
                activeAddresses = addresses6;
            } else {
                activeHandlers = handlers4;
                activeAddresses = addresses4;
            }

            wifiProtocol = activeProtocols[ConnectionType.WIFI.ordinal()];
            cellularProtocol = activeProtocols[ConnectionType.CELLULAR.ordinal()];
        }

        // Runs outside the lock; it reloads the config and only reports a mismatch, never changing
        // any state.
        checkExplicitProtocols();

        return new DnsManager.DnsAddressTable() {
            @Override
            public DnsHandler[][] getHandlers() {
                return activeHandlers;
            }

            @Override
            public InetAddress[][] getAddresses() {
                return activeAddresses;
            }

            @Override
            public InetHelper.DnsProtocol getProtocol2(ConnectionType connectionType) throws NotFoundException {
                validateConnectionType(connectionType);
                // Any type other than WIFI means cellular here, because validation has already
                // limited it to those two.
                InetHelper.DnsProtocol p = ConnectionType.WIFI.equals(connectionType) ? wifiProtocol : cellularProtocol;
                if (p == null) {
                    throw new NotFoundException("No active protocol set");
                }
                return p;
            }
        };
    }

    /**
     * Returns the protocol-to-array map for one network and family. The map exists only after
     * getHandlersFor has run for that pair.
     */
    public Map getHandlerMap(ConnectionType connectionType,
                             boolean send6) throws NotFoundException {
        assertValidConnectionType(connectionType);
        Map map = (Map) (send6 ? handlersV6ByType.get(connectionType) : handlersV4ByType.get(connectionType));
        if (map == null) {
            throw new NotFoundException("No handlers for " + connectionType);
        }
        return map;
    }

    /**
     * Like createSnapshot, but the family is chosen from the given network's address rows instead
     * of taken directly from send6.
     */
    public DnsManager.DnsAddressTable createSnapshotForConnection(final ConnectionType connectionType,
                                                                  int connectionIndex,
                                                                  final boolean send6) {
        final DnsHandler[][] activeHandlers4;
        final DnsHandler[][] activeHandlers6;
        final Inet4Address[][] activeAddresses4;
        final Inet6Address[][] activeAddresses6;
        final InetHelper.DnsProtocol wifiActiveProtocol;
        final InetHelper.DnsProtocol cellularActiveProtocol;

        synchronized (activeProtocols) {
            activeHandlers4 = handlers4;
            activeHandlers6 = handlers6;

            activeAddresses4 = addresses4;
            activeAddresses6 = addresses6;

            wifiActiveProtocol = activeProtocols[ConnectionType.WIFI.ordinal()];
            cellularActiveProtocol = activeProtocols[ConnectionType.CELLULAR.ordinal()];
        }

        checkExplicitProtocols();

        // With send6, IPv6 is used only if connectionIndex falls inside that network's IPv6
        // address row: with two IPv6 addresses, index 1 gives IPv6 and index 2 gives IPv4. Without
        // send6, IPv6 is used only when the IPv4 row is empty. The choice is fixed when the
        // snapshot is made.
        final boolean finalUseIpV6;
        if (send6) {
            finalUseIpV6 = connectionIndex < activeAddresses6[connectionType.ordinal()].length;
        } else {
            finalUseIpV6 = activeAddresses4[connectionType.ordinal()].length == 0;
        }

        return new DnsManager.DnsAddressTable() {
            @Override
            public DnsHandler[][] getHandlers() {
                return finalUseIpV6 ? activeHandlers6 : activeHandlers4;
            }

            @Override
            public InetAddress[][] getAddresses() {
                return finalUseIpV6 ? activeAddresses6 : activeAddresses4;
            }

            @Override
            public InetHelper.DnsProtocol getProtocol2(ConnectionType connectionType) throws NotFoundException {
                validateConnectionType(connectionType);
                InetHelper.DnsProtocol p;
                p = ConnectionType.WIFI.equals(connectionType) ? wifiActiveProtocol : cellularActiveProtocol;
                if (p == null) {
                    throw new NotFoundException("No active protocol set");
                }
                return p;
            }
        };
    }

    /**
     * A missing config counts as not required instead of letting NotFoundException escape.
     */
    public boolean isOnNetRequiredActive() {
        try {
            return getActiveConfig().isOnNetRequired();
        } catch (NotFoundException e) {
            return false;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public void setActive(boolean active) {
    }

    @Override
    public void setStatus(String status) {
    }

    @Override
    public boolean shouldHandleTethering(boolean requestAccess) {
        return false;
    }

    @Override
    public void reset2() {
    }

    /**
     * reset2 has an empty body here, so a reset leaves all tables unchanged.
     */
    @Override
    public void onReset() {
        reset2();
    }

    /**
     * Reloads the config so the protocols follow the new connection.
     */
    public void onConnectionChange(ConnectionType connectionType) {
        log.debug("onConnectionChange: {}", connectionType);
        refreshConfig();
    }

    @Override
    public void onThreatCached(int signal) {
        // ignore
    }

    @Override
    public void onOtherVpnActiveChanged(OtherVpnActiveEvent linkState) {
        // ignore
    }

    /**
     * A VPN state change also re-derives the protocols.
     */
    @Override
    public void onVpnActiveChanged(boolean active) {
        refreshConfig();
    }

    @Override
    public void onCaptivePortalChanged(boolean npvEnabled) {
        // ignore
    }

    @Override
    public void onSplitCallTrackingChanged(boolean isSuspended) {
        // ignore
    }

    @Override
    public void onProxyActiveChanged(boolean isDozing) {
        // ignore
    }

    @Override
    public void onConnectionTypeChanged(ConnectionType newType) {
        // ignore
    }

    @Override
    public boolean shouldHandleHotspot(boolean roamingAvailable) {
        return false;
    }

    @Override
    public void onNetworkTrafficRedirectingStateChange(NetworkTrafficRedirectingState state) {
        // ignore
    }

    @Override
    public String toString() {
        return "{active4Handlers={" + Arrays.deepToString(handlers4) + "} active4Addresses={"
                + Arrays.deepToString(addresses4) + "} active6Handlers={"
                + Arrays.deepToString(handlers6) + "} active6Addresses={"
                + Arrays.deepToString(addresses6) + "}";
    }

    /**
     * Returns the handler array for one network, protocol and family, creating and storing the map
     * and the protocol's array on first use. A missing entry after that is reported as a failure.
     */
    public final DnsHandler[] getHandlersFor(ConnectionType connectionType,
                                             InetHelper.DnsProtocol explicitProtocol,
                                             boolean send6) {
        // Both branches follow the same steps; only the outer map and the array length differ by
        // family.
        Map<InetHelper.DnsProtocol, DnsHandler[]> handlers;

        if (send6) {
            handlers = (Map) handlersV6ByType.get(connectionType);
            if (handlers == null) {
                handlers = new HashMap<>();
                handlersV6ByType.put(connectionType, handlers);
            }
            if (handlers.get(explicitProtocol) == null) {
                handlers.put(explicitProtocol, new DnsHandler[Constants.DNS_VIRTUAL_ADDRESSESv6.size()]);
            }
        } else {
            handlers = (Map) handlersV4ByType.get(connectionType);
            if (handlers == null) {
                handlers = new HashMap<>();
                handlersV4ByType.put(connectionType, handlers);
            }
            if (handlers.get(explicitProtocol) == null) {
                handlers.put(explicitProtocol, new DnsHandler[Constants.DNS_VIRTUAL_ADDRESSESv4.size()]);
            }
        }

        DnsHandler[] result = handlers.get(explicitProtocol);
        // If fail returns, a fresh array of the family's length is handed back, so callers never
        // receive null.
        if (result == null) {
            Preconditions2.fail("Unexpected null DNSHandler[]" +
                            " (connectionType {} explicitProtocol {} ipv6 {})",
                    connectionType, explicitProtocol, send6);
            result = new DnsHandler[send6 ? Constants.DNS_VIRTUAL_ADDRESSESv6.size() : Constants.DNS_VIRTUAL_ADDRESSESv4.size()];
        }
        return result;
    }

    /**
     * Uses one-element arrays as out-parameters for the two protocols and the config. All three
     * start null and stay null if loadConfig throws NotFoundException. Both networks take the same
     * protocol name from the config; isNetworkEnabled alone decides which of them gets it. A
     * config with neither network enabled is still returned, with both protocols null.
     */
    public final void fillActiveProtocols(InetHelper.DnsProtocol[] activeExplicitWifiProto,
                                          InetHelper.DnsProtocol[] activeExplicitCellularProto,
                                          DnsProtocolConfig[] dnsProtocolConfig) {

        activeExplicitWifiProto[0] = null;
        activeExplicitCellularProto[0] = null;
        dnsProtocolConfig[0] = null;

        try {
            dnsProtocolConfig[0] = loadConfig();
            if (dnsProtocolConfig[0].isNetworkEnabled(ConnectionType.WIFI)) {
                activeExplicitWifiProto[0] = InetHelper.DnsProtocol.fromName(dnsProtocolConfig[0].getProtocol());
            }
            if (dnsProtocolConfig[0].isNetworkEnabled(ConnectionType.CELLULAR)) {
                activeExplicitCellularProto[0] = InetHelper.DnsProtocol.fromName(dnsProtocolConfig[0].getProtocol());
            }
        } catch (NotFoundException e) {
            // ignore, set all to null
        }
    }

    /**
     * Protocols are compared by reference, so setActiveProtocols, and with it the address reset,
     * runs only when the wifi or cellular protocol actually changes. activeConfig is replaced
     * every time, even with null. Example: stored wifi DOT and cellular null, new config enables
     * both for DOT; cellular changes, so the rows for both networks are rebuilt.
     */
    public final void refreshConfig() {
        final InetHelper.DnsProtocol[] activeExplicitWifiProto = new InetHelper.DnsProtocol[1];
        final InetHelper.DnsProtocol[] activeExplicitCellularProto = new InetHelper.DnsProtocol[1];
        DnsProtocolConfig[] dnsProtocolConfig = new DnsProtocolConfig[1];

        fillActiveProtocols(activeExplicitWifiProto, activeExplicitCellularProto, dnsProtocolConfig);

        synchronized (activeProtocols) {
            if (activeProtocols[ConnectionType.WIFI.ordinal()] != activeExplicitWifiProto[0]
                    || activeProtocols[ConnectionType.CELLULAR.ordinal()] != activeExplicitCellularProto[0]) {
                log.warn("activeExplicitProtocol: wifi: {}->{}, cell: {}->{}",
                        activeProtocols[ConnectionType.WIFI.ordinal()], activeExplicitWifiProto[0],
                        activeProtocols[ConnectionType.CELLULAR.ordinal()], activeExplicitCellularProto[0]);

                setActiveProtocols(activeExplicitWifiProto[0], activeExplicitCellularProto[0]);
            }

            activeConfig = dnsProtocolConfig[0];
        }
    }

    public final void checkExplicitProtocols() {
        // Does nothing when checking is turned off in Preconditions2; otherwise it only feeds
        // checkFormatted.
        if (!Preconditions2.isCheckingEnabled()) {
            return;
        }

        final InetHelper.DnsProtocol[] activeExplicitWifiProto = new InetHelper.DnsProtocol[1];
        final InetHelper.DnsProtocol[] activeExplicitCellularProto = new InetHelper.DnsProtocol[1];
        fillActiveProtocols(activeExplicitWifiProto, activeExplicitCellularProto, new DnsProtocolConfig[]{null});

        boolean isOK = true;
        // A difference counts only for networks networkMonitor reports as supported. It fails once
        // at least 5000 ms have passed since cacheManager's last check and either blocking is on
        // with at least one protocol stored, or blocking is off with none stored. For example,
        // 6000 ms since the check, blocking on and a wifi protocol stored gives isOK false.
        if (activeExplicitWifiProto[0] != this.activeProtocols[ConnectionType.WIFI.ordinal()] && networkMonitor.isSupported(ConnectionType.WIFI)
                || activeExplicitCellularProto[0] != this.activeProtocols[ConnectionType.CELLULAR.ordinal()] && networkMonitor.isSupported(ConnectionType.CELLULAR)) {
            // A mismatch is tolerated shortly after a check, or when the blocking state matches the protocol state
            isOK = !(System.currentTimeMillis() - cacheManager.getLastCheckedTime() >= 5000
                    && (settings.isBlockOn() ||
                    (this.activeProtocols[ConnectionType.WIFI.ordinal()] == null &&
                            this.activeProtocols[ConnectionType.CELLULAR.ordinal()] == null))
                    && (!settings.isBlockOn() ||
                    this.activeProtocols[ConnectionType.WIFI.ordinal()] != null ||
                    this.activeProtocols[ConnectionType.CELLULAR.ordinal()] != null));
        }

        Preconditions2.checkFormatted(isOK, "Unexpected explicit DNS protocol mismatch:"
                        + " wifi: expected {} was {}"
                        + " cell: expected {} was {}",
                activeExplicitWifiProto[0], this.activeProtocols[ConnectionType.WIFI.ordinal()],
                activeExplicitCellularProto[0], this.activeProtocols[ConnectionType.CELLULAR.ordinal()]);
    }

    /**
     * Both factories take the preference API and the current connection's network type. A
     * NotFoundException from either is turned into all-null protocols by fillActiveProtocols.
     */
    public final DnsProtocolConfig loadConfig() throws NotFoundException {
        if (useOverrideServer) {
            return DnsProtocolConfig.getDnsProtocolConfigOverrideServer(
                    resolver, cacheManager.getCurrentConnection().getNetworkType());
        } else {
            return DnsProtocolConfig.getDnsProtocolConfig(
                    resolver, cacheManager.getCurrentConnection().getNetworkType());
        }
    }
}
