package app.dns;

import com.velledex.web.net.DnsRouteMap;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The DNS64 queries on their way upstream: each client query id (local id) gets a route with an id
 * of its own on the wire (remote id); the A query DNS64 sends in front of a lone AAAA query keeps
 * the client's id, so both go out under one route and the route waits for both replies. A reply
 * is found by its remote id and handed back under the local id.
 */
public class PendingQueryTable {

    private final Map<Integer, DnsRouteMap.Route> byRemoteId = new HashMap<>();
    private final Map<Integer, DnsRouteMap.Route> byLocalId = new HashMap<>();
    /** Replies still expected, by local id. */
    private final Map<Integer, Integer> pendingReplies = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    /**
     * The route of the client query {@code localId}; a new one gets a remote id not in use. Each
     * call is one more query sent under the route (one more reply expected).
     */
    public synchronized DnsRouteMap.Route lookupRoute(int localId) {
        DnsRouteMap.Route route = byLocalId.get(localId);
        if (route == null) {
            int remoteId;
            do {
                remoteId = random.nextInt(0x10000);
            } while (byRemoteId.containsKey(remoteId));
            route = new DnsRouteMap.Route(localId, remoteId, null, null, false, null);
            byLocalId.put(localId, route);
            byRemoteId.put(remoteId, route);
        }
        Integer pending = pendingReplies.get(localId);
        pendingReplies.put(localId, pending == null ? 1 : pending + 1);
        return route;
    }

    /** The route of a reply with the wire id {@code remoteId}, or null. */
    public synchronized DnsRouteMap.Route findRoute(int remoteId) {
        return byRemoteId.get(remoteId);
    }

    /** One reply of the route {@code remoteId} arrived; the route goes when no other is expected. */
    public synchronized void removeRoute(int remoteId) {
        DnsRouteMap.Route route = byRemoteId.get(remoteId);
        if (route == null) {
            return;
        }
        Integer pending = pendingReplies.get(route.localId);
        int left = pending == null ? 0 : pending - 1;
        if (left > 0) {
            pendingReplies.put(route.localId, left);
        } else {
            forget(route);
        }
    }

    /** Whether a reply without addresses for {@code localId} may be dropped: another reply is still expected. */
    public synchronized boolean shouldDrop(int localId) {
        Integer pending = pendingReplies.get(localId);
        return pending != null && pending > 0;
    }

    /** The reply on the side {@code primary} (or the other) was handed back. */
    public synchronized void completeRoute(DnsRouteMap.Route route, boolean primary) {
        if (primary) {
            route.markPrimaryReceived();
        } else {
            route.markSecondaryReceived();
        }
    }

    /**
     * Drops the route of {@code remoteId} altogether (its replies will not come).
     *
     * @return the remote ids dropped, or null when there was no route
     */
    public synchronized List<Integer> takeRemoteIds(int remoteId) {
        DnsRouteMap.Route route = byRemoteId.get(remoteId);
        if (route == null) {
            return null;
        }
        forget(route);
        return Collections.singletonList(remoteId);
    }

    private void forget(DnsRouteMap.Route route) {
        byRemoteId.remove(route.remoteId);
        byLocalId.remove(route.localId);
        pendingReplies.remove(route.localId);
    }

    public synchronized int size() {
        return byRemoteId.size();
    }
}
