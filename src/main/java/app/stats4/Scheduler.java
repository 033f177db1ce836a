package app.stats4;

/**
 * The DNS statistics an MMC session hands out (MmcSession.getScheduler); DnsStatisticsSnapshot is
 * the one the DNS statistics collector builds.
 */
public interface Scheduler {
}
