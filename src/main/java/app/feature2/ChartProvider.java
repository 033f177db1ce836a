/*
 * Builds chart data for the app's features by routing a feature type and a stat type to a matching
 * chart source, then running that source over the time range derived from the requested period.
 * Block and optimize charts use a statistics data source whose mode depends on showByDomain. That
 * method reads preferences and platform flags, and for request charts it may probe the stats store
 * once, caching the answer in a shared field. Bond and encrypt charts instead pick a ChartBuilder
 * implementation and pass it localized legend titles and a store from the data source factory.
 * Unsupported features, stat types and periods end in an IllegalArgumentException.
 */
package app.feature2;

import app.core.FeatureType;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.stats.Period;
import app.stats.StatFilter;
import app.stats.StatType;
import app.stats.StatsReportBuilder;
import chartdata.ChartData;
import chartdata.TimeRange;
import datasource.DataSourceFactory;
import datasource.TrafficTotals;
import setupwizard.ZtnaStatusSource;

import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.utilities.Constants;
import com.velledex.utilities.Platform;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

/**
 * Abstract base holding the shared stores and preferences. The per-feature create methods are
 * final, while createChart and showByDomain can still be overridden by a subclass.
 */
public abstract class ChartProvider implements ChartFactory {
    public static final Logger logger = 
        MoboLogger.INSTANCE.getLogger(ChartProvider.class.getSimpleName());
    
    /**
     * Supplies the stats store, the session store and the primary and secondary traffic totals
     * that the chart sources read.
     */
    public final DataSourceFactory sources;
    public final PreferenceApi settings;
    public final StatsReportBuilder queryConfig;
    public final ZtnaStatusSource eventSource;
    
    /**
     * Cached result of the per-app data probe in showByDomain, where null means not yet probed.
     * Nothing in this class resets it once set, so the period of the first probe decides the
     * answer for later calls with any period.
     */
    public Boolean hasStatSourceData = null;
    
    public ChartProvider(DataSourceFactory sources, PreferenceApi settings, 
                        StatsReportBuilder queryConfig, ZtnaStatusSource eventSource) {
        this.sources = sources;
        this.settings = settings;
        this.queryConfig = queryConfig;
        this.eventSource = eventSource;
    }
    
    /**
     * Dispatches on the feature. Each branch also checks the stat type and throws
     * IllegalArgumentException for one it does not chart.
     */
    @Override
    public ChartData createChart(FeatureType featureType, Period period, StatType statType) {
        switch (featureType) {
            case BLOCK:
                return createBlockChart(period, statType);
            case ENCRYPT:
                return createEncryptChart(period, statType);
            case BOND:
                return createBondChart(period, statType);
            case OPTIMIZE:
                return createOptimizeChart(period, statType);
            case ZTNA:
                return createZtnaChart(period, statType);
            default:
                throw new IllegalArgumentException("Feature not supported: " + featureType);
        }
    }
    
    /**
     * BLOCKS always yields true. Example: REQUESTS with per-app stats on, on Android and in the
     * SDK starts as false. The data probe then runs; if app-scoped DNS lookup data exists in the
     * period the result stays false, and otherwise it falls back to true.
     */
    @Override
    public boolean showByDomain(Period period, StatType statType) {
        final boolean statsByApp = settings.isEnabled(PrefKey.STATS_BY_APP);
        final boolean isAndroid = Platform.isGoogle();
        final boolean isSdk = Platform.isSdk();
        final boolean guiPerSiteShowing = settings.isEnabled(PrefKey.GUI_PER_SITE_SHOWING);
        
        logger.debug("showByDomain: type={}, statsByApp={}, isAndroid={}, isSdk={}, guiPerSiteShowing={}",
            statType, statsByApp, isAndroid, isSdk, guiPerSiteShowing);
            
        // Per-app stats on Android replace the per-domain view unless per-site showing is on outside the SDK
        boolean showByDomain = statType == StatType.BLOCKS
            || !statsByApp || !isAndroid || (!isSdk && guiPerSiteShowing);
            
        // Only request charts probe for data. Other stat types keep the preference-based answer,
        // so an optimize savings chart under per-app Android settings stays in ALL mode.
        if (!showByDomain && statType == StatType.REQUESTS) {
            // The probe runs once per instance, and later calls reuse the cached value.
            if (hasStatSourceData == null) {
                // The probe source matches the ungrouped request chart in createBlockChart:
                // app-scoped DNS lookups in ALL mode.
                final BaseStatisticsDataSource source = new BaseStatisticsDataSource(
                    statType,
                    BaseStatisticsDataSource.Metric.REQUESTS,
                    BaseStatisticsDataSource.Mode.ALL,
                    wrapWithAppId(StatFilter.DNS_LOOKUPS),
                    sources.getStatsStore(),
                    getDataSources()
                );
                final TimeRange range = toPeriod(period);
                hasStatSourceData = source.hasData(range.getStart(), range.getEnd());
                logger.debug("showByDomain: hasStatSourceData={}", hasStatSourceData);
            }
            // If per-app data exists, the ungrouped view is kept; if there is none, the chart
            // falls back to domain grouping.
            showByDomain = !hasStatSourceData;
        }
        
        logger.debug("showByDomain: returning {}", showByDomain);
        return showByDomain;
    }
    
