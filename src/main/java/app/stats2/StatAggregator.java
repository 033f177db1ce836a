package app.stats2;

import com.velledex.utilities.logging.MoboLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

import session.SessionInfo;

/**
 * Folds session stats for one domain into per-request, per-tunnel and, if perServer, per-server
 * aggregates.
 */
public class StatAggregator {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(StatAggregator.class.getName());

    public final Map<RequestStatKey, StatAggregate> requestAggregates = new HashMap<RequestStatKey, StatAggregate>();

    public final Map<DomainStatKey, StatAggregate> serverAggregates = new HashMap<DomainStatKey, StatAggregate>();

    public final Map<RequestStatKey, StatAggregate> tunnelAggregates = new HashMap<RequestStatKey, StatAggregate>();

    public final String domain;

    public final boolean perServer;

    public StatAggregator(String domain, boolean perServer) {
        this.domain = domain;
        this.perServer = perServer;
    }

    /**
     * Stats from another domain are logged and skipped; the return value is the input size,
     * including skipped ones.
     */
    public int aggregate(List<SessionInfo> stats) {
        for (SessionInfo stat : stats) {
            if (!stat.getDomain().equals(domain)) {
                logger.info("Invalid stat: expected domain=" + domain + " stat domain=" + stat.getDomain());
                continue;
            }

            // A stat with an expire date counts only as a tunnel and never reaches request or
            // server aggregates.
            if (stat.getExpireDate() != null) {
                addTunnel(stat);
                continue;
            }
            addRequest(stat);
            if (perServer) {
                addServer(stat);
            }
        }
        return stats.size();
    }

    public final void addRequest(SessionInfo stat) {
        RequestStatKey key = new RequestStatKey(stat);

        synchronized (requestAggregates) {
            StatAggregate existingAggregate = requestAggregates.get(key);
            // Reuses the aggregate stored under an equal key, so sessions with equal keys add up
            // into one StatAggregate.
            StatAggregate aggregate = existingAggregate != null ? existingAggregate : new StatAggregate();
            aggregate.accumulate(stat);
            requestAggregates.put(key, aggregate);
        }
    }

    public final void addTunnel(SessionInfo stat) {
        RequestStatKey key = new RequestStatKey(stat);

        synchronized (tunnelAggregates) {
            StatAggregate existingAggregate = tunnelAggregates.get(key);
            StatAggregate aggregate = existingAggregate != null ? existingAggregate : new StatAggregate();
            aggregate.accumulate(stat);
            tunnelAggregates.put(key, aggregate);
        }
    }

    public final void addServer(SessionInfo stat) {
        // Only stats with isSecure true get a per-server aggregate.
        if (!stat.isSecure()) {
            return;
        }

        DomainStatKey key = new DomainStatKey(stat);

        synchronized (serverAggregates) {
            StatAggregate existingAggregate = serverAggregates.get(key);
            StatAggregate aggregate = existingAggregate != null ? existingAggregate : new StatAggregate();
            aggregate.accumulate(stat);
            serverAggregates.put(key, aggregate);
        }
    }

    /**
     * Returns the live map, not a copy; callers see later adds and must lock it to iterate safely
     * during them.
     */
    public Map<RequestStatKey, StatAggregate> getRequestAggregates() {
        return requestAggregates;
    }

    public Map<RequestStatKey, StatAggregate> getTunnelAggregates() {
        return tunnelAggregates;
    }

    public Map<DomainStatKey, StatAggregate> getServerAggregates() {
        return serverAggregates;
    }

}
