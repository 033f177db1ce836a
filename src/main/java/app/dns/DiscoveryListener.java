/*
 * Receives the result of one asynchronous ipv4only.arpa AAAA discovery query and moves the
 * Dns64Manager's discovery run forward. Any response ends the run as a success, whether or not it
 * has answers: prefixes taken from AAAA answers go into the run's shared set and TTL tracker, and
 * then replace the manager's prefixes. An exception moves on to the next server through the shared
 * iterator. When no servers are left, the run is retried at once until three runs have been
 * exhausted, then ends as NOTFOUND or retries after the manager's retry delay. Each state change
 * happens under the manager's networkPrefixes lock.
 */
package app.dns;

import com.velledex.utilities.exceptions.NotFoundException;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.Message;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverListener;
import org.xbill.DNS.Section;

import app.core.AddressValidity;
import app.core.TaskScheduler;

public class DiscoveryListener implements ResolverListener {

    public final Dns64Manager manager;
    public final String serverAddress;
    /**
     * Shared by every listener of one discovery run; -1 means no AAAA answer has been seen yet,
     * otherwise it holds the lowest TTL seen, in seconds.
     */
    public final AtomicLong minTtl;
    public final Set<Inet6Address> prefixes;
    /**
     * The same iterator is used across the whole run, so each failure hands the next untried
     * server to the following query.
     */
    public final Iterator<InetAddress> serverIterator;
    /**
     * Number of servers handed off before this one in the run; it grows by one only when moving to
     * the next server.
     */
    public final int attempt;
    public final ValidAddressListener listener;

    public DiscoveryListener(
            Dns64Manager manager,
            String serverAddress,
            AtomicLong minTtl,
            Set<Inet6Address> prefixes,
            Iterator<InetAddress> serverIterator,
            int attempt,
            ValidAddressListener listener
    ) {
        this.manager = manager;
        this.serverAddress = serverAddress;
        this.minTtl = minTtl;
        this.prefixes = prefixes;
        this.serverIterator = serverIterator;
        this.attempt = attempt;
        this.listener = listener;
    }

    /**
     * A null exception is the success signal from receiveMessage. A non-null one tries the next
     * server or, when none is left, ends the run as exhausted.
     */
    public final void onQueryFailed(Exception e) {
        if (e != null) {
            if (serverIterator.hasNext()) {
                Dns64Manager.getLogger().warn("DNS64: discovery trying next server");
                Dns64Manager.continueDiscovery(manager, serverIterator, prefixes, minTtl, attempt + 1, listener);
            } else {
                onDiscoveryExhausted();
            }
        } else {
            onDiscoverySucceeded();
        }
    }

    public final void onDiscoveryExhausted() {
        // Setting UNKNOWN lets the next tryStartDiscovery go ahead instead of seeing a run still
        // in progress.
        synchronized (Dns64Manager.getNetworkPrefixes(manager)) {
            Dns64Manager.setDiscoveryState(manager, Dns64Manager.DiscoveryState.UNKNOWN);
            Dns64Manager.incrementDiscoveryAttempts(manager);
            // After the first and second exhausted runs the count is 1 and then 2, so discovery
            // restarts at once. The third run makes it 3 and falls through to the address check
            // below.
            if (Dns64Manager.getDiscoveryAttempts(manager) < 3) {
                // retry immediately
                TaskScheduler.INSTANCE.scheduleNow(new RetryDiscoveryTask(this));
            }
            else {
                try {
                    final AddressValidity validAddr =
                            listener.getValidAddressOrThrow(true, Dns64Manager.getConnectionType(manager));
                    // If the network is no longer IPv6-only, the listener receives the new
                    // validity and the run ends as NOTFOUND below.
                    if (!validAddr.hasIpv6() || validAddr.hasIpv4()) {
                        // IPv6-only connection was lost
                        listener.onValidAddressChange(Dns64Manager.getConnectionType(manager), validAddr);
                    } else {
                        Dns64Manager.getLogger().warn("DNS64: {} network discovery failed, retrying in {} MS",
                                Dns64Manager.getConnectionType(manager), Dns64Manager.getRetryDelayMs());
                        TaskScheduler.INSTANCE.scheduleDelayed(new RetryRefreshTask(this),
                                Dns64Manager.getRetryDelayMs());
                        // Returning here keeps the count at three or more, so later exhausted runs
                        // skip the immediate retries and come straight back to this check until a
                        // run succeeds or the prefixes are cleared.
                        return;
                    }
                } catch (NotFoundException e) {
                    // Should not happen -- A connection with received DNS servers
                    //                      should have an IP address
                }
                // Also reached after a NotFoundException, so the run still ends as NOTFOUND with
                // the count reset.
                Dns64Manager.setDiscoveryAttempts(manager, 0);
                Dns64Manager.getLogger().warn("DNS64: {} network discovery failed",
                        Dns64Manager.getConnectionType(manager));
                Dns64Manager.setDiscoveryState(manager, Dns64Manager.DiscoveryState.NOTFOUND);
            }
        }
    }

