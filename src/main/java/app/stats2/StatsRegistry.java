package app.stats2;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Process-wide buckets of aggregates waiting to be collected: per-request, per-domain and cached,
 * each guarded by its own map lock.
 */
public enum StatsRegistry {

    INSTANCE;

    public final Map<RequestStatKey, List<StatAggregate>> requestAggregates = new HashMap<RequestStatKey, List<StatAggregate>>();

    public final Map<DomainStatKey, List<StatAggregate>> domainAggregates = new HashMap<DomainStatKey, List<StatAggregate>>();

    public final Map<RequestStatKey, List<StatAggregate>> cachedAggregates = new HashMap<RequestStatKey, List<StatAggregate>>();

    /**
     * Hands back the current per-request lists and empties the registry in one locked step, so
     * adds made after this go to the next drain.
     */
    public Map<RequestStatKey, List<StatAggregate>> drainRequests() {
        Map<RequestStatKey, List<StatAggregate>> list = new HashMap<RequestStatKey, List<StatAggregate>>();

        synchronized (requestAggregates) {
            for (Map.Entry<RequestStatKey, List<StatAggregate>> entry : requestAggregates.entrySet()) {
                list.put(entry.getKey(), entry.getValue());
            }

            requestAggregates.clear();
        }

        return list;
    }

    /**
     * Same drain as drainRequests, for the cached map.
     */
    public Map<RequestStatKey, List<StatAggregate>> drainCached() {
        Map<RequestStatKey, List<StatAggregate>> list = new HashMap<RequestStatKey, List<StatAggregate>>();

        synchronized (cachedAggregates) {
            for (Map.Entry<RequestStatKey, List<StatAggregate>> entry : cachedAggregates.entrySet()) {
                list.put(entry.getKey(), entry.getValue());
            }

            cachedAggregates.clear();
        }

        return list;
    }

    /**
     * Same drain as drainRequests, for the per-domain map.
     */
    public Map<DomainStatKey, List<StatAggregate>> drainDomains() {
        Map<DomainStatKey, List<StatAggregate>> list = new HashMap<DomainStatKey, List<StatAggregate>>();

        synchronized (domainAggregates) {
            for (Map.Entry<DomainStatKey, List<StatAggregate>> entry : domainAggregates.entrySet()) {
                list.put(entry.getKey(), entry.getValue());
            }

            domainAggregates.clear();
        }

        return list;
    }

    /**
     * Merges request and cached aggregates without clearing either map, so the same data comes
     * back on a later drain.
     */
    public Map<RequestStatKey, List<StatAggregate>> drainAll() {
        Map<RequestStatKey, List<StatAggregate>> list = new HashMap<RequestStatKey, List<StatAggregate>>();

        // Each lock is held for its own copy only; the two maps are not read as one consistent
        // snapshot.
        synchronized (requestAggregates) {
            for (Map.Entry<RequestStatKey, List<StatAggregate>> entry : requestAggregates.entrySet()) {
                list.put(entry.getKey(), entry.getValue());
            }
        }

        synchronized (cachedAggregates) {
            for (Map.Entry<RequestStatKey, List<StatAggregate>> entry : cachedAggregates.entrySet()) {
                RequestStatKey key = entry.getKey();
                List<StatAggregate> cachedList = entry.getValue();

                List<StatAggregate> existing = list.get(key);
                if (cachedList != null && existing != null) {
                    // Request items are appended to a copy of the cached list; the list held by
                    // cachedAggregates is not changed.
                    cachedList = new LinkedList<StatAggregate>(cachedList);
                    cachedList.addAll(existing);
                }
                list.put(key, cachedList);
            }
        }

        return list;
    }

    /**
     * What the statistics report reads: the request and cached aggregates of each key in a new
     * list, leaving both maps and their lists as they are.
     */
    public Map<RequestStatKey, List<StatAggregate>> getStatsByKey() {
        Map<RequestStatKey, List<StatAggregate>> list = new HashMap<RequestStatKey, List<StatAggregate>>();
        synchronized (requestAggregates) {
            for (Map.Entry<RequestStatKey, List<StatAggregate>> entry : requestAggregates.entrySet()) {
                list.put(entry.getKey(), new LinkedList<StatAggregate>(entry.getValue()));
            }
        }
        synchronized (cachedAggregates) {
            for (Map.Entry<RequestStatKey, List<StatAggregate>> entry : cachedAggregates.entrySet()) {
                List<StatAggregate> existing = list.get(entry.getKey());
                if (existing == null) {
                    list.put(entry.getKey(), new LinkedList<StatAggregate>(entry.getValue()));
                } else {
                    existing.addAll(entry.getValue());
                }
            }
        }
        return list;
    }

    /**
     * Each key is locked on its own, so a drain running meanwhile can take part of one call's
     * entries.
     */
    public void addRequests(Map<RequestStatKey, StatAggregate> requests) {
        for (Map.Entry<RequestStatKey, StatAggregate> requestAggregate : requests.entrySet()) {
            RequestStatKey key = requestAggregate.getKey();
            synchronized (requestAggregates) {
                List<StatAggregate> aggregateList = requestAggregates.get(key);
                if (aggregateList == null) {
                    aggregateList = new LinkedList<StatAggregate>();
                }
                aggregateList.add(requestAggregate.getValue());
                requestAggregates.put(key, aggregateList);
            }
        }
    }

    public void addDomains(Map<DomainStatKey, StatAggregate> domains) {
        for (Map.Entry<DomainStatKey, StatAggregate> aggregate : domains.entrySet()) {
            DomainStatKey key = aggregate.getKey();
            synchronized (domainAggregates) {
                List<StatAggregate> aggregateList = domainAggregates.get(key);
                if (aggregateList == null) {
                    aggregateList = new LinkedList<StatAggregate>();
                }
                aggregateList.add(aggregate.getValue());
                domainAggregates.put(key, aggregateList);
            }
        }
    }

    public void addCached(Map<RequestStatKey, StatAggregate> requests) {
        for (Map.Entry<RequestStatKey, StatAggregate> requestAggregate : requests.entrySet()) {
            RequestStatKey key = requestAggregate.getKey();
            synchronized (cachedAggregates) {
                List<StatAggregate> aggregateList = this.cachedAggregates.get(key);
                if (aggregateList == null) {
                    aggregateList = new LinkedList<StatAggregate>();
                }
                aggregateList.add(requestAggregate.getValue());
                this.cachedAggregates.put(key, aggregateList);
            }
        }
    }

    /**
     * Counts keys across the three maps, not the aggregates in their lists; reads are unlocked.
     */
    public int size() {
        return this.requestAggregates.size() + this.domainAggregates.size() + this.cachedAggregates.size();
    }
}