    /**
     * Counts DNS lookups for REQUESTS or blocked requests for BLOCKS, both scoped to the app id.
     * Because showByDomain always returns true for BLOCKS, blocked charts are always in BY_DOMAIN
     * mode.
     */
    public final ChartData createBlockChart(Period period, StatType statType) {
        final boolean byDomain = showByDomain(period, statType);
        final BaseStatisticsDataSource.Mode mode = byDomain 
            ? BaseStatisticsDataSource.Mode.BY_DOMAIN 
            : BaseStatisticsDataSource.Mode.ALL;
            
        BaseStatisticsDataSource source;
        switch (statType) {
            case REQUESTS:
                source = new BaseStatisticsDataSource(
                    statType,
                    BaseStatisticsDataSource.Metric.REQUESTS,
                    mode,
                    wrapWithAppId(StatFilter.DNS_LOOKUPS),
                    sources.getStatsStore(),
                    getDataSources()
                );
                break;
            case BLOCKS:
                source = new BaseStatisticsDataSource(
                    statType,
                    BaseStatisticsDataSource.Metric.BLOCKED,
                    mode,
                    wrapWithAppId(StatFilter.REQUESTS_BLOCKED),
                    sources.getStatsStore(),
                    getDataSources()
                );
                break;
            default:
                throw new IllegalArgumentException(
                    "Unsupported query type for " + FeatureType.BLOCK + ": " + statType
                );
        }
        
        // The byDomain flag that chose the mode is the same one passed to generate, so the mode
        // and the flag always agree.
        return source.generate(toPeriod(period), byDomain);
    }
    
    /**
     * BYTES charts read the stats store with three bond-mode legend titles. SESSIONS charts read
     * the session store with four session legend titles. The titles are looked up from localized
     * text on each call.
     */
    public final ChartData createBondChart(Period period, StatType statType) {
        ChartBuilder builder;
        switch (statType) {
            case BYTES:
                builder = new GetDasNetworkAuth(
                    sources.getStatsStore(),
                    LocalizedTextConfig.get(
                        LocalizedTextConfig.CustomizableStrings.legendTitleBondMode0And1.name()),
                    LocalizedTextConfig.get(
                        LocalizedTextConfig.CustomizableStrings.legendTitleBondMode2.name()),
                    LocalizedTextConfig.get(
                        LocalizedTextConfig.CustomizableStrings.legendTitleBondMode3.name())
                );
                break;
            case SESSIONS:
                builder = new GetDatTask(
                    sources.getSessionStore(),
                    LocalizedTextConfig.get(
                        LocalizedTextConfig.CustomizableStrings.bondDeadzoneSessionsLegendTitle.name()),
                    LocalizedTextConfig.get(
                        LocalizedTextConfig.CustomizableStrings.bondAcceleratedSessionsLegendTitle.name()),
                    LocalizedTextConfig.get(
                        LocalizedTextConfig.CustomizableStrings.bondBothSessionsLegendTitle.name()),
                    LocalizedTextConfig.get(
                        LocalizedTextConfig.CustomizableStrings.bondNotBoostedLegendTitle.name())
                );
                break;
            default:
                throw new IllegalArgumentException(
                    "Unsupported query type for " + FeatureType.BOND + ": " + statType
                );
        }
        
        // toPeriod runs after the builder is created, and it throws for any period other than
        // daily, weekly or monthly.
        return builder.build(toPeriod(period));
    }
    
