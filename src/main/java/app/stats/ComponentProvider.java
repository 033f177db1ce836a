/*
 * Builds a StatsReportBuilder once and caches it. On the first getComponent call it gathers
 * traffic totals, statistics and the domain cache from the data source factory, and the domain
 * stats source from the account stats. It also fetches the account and preferences managers from
 * the object store. All of these go to the subclass's createComponent, and later calls return the
 * cached component.
 */
package app.stats;

import managers.AccountManager;
import managers.PreferencesManager;
import app.cache3.CacheUsage;
import app.core.PreferenceApi;
import datasource.AccountStats;
import datasource.DataSourceFactory;
import datasources.DomainCache;
import datasource.DomainStatisticDataSource;
import datasources.DomainStatsSource;
import datasource.ResourceStatisticDataSource;
import dataaccess.ResponseHashDataSource;
import datasource.TrafficTotals;
import objectstore.ObjectStoreManager2;

public abstract class ComponentProvider implements ComponentSupplier {
    public final PreferenceApi settings;
    public final DataSourceFactory services;
    public final AccountStats session;
    public final ObjectStoreManager2 network;
    public final CacheUsage storage;
    /**
     * Null until the first getComponent call; if createComponent returns null, the next call
     * builds again.
     */
    public StatsReportBuilder component;

    public ComponentProvider(PreferenceApi settings, DataSourceFactory services,
                          AccountStats session, ObjectStoreManager2 network, CacheUsage storage) {
        this.settings = settings;
        this.services = services;
        this.session = session;
        this.network = network;
        this.storage = storage;
    }

    @Override
    public StatsReportBuilder getComponent() {
        if (component == null) {
            TrafficTotals primaryTotals = services.getPrimaryTotals();
            TrafficTotals secondaryTotals = services.getSecondaryTotals();
            DomainStatisticDataSource domainStats = services.getDomainStatistics();
            ResourceStatisticDataSource resourceStats = services.getResourceStatistics();
            ResponseHashDataSource hashStats = services.getResponseHashes();
            DomainStatsSource sourceStats = session.getDomainStatsSource();
            DomainCache domainCache = services.getDomainCache();
            PreferencesManager prefs = null;
            AccountManager accounts = null;
            // Accounts are asked for first, so an IllegalStateException from getAccountManager
            // leaves both managers null, while one from getPreferencesManager keeps the account
            // manager and leaves prefs null.
            try {
                accounts = network.getAccountManager();
                prefs = network.getPreferencesManager();
            } catch (IllegalStateException e) {
                // Managers not available; whatever was not obtained stays null
            }
            component = (createComponent(primaryTotals, secondaryTotals, domainStats, resourceStats, hashStats,
                    sourceStats, domainCache, prefs, accounts));
        }
        return component;
    }

    /**
     * Implementations must accept null prefs and accounts, since getComponent passes null for any
     * manager it could not obtain.
     */
    public abstract StatsReportBuilder createComponent(
            TrafficTotals primaryTotals,
            TrafficTotals secondaryTotals,
            DomainStatisticDataSource domainStats,
            ResourceStatisticDataSource resourceStats,
            ResponseHashDataSource hashStats,
            DomainStatsSource sourceStats,
            DomainCache domainCache,
            PreferencesManager prefs,
            AccountManager accounts);
}
