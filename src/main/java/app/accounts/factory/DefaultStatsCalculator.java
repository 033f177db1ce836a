package app.accounts.factory;

import android.content.Context;

import java.util.List;

import app.cache3.CacheUsage;
import app.core.PreferenceApi;
import app.files.io.DirectoryReaderFactory;
import app.netstats.ConnectionStatsView;
import app.stats.StatsReportBuilder;
import dataaccess.ResponseHashDataSource;
import datasource.DomainStatisticDataSource;
import datasource.ResourceStatisticDataSource;
import datasource.TrafficTotals;
import datasources.DomainCache;
import datasources.DomainStatsSource;
import managers.AccountManager;
import managers.PreferencesManager;

/**
 * The statistics report of the app's usage screens and statistics provider: StatsReportBuilder over
 * the data-usage database's sources, the accounts and the account cache directories (read through
 * the platform's directory reader). Top-saver rows are listed as the base merges them.
 */
public class DefaultStatsCalculator extends StatsReportBuilder {

    public final Context context;

    public DefaultStatsCalculator(TrafficTotals primaryTotals, TrafficTotals secondaryTotals,
            DomainStatisticDataSource domainStats, ResourceStatisticDataSource resourceStats,
            ResponseHashDataSource responseHashes, DomainStatsSource sourceStats, DomainCache domainCache,
            PreferencesManager preferencesManager, AccountManager accountManager,
            DirectoryReaderFactory directoryReaders, PreferenceApi settings, Context context, CacheUsage cacheUsage) {
        super(primaryTotals, secondaryTotals, domainStats, resourceStats, responseHashes, sourceStats, domainCache,
                preferencesManager, accountManager, directoryReaders, settings, cacheUsage, false);
        this.context = context;
    }

    /**
     * The row of the connection is already created or merged by addTopSaversPeriod; the usage
     * screens show a row's totals, not its share of each period, so nothing more is kept here.
     */
    @Override
    public void addSaverEntry(List newList, int i, ConnectionStatsView conn, List periodPoints, boolean includeLabel) {
    }
}