    /**
     * BYTES compares encrypted and unencrypted data using both traffic totals. SESSIONS charts
     * Wi-Fi sessions from the session store through SessionChart, and its single title becomes
     * that chart's fallback label.
     */
    public final ChartData createEncryptChart(Period period, StatType statType) {
        ChartBuilder builder;
        switch (statType) {
            case BYTES:
                final String encryptedTitle = LocalizedTextConfig.get(
                    LocalizedTextConfig.CustomizableStrings.secureChartLegendTitleDataEncrypted.name()
                );
                final String unencryptedTitle = LocalizedTextConfig.get(
                    LocalizedTextConfig.CustomizableStrings.secureChartLegendTitleDataUnencrypted.name()
                );
                builder = new DnsReader(
                    encryptedTitle, 
                    unencryptedTitle,
                    sources.getPrimaryTotals(),
                    sources.getSecondaryTotals()
                );
                break;
            case SESSIONS:
                builder = new SessionChart(
                    LocalizedTextConfig.get(
                        LocalizedTextConfig.CustomizableStrings.secureChartLegendTitleWifiSessions.name()
                    ),
                    sources.getSessionStore()
                );
                break;
            default:
                throw new IllegalArgumentException(
                    "Unsupported query type for " + FeatureType.ENCRYPT + ": " + statType
                );
        }
        
        return builder.build(toPeriod(period));
    }
    
    /**
     * Pairs a filter with the current app id as a named filter, creating a new filter object on
     * each call.
     */
    public final StatFilter wrapWithAppId(StatFilter filter) {
        return new StatFilter.NamedFilter(Constants.getAppId(), filter);
    }
    
    /**
     * Follows the same shape as createBlockChart, but both stat types use the app-scoped
     * connection type filter. They differ only in the metric: optimize requests or optimize
     * savings.
     */
    public final ChartData createOptimizeChart(Period period, StatType statType) {
        final boolean byDomain = showByDomain(period, statType);
        final BaseStatisticsDataSource.Mode mode = byDomain 
            ? BaseStatisticsDataSource.Mode.BY_DOMAIN 
            : BaseStatisticsDataSource.Mode.ALL;
        // Built inline, this is the same construction wrapWithAppId performs for CONNECTION_TYPE.
        final StatFilter.NamedFilter filter =
            new StatFilter.NamedFilter(Constants.getAppId(), StatFilter.CONNECTION_TYPE);
            
        BaseStatisticsDataSource source;
        switch (statType) {
            case REQUESTS:
                source = new BaseStatisticsDataSource(
                    statType,
                    BaseStatisticsDataSource.Metric.OPTIMIZE_REQUESTS,
                    mode,
                    filter,
                    sources.getStatsStore(),
                    getDataSources()
                );
                break;
            case SAVINGS:
                source = new BaseStatisticsDataSource(
                    statType,
                    BaseStatisticsDataSource.Metric.OPTIMIZE_SAVINGS,
                    mode,
                    filter,
                    sources.getStatsStore(),
                    getDataSources()
                );
                break;
            default:
                throw new IllegalArgumentException(
                    "Unsupported query type for " + FeatureType.OPTIMIZE + ": " + statType
                );
        }
        
        return source.generate(toPeriod(period), byDomain);
    }
    
    /**
     * Returns a fresh two-element array on each call, with the primary totals first and the
     * secondary totals second.
     */
    public final TrafficTotals[] getDataSources() {
        return new TrafficTotals[] { sources.getPrimaryTotals(), sources.getSecondaryTotals() };
    }
    
    public final ChartData createZtnaChart(Period period, StatType statType) {
        throw new IllegalArgumentException("ZTNA feature is not supported");
    }
    
    /**
     * Maps a period to its TimeRange factory; for example, WEEKLY gives TimeRange.weekly(). It is
     * static, so it reads no instance state.
     */
    public static TimeRange toPeriod(Period granularity) {
        TimeRange period;
        switch (granularity) {
            case DAILY:
                period = TimeRange.daily();
                break;
            case WEEKLY:
                period = TimeRange.weekly();
                break;
            case MONTHLY:
                period = TimeRange.monthly();
                break;
            default:
                // Any other granularity value is rejected rather than given a default.
                throw new IllegalArgumentException("Invalid granularity: " + granularity);
        }
        return period;
    }
}
