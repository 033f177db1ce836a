/*
 * Routes outgoing connections between Wi-Fi and cellular and rewrites destinations for DNS64/NAT64
 * networks. Two Dns64Manager sub-handlers, one per connection type, sit in an array indexed by
 * enum ordinal, and lifecycle and preference events are passed on to both. selectConnection lets
 * the parent pick a type. translateAddress then unwraps any NAT64-mapped address and, when IPv4 is
 * not routable on that type, synthesizes an IPv6 address through that type's sub-handler. When the
 * destination is a real IPv6 address that the chosen type cannot route, it falls back to the other
 * type if a socket can be bound there.
 */
package app.dns;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.manager.BondingConnectionManager;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.Platform;
import com.velledex.utilities.exceptions.InvalidInputException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.net.InetHelper;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import client.ClientContext;
import app.accounts.VpnManager;
import app.cache2.NetworkStateTracker;
import app.cache3.CacheSettings;
import app.core.ConnectionInfo;
import app.core.NetworkTrafficRedirectingListener;
import app.core.PreferenceApi;
import app.core.PrefKey;
import app.core.Preconditions2;
import app.core.VpnController;
import app.dcp.AddressResolver;
import app.dcp.PendingRequest;

/**
 * Keeps a DNS64 manager per connection type and maps destination
 * addresses to the selected connection type
 */
