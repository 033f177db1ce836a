package app.accounts.factory;

import android.content.Context;

import com.velledex.cacheengine.ProxyConfigSource;

import app.cache3.CacheUsage;
import app.core.PreferenceApi;
import app.stats.ComponentProvider;
import app.stats.StatsReportBuilder;
import dataaccess.ResponseHashDataSource;
import datasource.AccountStats;
import datasource.DataSourceFactory;
import datasource.DomainStatisticDataSource;
import datasource.ResourceStatisticDataSource;
import datasource.TrafficTotals;
import datasources.DomainCache;
import datasources.DomainStatsSource;
import managers.AccountManager;
import managers.PreferencesManager;
import objectstore.ObjectStoreManager2;

/**
 * Makes the app's statistics report (DefaultStatsCalculator) from the data-source factory, the
 * account statistics and the object store, as the usage screens ask for it (UIHelper).
 */
public class AccountLookupFactory extends ComponentProvider {

    public final Context context;

    public AccountLookupFactory(Context context, PreferenceApi settings, DataSourceFactory services,
            AccountStats session, ObjectStoreManager2 network, CacheUsage storage) {
        super(settings, services, session, network, storage);
        this.context = context;
    }

    /** The report, made on the first call and kept. */
    public StatsReportBuilder create() {
        return getComponent();
    }

    @Override
    public StatsReportBuilder createComponent(TrafficTotals primaryTotals, TrafficTotals secondaryTotals,
            DomainStatisticDataSource domainStats, ResourceStatisticDataSource resourceStats,
            ResponseHashDataSource hashStats, DomainStatsSource sourceStats, DomainCache domainCache,
            PreferencesManager prefs, AccountManager accounts) {
        return new DefaultStatsCalculator(primaryTotals, secondaryTotals, domainStats, resourceStats, hashStats,
                sourceStats, domainCache, prefs, accounts, new ProxyConfigSource(), settings, context, storage);
    }
}