    @Override
    public void receiveMessage(Object id, Message m) {
        try {
            Record[] records = m.getSectionArray(Section.ANSWER);
            if (records.length > 0) {
                for (Record record : records) {
                    Dns64Manager.getLogger().info(
                            "DNS64: {} {} discovered {}",
                            Dns64Manager.getConnectionType(manager), serverAddress, record);
                    if (record instanceof AAAARecord) {
                        AAAARecord aaaaRecord = (AAAARecord) record;
                        byte[] ipv6Addr = aaaaRecord.getAddress().getAddress();
                        final long ttl = aaaaRecord.getTTL();
                        // Keeps the smallest TTL across all AAAA answers and all servers of the
                        // run.
                        if (minTtl.get() == -1 || minTtl.get() > ttl) {
                            minTtl.set(ttl);
                        }
                        // Well-known addresses are tried in order, and the first one embedded in
                        // the answer supplies the prefix, so each AAAA answer adds at most one
                        // prefix. A mismatch only logs and moves on to the next address.
                        for (Inet4Address ipv4Wkn : Dns64Manager.getWellKnownAddresses()) {
                            try {
                                final Inet6Address prefix = Dns64Manager.getNetworkPrefix(
                                        (Inet6Address) InetAddress.getByAddress(ipv6Addr), ipv4Wkn);
                                prefixes.add(prefix);
                                Dns64Manager.getLogger().info("DNS64: {} added prefix {} found for {}",
                                        Dns64Manager.getConnectionType(manager), prefix, ipv4Wkn);
                                break;
                            } catch (UnknownHostException e) {
                                Dns64Manager.getLogger().warn("DNS64: {} Invalid address returned: {}",
                                        Dns64Manager.getConnectionType(manager), e.getMessage());
                            } catch (NotFoundException e) {
                                // This prefix does not have the embedded IP
                                Dns64Manager.getLogger().debug("DNS64: {} not an IPv6 prefix: {}",
                                        Dns64Manager.getConnectionType(manager), e.getMessage());
                            }
                        }
                    }
                }
            } else {
                Dns64Manager.getLogger().warn("DNS64: {} {} returned no records rcode={}",
                        Dns64Manager.getConnectionType(manager), serverAddress, m.getRcode());
            }
        } finally {
            // Any response ends the run as a success, even one with no answers or one whose
            // processing throws. With no AAAA answers the prefix set stays empty and still
            // replaces the manager's prefixes.
            onQueryFailed(null);
        }
    }

    @Override
    public void handleException(Object id, Exception e) {
        Dns64Manager.getLogger().warn("DNS64: {} id={} exception={}", Dns64Manager.getConnectionType(manager), id, e);
        onQueryFailed(e);
    }

    public void messageCreated(Message m) {
        Dns64Manager.getLogger().debug("DNS64: {} created {}", Dns64Manager.getConnectionType(manager), m);
    }

    public final void onDiscoverySucceeded() {
        // The clear and refill happen under the lock, so readers that copy the set under the same
        // lock never see it half-filled.
        synchronized (Dns64Manager.getNetworkPrefixes(manager)) {
            Dns64Manager.setDiscoveryState(manager, Dns64Manager.DiscoveryState.DISCOVERED);
            Dns64Manager.setDiscoveryAttempts(manager, 0);
            Dns64Manager.getNetworkPrefixes(manager).clear();
            Dns64Manager.getNetworkPrefixes(manager).addAll(prefixes);
        }

        // No refresh is scheduled when no AAAA answer supplied a TTL.
        if (minTtl.get() != -1) {
            Dns64Manager.scheduleRefreshFor(manager, minTtl.get(), listener);
        }
        // The listener is called after the lock is released and receives this run's own set.
        listener.onDns64PrefixesDiscovered(prefixes, Dns64Manager.getConnectionType(manager));

        Dns64Manager.getLogger().warn("DNS64: {} new network prefixes: {} TTL: {}",
                Dns64Manager.getConnectionType(manager), prefixes, minTtl);
    }
}