public abstract class ConnectionTypeRouter extends BondingConnectionManager
        implements Dns64ManagerProvider, NetworkTrafficRedirectingListener
{
    FeatureManager cache;
    ClientContext networkInfo;

    /**
     * Holds exactly two entries after construction, WIFI at index 0 and CELLULAR at index 1. It is
     * null until the constructor body assigns it, which is why the redirect-state callback checks
     * for null.
     */
    Dns64Listener[] subHandlers;

    public ConnectionTypeRouter(
            final PreferenceApi prefs,
            final NetworkStateTracker networkTracker,
            final FeatureManager cacheCtrl,
            final VpnController vpnCtrl,
            final ClientContext networkInfo,
            final DnsResolverPool factory,
            final CacheSettings systemCacheSettings)
    {
        super(prefs, networkTracker, vpnCtrl, systemCacheSettings);
        // Construction fails on Apple platforms; only other platforms build resolvers through the
        // DnsResolverPool passed in here.
        Preconditions2.check(
                !Platform.isApple(),
                "Only non-apple platforms use default ResolverFactory");

        this.cache = cacheCtrl;
        this.networkInfo = networkInfo;

        // The array below is indexed by ordinal, so this check ties index 0 to WIFI and index 1 to
        // CELLULAR. Reordering the enum would trip the check instead of silently swapping
        // handlers.
        Preconditions2.check(ConnectionType.WIFI.ordinal() == 0 && ConnectionType.CELLULAR.ordinal() == 1);

        // subhandlers are indexed by connection type ordinal
        subHandlers = new Dns64Listener[] {
                new Dns64Manager(
                        ConnectionType.WIFI,
                        this,
                        prefs,
                        networkTracker,
                        cacheCtrl,
                        factory,
                        networkInfo),
                new Dns64Manager(
                        ConnectionType.CELLULAR,
                        this,
                        prefs,
                        networkTracker,
                        cacheCtrl,
                        factory,
                        networkInfo),
        };
    }

    @Override
    public void handleSession(
            final PrefKey key,
            final ValidAddressListener request)
    {
        // Forwards the preference key and listener to every sub-handler's onPreferenceChange,
        // Wi-Fi first, then cellular.
        for (Dns64Listener hh : this.subHandlers) {
            hh.onPreferenceChange(key, request);
        }
    }

    @Override
    public void removeSession(
            final ValidAddressListener request)
    {
        // Passes the listener to onStart on every sub-handler.
        for (Dns64Listener hh : this.subHandlers) {
            hh.onStart(request);
        }
    }

    @Override
    public void handleEvent(
            final VpnManager manager)
    {
        // Both sub-handlers receive the same VpnManager.
        for (Dns64Listener hh : this.subHandlers) {
            hh.setSessionManager(manager);
        }
    }

    @Override
    public Dns64Listener getSubHandler(
            final ConnectionType connectionType)
            throws InvalidInputException
    {
        // Every type that ConnectionInfo classes as cellular shares the single cellular
        // sub-handler. WIFI has its own, and any other type is rejected with
        // InvalidInputException.
        if (ConnectionInfo.isCellularType(connectionType)) {
            return this.subHandlers[ConnectionType.CELLULAR.ordinal()];
        }
        else if (connectionType == ConnectionType.WIFI) {
            return this.subHandlers[ConnectionType.WIFI.ordinal()];
        }
        throw new InvalidInputException("Unsupported connection type " + connectionType);
    }

    @Override
    public Dns64Listener getActive()
            throws NotFoundException
    {
        return getCurrentSubHandler();
    }

    @Override
    public Dns64Listener findHandler(
            final ConnectionType connectionType)
            throws InvalidInputException
    {
        return getSubHandler(connectionType);
    }

    @Override
    public Dns64Listener getCurrentSubHandler()
            throws NotFoundException
    {
        try {
            // Looks up the sub-handler for the type connDetailsManager reports right now. An
            // unsupported type becomes NotFoundException, so callers of this method see only one
            // failure type.
            return getSubHandler(connDetailsManager.getConnectionType());
        }
        catch (InvalidInputException e) {
            throw new NotFoundException(e);
        }
    }

    @Override
    public boolean isAvailable(ConnectionType connectionType)
    {
        try {
            // A connection type counts as available only when its sub-handler currently holds
            // network prefixes. An unsupported type logs a warning and yields false instead of
            // throwing.
            return getSubHandler(connectionType).hasNetworkPrefixes();
        }
        catch (InvalidInputException e) {
            Preconditions2.warn("Invalid connectionType {}", connectionType);
            return false;
        }
    }

    /**
     * Returns a destination reachable on the given type, keeping the port. An address under either
     * sub-handler's prefix is first reduced to its IPv4 form, so a destination synthesized for one
     * type can be synthesized again for another. A routable address is returned as is. A
     * non-routable real IPv6 address throws InvalidInputException. A non-routable IPv4 address is
     * synthesized into IPv6 by that type's sub-handler.
     */
    public InetSocketAddress translateAddress(
            InetSocketAddress originalDest,
            ConnectionType desiredConnectionType)
            throws InvalidInputException
    {
        InetAddress addr = originalDest.getAddress();

        // if the addr is already mapped, then extract the ipv4 address
        if (addr instanceof Inet6Address && isNat64Mapped((Inet6Address) addr)) {
            addr = InetHelper.extractIpv4((Inet6Address) addr);
        }
        // if the address is routable, return it
        if (isRoutable(addr, desiredConnectionType)) {
            return new InetSocketAddress(addr, originalDest.getPort());
        }
        // a real ipv6 address cannot be mapped
        else if (addr instanceof Inet6Address) {
            throw new InvalidInputException(
                    "Real ipv6 " + addr + " not supported by " + desiredConnectionType);
        }
        // otherwise it is an ipv4 address, so synthesize a connection-type-specific IPv6 mapped address
        else {
            LOGGER.debug("DNS64: updating addr {}/{} for {}",
                    originalDest,
                    addr,
                    desiredConnectionType);

            try {
                InetAddress newIpv6 = getSubHandler(desiredConnectionType)
                        .synthesizeAddress((Inet4Address) addr);
                Preconditions2.check(newIpv6 instanceof Inet6Address);
                return new InetSocketAddress(newIpv6, originalDest.getPort());
            }
            catch (NotFoundException e) {
                LOGGER.warn("DNS64: cannot update addr {} for {}: {}",
                        originalDest,
                        desiredConnectionType,
                        e.getMessage());
                // Without a prefix there is nothing to map to, so the caller gets the unmodified
                // destination and selectConnection does not fire the translated-address hook.
                return originalDest;
            }
        }
    }

    /**
     * Returns whether the address family of the address is allowed on the
     * specified connection type
     */
    public boolean isRoutable(
            final InetAddress addr,
            final ConnectionType desiredConnectionType)
    {
        // The family check compares addr with the valid address the shared VPN platform provider
        // holds for that connection type. If no such address exists, NotFoundException makes the
        // address count as not routable.
        try {
            return InetHelper.isAllowedFamily(addr,
                    SharedVpnPlatformProvider.getInstance().getValidAddressOrThrow(false, desiredConnectionType));
        }
        catch (NotFoundException e) {
            return false;
        }
    }

    @Override
    public void onNetworkTrafficRedirectingStateChange(NetworkTrafficRedirectingState state)
    {
        // guard against case when properties change before connection manager is initialized
        if (subHandlers != null) {
            for (Dns64Listener hh : subHandlers) {
                hh.onNetworkTrafficRedirectingStateChange(state);
            }
        }
    }

    @Override
    public ConnectionType selectConnection(
            final PendingRequest request,
            final InetSocketAddress[] addresses,
            final AddressResolver addrs,
            final boolean[] ipv4,
            final boolean[] ipv6)
            throws IOException
    {
        // The parent class picks the type. This method only adjusts the destination or, for an
        // unroutable real IPv6 address, may swap to the other type.
        ConnectionType connType = super.selectConnection(request, addresses, addrs, ipv4, ipv6);
        InetSocketAddress mappedDest;
        try {
            // always update this mapping for connection type, if needed
            mappedDest = translateAddress(addresses[0], connType);

            // addresses[0] is replaced in place, so the caller connects to the translated
            // destination. The hook runs only when translation actually changed it.
            if (!mappedDest.equals(addresses[0])) {
                addresses[0] = mappedDest;
                onAddressTranslated(mappedDest, connType, request);
            }
        }
        catch (InvalidInputException e) {
            // The expected cause here is a real IPv6 destination, which must not lie under either
            // sub-handler's prefix.
            Preconditions2.check(!isNat64Mapped((Inet6Address) addresses[0].getAddress()));
            // try the other connection type if the address is not supported by the requested one
            ConnectionType otherType = connType == ConnectionType.WIFI ? ConnectionType.CELLULAR : ConnectionType.WIFI;
            // The switch happens only if the other type can route the address and matchSocket
            // succeeds for this request's socket provider. Otherwise the first choice is kept and
            // the failure is logged; on either branch addresses[0] is left untranslated.
            if (isRoutable(addresses[0].getAddress(), otherType)) {
                if (matchSocket(request.getSocketProvider(), otherType, request.getId())) {
                    LOGGER.warn("Bind fallback: id={} {} => {} for dest={}",
                            request.getId(),
                            connType,
                            otherType,
                            addresses[0]);
                    connType = otherType;
                }
                else {
                    LOGGER.warn("Bind fallback failed: id={} couldn't bind {}, using {} for dest={}",
                            request.getId(),
                            otherType,
                            connType,
                            addresses[0]);
                }
            }
        }

        return connType;
    }

    /**
     * True when any sub-handler's network prefix matches the address, meaning it was synthesized
     * from an IPv4 address for one of the two connection types.
     */
    private boolean isNat64Mapped(
            final Inet6Address address)
    {
        for (Dns64Listener handler : this.subHandlers) {
            if (handler.matchesNetworkPrefix(address)) {
                return true;
            }
        }
        return false;
    }

    /** called after the destination address was translated; subclasses may override */
    public void onAddressTranslated(
            InetSocketAddress newDest,
            ConnectionType desiredConnectionType,
            PendingRequest pr)
    {
    }

    @Override
    public void stop()
    {
        for (Dns64Listener handler : subHandlers) {
            handler.stop();
        }
    }
}
