package datasource;

import datasources.DomainStatsSource;

/**
 * The data sources over the domain blacklist database (DomainBlacklistDatabase).
 */
public interface AccountStats {

    /** The blacklist: blocked domains by category, seen domains, the installed list. */
    DomainStatsSource getBlacklistSource();

    /** Same as {@link #getBlacklistSource()}. */
    DomainStatsSource getDomainStatsSource();

    /** Same as {@link #getBlacklistSource()}; the aggregator records seen domains in it. */
    DomainStatsSource getMobileUsageSource();

    /** Same as {@link #getBlacklistSource()}. */
    DomainStatsSource getDomainCache();
}
