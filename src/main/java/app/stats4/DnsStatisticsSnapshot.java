package app.stats4;

/**
 * DNS statistics at one moment (DnsStatsCollector.getScheduler): time covered and off network,
 * response times, request and block counts, the error counts by kind, when counting started, and
 * for each timed source (DNS probes, DNS queries, DoT probes, DoT queries, proxy probes) its total,
 * its untimed or failed count and its timing tiers.
 */
public class DnsStatisticsSnapshot implements Scheduler {
    public final long elapsedMillis;
    public final long offnetMillis;
    public final long responseTimeTotal;
    public final long explicitServerTime;
    public final long requestCount;
    public final long blockCount;
    public final long truncatedCount;
    public final long formatErrorCount;
    public final long serverErrorCount;
    public final long notImplementedCount;
    public final long unknownErrorCount;
    public final long statsStartTime;
    public final long collectionStartMillis;
    public final TimedValues dnsProbes;
    public final TimedValues dnsQueries;
    public final TimedValues dotProbes;
    public final TimedValues dotQueries;
    public final TimedValues proxyProbes;

    public DnsStatisticsSnapshot(long elapsedMillis, long offnetMillis, long responseTimeTotal,
            long explicitServerTime, long requestCount, long blockCount, long truncatedCount,
            long formatErrorCount, long serverErrorCount, long notImplementedCount, long unknownErrorCount,
            long statsStartTime, long collectionStartMillis, TimedValues dnsProbes, TimedValues dnsQueries,
            TimedValues dotProbes, TimedValues dotQueries, TimedValues proxyProbes) {
        this.elapsedMillis = elapsedMillis;
        this.offnetMillis = offnetMillis;
        this.responseTimeTotal = responseTimeTotal;
        this.explicitServerTime = explicitServerTime;
        this.requestCount = requestCount;
        this.blockCount = blockCount;
        this.truncatedCount = truncatedCount;
        this.formatErrorCount = formatErrorCount;
        this.serverErrorCount = serverErrorCount;
        this.notImplementedCount = notImplementedCount;
        this.unknownErrorCount = unknownErrorCount;
        this.statsStartTime = statsStartTime;
        this.collectionStartMillis = collectionStartMillis;
        this.dnsProbes = dnsProbes;
        this.dnsQueries = dnsQueries;
        this.dotProbes = dotProbes;
        this.dotQueries = dotQueries;
        this.proxyProbes = proxyProbes;
    }

}
