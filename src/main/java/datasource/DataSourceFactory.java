package datasource;

import dataaccess.NetworkAccessPointStore;
import dataaccess.ProductStore;
import dataaccess.ResponseHashDataSource;
import dataaccess.ServerQuotaStore;
import datasources.DomainCache;

/**
 * The data sources over the data-usage database (datausage.db): usage statistics per request,
 * domain, resource, user (day) and month, response hashes, products and licences, Wi-Fi sessions
 * and dead zones, network access points, server quota and the DNS statistics. The get methods hand
 * out one shared source each; the create methods a new source for a caller that keeps its own
 * connection (the aggregator on its thread).
 */
public interface DataSourceFactory {

    // ---- per-day user statistics and their monthly roll-up

    TrafficTotals getUserStatisticDataSource();

    TrafficTotals getMonthlyStatisticDataSource();

    /** The user (per day) statistics, the primary totals of the usage screens. */
    default TrafficTotals getPrimaryTotals() {
        return getUserStatisticDataSource();
    }

    /** The monthly statistics, the secondary totals of the usage screens. */
    default TrafficTotals getSecondaryTotals() {
        return getMonthlyStatisticDataSource();
    }

    default TrafficTotals getPrimaryTraffic() {
        return getUserStatisticDataSource();
    }

    default TrafficTotals getSecondaryTraffic() {
        return getMonthlyStatisticDataSource();
    }

    TrafficTotals createUserSource();

    TrafficTotals createMonthlySource();

    // ---- request statistics per domain, daily cached bytes, resources

    DomainStatisticDataSource getDomainStatisticDataSource();

    default DomainStatisticDataSource getDomainStatistics() {
        return getDomainStatisticDataSource();
    }

    /** The statistics store the charts filter per app: the request statistics per domain. */
    default DomainStatisticDataSource getStatsStore() {
        return getDomainStatisticDataSource();
    }

    DomainStatisticDataSource createDomainSource();

    /** The request statistics per domain, as the package-upgrade migration counts them. */
    default DomainStatisticDataSource getSource() {
        return getDomainStatisticDataSource();
    }

    DailyDomainCachedBytesDataSource getDailyDomainCachedBytesDataSource();

    DailyDomainCachedBytesDataSource createDailySource();

    ResourceStatisticDataSource getTrackedResourceDataSource();

    default ResourceStatisticDataSource getResourceStatistics() {
        return getTrackedResourceDataSource();
    }

    ResourceStatisticDataSource createResourceSource();

    ResponseHashDataSource getResponseHashes();

    // ---- Wi-Fi sessions, dead zones, access points

    /** The Wi-Fi session counts (secured, unsecured, bonded) per day. */
    DomainCache getDomainCache();

    default DomainCache getDomainStats() {
        return getDomainCache();
    }

    default DomainCache getSessionStore() {
        return getDomainCache();
    }

    /**
     * A new Wi-Fi dead-zone source for the data-usage aggregator, which flushes the dead zones the
     * DNS statistics report on every run (DataUsageAggregator.setWifiDeadZoneSource).
     */
    WifiDeadZoneDataSource createWifiDeadZoneSource();

    NetworkAccessPointStore getNetworkAccessPointStore();

    default NetworkAccessPointStore getNetworkInfoSource() {
        return getNetworkAccessPointStore();
    }

    // ---- products, licences, quota, DNS statistics

    ProductStore getProductDatabase();

    LicenseDataSource getLicenseDataSource();

    ServerQuotaStore getServerQuotaSource();

    DnsStatisticStore getUsageStore();

    default DnsStatisticStore getDnsStatistics() {
        return getUsageStore();
    }

    DnsStatisticStore createDnsStore();

    /**
     * Developer option: damages the data-usage database (its tables are dropped) so that the next
     * open goes through the program's recovery, which rebuilds it.
     */
    void forceCorruption();
}
