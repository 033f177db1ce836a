/*
 * Moves usage statistics gathered in an in-memory registry into database data sources, as one
 * shared singleton. Setters wire in the registry, the data sources and the configuration. A pass
 * starts at triggerAggregation, goes through aggregateOnce to aggregateWithRetry, and that method
 * may roll off old rows or defer itself under high memory. Otherwise it runs the request,
 * resource, cached-domain, counter and wifi dead-zone steps, then flushes DNS stats and server
 * quota and purges old data. Most aggregation steps drain one registry map, open their source,
 * merge each key into a matching stored row or insert a new one, and close the source in a finally
 * block. Wifi dead-zone entries arrive from other threads through a separately locked queue.
 */
package aggregation;

import app.stats2.RequestStatKey;

import com.velledex.common.config.DataUsageAggregatorConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import datasource.TrafficTotals;
import datasource.WifiDeadZoneDataSource;
import datasource.DailyDomainCachedBytesDataSource;
import datasource.DomainCachedBytesDataSource;
import datasources.DomainStatsSource;
import datasource.DomainStatisticDataSource;
import datasource.DnsStatisticStore;
import datasource.ResourceStatisticDataSource;
import datasources.DatabaseTask;

import app.netstats.ConnectionStatsView;
import app.netstats.ConnectionStats;
import app.netstats.AppRecord;
import app.netstats.TimestampRecord;
import app.netstats.UsageSummary;
import app.netstats.ConnectionStats2;

import app.stats2.ConnectionKey;
import app.stats2.DomainStatKey;
import app.stats2.StatAggregate;
import app.stats2.StatsRegistry;

import app.identity.BlacklistStore;
import app.stats3.MmcSession;
import app.cache3.ServerQuotaManager;
import app.settings3.AccountRepository;
import app.stats.WifiDeadZoneEntry;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

import app.core.DateUtils;
import app.core.MetricType;
import app.core.TaskScheduler;
import app.core.Preconditions2;
import app.core.TextUtils2;

/**
 * Aggregates the collected statistics from the intermediate storage into the persistent data sources.
 */
@SuppressWarnings({"FieldCanBeLocal", "VariableNeverRead"})
public enum DataUsageAggregator
{
    // The single instance holds every collaborator and all pass state, so every caller shares one
    // set of fields and one lock.
    INSTANCE;

    /**
     * Logger for this class.
     */
    public static final Logger log = MoboLogger.INSTANCE.getLogger(DataUsageAggregator.class.getSimpleName());

    // The registry drained once per pass by drainRequests, drainDomains and drainCached. The three
    // aggregation steps that read it return 0 when it is null.
    public               StatsRegistry                    intermediateStorage         = null;
    // Static, so it applies to every pass. When true, browser apps are labelled by their tracked
    // referer domain and other apps by their source name. When false, the referer domain is always
    // used. aggregateRequestStats and findBrowserStat both branch on it, so rows are written and
    // matched under the same rule.
    public static        boolean                          useBrowserDomainNames       = true;
    // Receives the top-sites list from purgeOldStats; a null value is only logged.
    public               IntermediateAggregator           intermediateAggregator      = null;
    // Gets one addStatistic call per domain, day and connection type after each request pass, and
    // its old rows are deleted in rollOffStats.
    public               DailyDomainCachedBytesDataSource dailyDomainCachedBytesSource= null;
    // Read and written by both aggregateRequestStats and aggregateDomainStats, and queried by
    // getTopSites.
    public               DomainStatisticDataSource        domainStatisticSource       = null;
    public               ResourceStatisticDataSource      resourceStatisticSource     = null;
    // Per-day user rows. They are upserted by upsertUserStat, folded into monthly rows, then
    // deleted once copied.
    public               TrafficTotals                    userStatisticSource         = null;
    // Monthly roll-up rows built from user rows older than the configured number of weeks.
    public               TrafficTotals                    monthlyStatisticSource      = null;
    public               WifiDeadZoneDataSource           wifiDeadZoneSource          = null;

    public BlacklistStore      domainBlacklist             = null;
    public GlobalConfig        globalConfig                = null;
    // Cached from the GlobalConfig in setGlobalConfig. Its getTrackedDomainName normalises domains
    // for row keys and comparisons.
    public DataUsageAggregatorConfig dataUsageAggregatorConfig = null;
    public AccountRepository dataUsageListener           = null;
    // Flushed once per completed pass by flushServerQuota; when null, an error is logged each time
    // instead.
    public ServerQuotaManager  serverQuotaManager          = null;

    // Time of the last post-processing run.
    public long lastPostProcessingTime = 0L;

    public DomainStatsSource mobileUsageSource;

    public        AtomicInteger sequence      = new AtomicInteger();
    // When set, it receives the running write count during request aggregation and provides the
    // metrics written by flushDnsStats.
    public        MmcSession                       dnsTracker            = null;
    // Destination for the DNS tracker metrics; flushDnsStats skips its work when this is null.
    public        DnsStatisticStore              dnsStatisticStore     = null;

    // Optional counter; its count becomes the fourth result slot of a pass, or 0 when it is null.
    public        Measurable                       dataUsageCounter    = null;

    
    // Queue of dead-zone entries from addWifiDeadZone. It is guarded by its own monitor, not the
    // enum lock, so producers need not wait for a running pass. flushWifiDeadZones copies and
    // clears it under that same monitor.
    public final List pendingWifiDeadZones = new LinkedList<>();


    // Each setter is a plain field assignment. A pass reads these fields as they are when it
    // reaches them, and most steps skip their work when their source is still null.
    public void setDataUsageListener(AccountRepository dataUsageListener)
    {
        this.dataUsageListener = dataUsageListener;
    }

    public void setDnsTracker(MmcSession dnsTracker)
    {
        this.dnsTracker = dnsTracker;
    }

    public void setDailyDomainCachedBytesSource(DailyDomainCachedBytesDataSource dataSource)
    {
        dailyDomainCachedBytesSource = dataSource;    
    }
    public void setIntermediateAggregator(IntermediateAggregator aggregator)
    {
        this.intermediateAggregator = aggregator;
    }
    public void setIntermediateStorage(StatsRegistry intermediateStorage)
    {
        this.intermediateStorage = intermediateStorage;
    }
    public void setDomainBlacklist(BlacklistStore domainBlacklist)
    {
        this.domainBlacklist = domainBlacklist;
    }
    public void setMobileUsageSource(DomainStatsSource mobileUsageSource)
    {
        this.mobileUsageSource = mobileUsageSource;
    }
    public void setDomainStatisticSource(DomainStatisticDataSource domainStatisticSource)
    {
        this.domainStatisticSource = domainStatisticSource;
    }
    public void setGlobalConfig(GlobalConfig globalConfig)
    {
        // A null argument throws NullPointerException when the next line calls through it. Setting
        // a new config replaces both globalConfig and the cached aggregator config.
        this.globalConfig = globalConfig;
        this.dataUsageAggregatorConfig = globalConfig.getDataUsageAggregatorConfig();
    }
    public void setMonthlyStatisticSource(TrafficTotals monthlyStatisticSource)
    {
        this.monthlyStatisticSource = monthlyStatisticSource;
    }
    public void setDnsStatisticStore(DnsStatisticStore dnsStatisticStore)
    {
        this.dnsStatisticStore = dnsStatisticStore;
    }
    public void setDataUsageCounter(Measurable dataUsageCounter)
    {
        this.dataUsageCounter = dataUsageCounter;    
    }
    public void setServerQuotaManager(ServerQuotaManager serverQuotaManager)
    {
        this.serverQuotaManager = serverQuotaManager;    
    }
    public void setResourceStatisticSource(ResourceStatisticDataSource resourceStatisticSource)
    {
        this.resourceStatisticSource = resourceStatisticSource;    
    }
    public void setUserStatisticSource(TrafficTotals userStatisticSource)
    {
        this.userStatisticSource = userStatisticSource;    
    }
    public void setWifiDeadZoneSource(WifiDeadZoneDataSource wifiDeadZoneSource)
    {
        this.wifiDeadZoneSource = wifiDeadZoneSource;    
    }

    /**
     * Run an aggregation.
     * Synchronized so that only one aggregation runs at a time.
     *
     * @param reason the reason for the trigger (not used)
     */
    public synchronized void triggerAggregation(int reason)
    {
        // The reason is ignored, and every trigger starts at attempt 1. The enum lock is held for
        // the whole pass, so a second trigger waits until the first finishes.
        aggregateOnce();
    }

    /**
     * Determine whether it is time to process resource statistics again.
     *
     * @return true if we should recalculate statistics, false otherwise
     */
    public final boolean isPostProcessingDue()
    {
        // Due once the interval in minutes, converted to milliseconds, has passed since the last
        // run, and the comparison is strict. Example: a 60-minute interval becomes 3,600,000 ms,
        // so a run finishing at T is due again only after T + 3,600,000. globalConfig must be set,
        // and purgeOldStats checks for that before calling here.
        return (System.currentTimeMillis() > (this.lastPostProcessingTime + TimeUnit.MILLISECONDS.convert(this.globalConfig
                                                                                                                  .getDataUsagePostProcessingIntervalMinutes(),
                TimeUnit.MINUTES)));
    }

    // perform the aggregation once
    public int[] aggregateOnce()
    {
        // Not synchronized itself. Only calls that come through triggerAggregation or the
        // scheduled retry hold the enum lock.
        return aggregateWithRetry(1);
    }

    /**
     * Perform a single aggregation from intermediate storage to persistent storage.
     * While memory is high the aggregation is deferred, up to a limited number of attempts.
     */
    public int[] aggregateWithRetry(final int attempt)
    {
        // The roll-off runs before the memory check, so a deferred pass repeats it on each
        // scheduled attempt. globalConfig is dereferenced without a null check here.
        if (!globalConfig.getDataUsageAggregatorConfig().isUnlimited())
        {
            rollOffStats();
        }


        if(globalConfig.getPacketTunnel().isHighMemory()) {

        	// The reporting interval divided by the 5000 ms retry delay, using integer division.
        	// Example: an interval of 60000 gives 12, so attempts 1 to 11 are deferred and attempt
        	// 12 runs anyway. An interval below 5000 gives 0, and then nothing is deferred.
        	final long MAX_WAIT_COUNT = MoboConfigInstance.get().getGlobal().getDataUsageReportingInterval() / 5000L;

            if (attempt < MAX_WAIT_COUNT)
            {
                log.warn("Deferring aggregation while high memory: mem={} queuedStats={}", globalConfig.getPacketTunnel().getLastMemoryUsage(),
                        this.intermediateStorage.size());

                // The retry runs on the scheduler thread and calls aggregateWithRetry directly,
                // holding this object's lock just as triggerAggregation does.
                TaskScheduler.INSTANCE.scheduleDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        synchronized (DataUsageAggregator.this)
                        {
                            aggregateWithRetry(attempt + 1);
                        }
                    }
                }, 5000L);

                // A deferred call reports four zeros, while a completed pass returns the five-slot
                // counts array built below.
                return new int[]{0,0,0,0};

            } else {
                // The attempt limit has been reached, so the pass runs despite high memory and
                // leaves only a warning.
                log.warn("Aggregation while high memory: mem={} queuedStats={}", globalConfig.getPacketTunnel().getLastMemoryUsage(),
                        this.intermediateStorage.size());
            }

        }
        
        
        // Slots: request keys, resource keys, cached-domain keys, data-counter count and dead-zone
        // entries processed. A slot keeps 0 if its step, or one before it, throws.
        int [] cnt = { 0, 0, 0, 0, 0 };
       

        try
        {	
            // Request stats are drained first. aggregateDomainStats later reads the same domain
            // source, so it can merge into rows this step created or updated.
            cnt[0] = aggregateRequestStats();
            cnt[1] = aggregateResourceStats();
            cnt[2] = aggregateDomainStats();
            cnt[3] = aggregateDataCounters();
            // Any Throwable escaping one step skips all later steps, including the three flushes
            // below. Most steps catch SQLException inside themselves.
            cnt[4] = flushWifiDeadZones();
            
            flushDnsStats();     // updates DB
            flushServerQuota();  // updates DB
        	purgeOldStats();     // updates DB

    	}
        catch (Throwable err)
        {
            log.error("Unexpected error aggregating stats: cnt={}" + Arrays.toString(cnt), err);
            // Only RuntimeExceptions in fail-fast mode are rethrown. Every other Throwable,
            // including Errors, is logged, and the partly filled counts are returned.
            if(Preconditions2.isFailFast() && (err instanceof RuntimeException)) {
                throw ((RuntimeException)err);
            }
        }
        
        return cnt;
    }

    // Drains the cached-request map and sums, for each key, every aggregate's timed count and
    // total duration. It then merges that into the stored row matching the key, or inserts a new
    // row. Returns the number of keys, counted before any database work, so keys whose write
    // failed are included.
    public final int aggregateDomainStats()
    {
    	int cnt  = 0;
        if (domainStatisticSource == null)
        {
            log.warn("Data sources not configured, skipping processing");
            return 0;
        }

        if (intermediateStorage == null)
        {
            log.warn("No DataUsageIntermediateStorage configured, skipping processing");
            return 0;
        }

        Map<RequestStatKey, List<StatAggregate>> requestStats = intermediateStorage.drainCached();
        log.info("OpenConnectionStats - Got {} entries", requestStats.size());

        DomainStatisticDataSource requestStatDataSource = domainStatisticSource;

        // A failure in open is caught below and skips every drained key. The finally block still
        // closes the source.
        try {

            requestStatDataSource.open();
            

            for (Map.Entry<RequestStatKey, List<StatAggregate>> requestStatEntry : requestStats.entrySet()) {

            	 RequestStatKey stat_key = requestStatEntry.getKey();
            	 cnt++;
                
            	 log.warn("RequestStatisticAggregateKey values={}",  stat_key.toString());

                 // Key fields are copied onto the new row so an inserted row carries the key's
                 // identity. findRequestStat compares stored rows against the key itself.
                 ConnectionStats requestStat = new ConnectionStats();
              
                 requestStat.setSsid(stat_key.getDomain());
                 requestStat.setCarrierName(stat_key.getStatSource());
                 requestStat.setDeviceId(stat_key.getStatSourceName());
                 requestStat.setRoaming(stat_key.isTunnelled());
        	     requestStat.setApnName(stat_key.getOperatingMode());
        	     requestStat.setMetered(stat_key.isDomainCached());
                 requestStat.setConnType(stat_key.getConnectionType());
        	     requestStat.setUserAgent(stat_key.getConnectionSubType());
        	     requestStat.setState(stat_key.getOptimizationLevel());
        	     requestStat.setAccountName(stat_key.getServerRegionHost());
                 requestStat.setBatchSize(stat_key.getNetworkAccessPointId());
        	     requestStat.setConnectionType(stat_key.getActiveNetwork());
        	     requestStat.setSubtype(stat_key.getSignalLevel());
      

                 List<StatAggregate> rs = requestStatEntry.getValue();
                

                 // go through all the request stats for this key and aggregate
                 for (StatAggregate r : rs)
                 {
                     // Sums across all aggregates for the key. Example: timed counts 3 and 5 add 8
                     // to maxDelay, and durations 100 and 40 add 140 to wifiBytesSent.
                     requestStat.addMaxDelay(r.getTimedCount());
           	         requestStat.addWifiBytesSent(r.getTotalDuration());
               }

                 try
                 {
                	 // look up the stored stats for this domain
                	 List<ConnectionStats> resultStat = requestStatDataSource.findByDomain(stat_key.getDomain());
                	 
                	 // Check if there is a matching stat
                	 ConnectionStats cachedStat  = findRequestStat(resultStat,stat_key);
                	 // findByDomain uses the raw key domain, while findRequestStat compares
                	 // tracked names, so a row is merged only if it was among those returned for
                	 // the raw domain.
                	 if(cachedStat != null) 
                	 {
                		 // aggregate the new stat with the matching stat
                		 ConnectionStats savedStat = mergeRequestStat(cachedStat,requestStat);
                		 
                		 // mergeRequestStat has already added the new totals into cachedStat, so
                		 // the stored row receives the sums.
                		 requestStatDataSource.updateStatistic(savedStat);
                	 }
                	 else 
                	 {
                		 // setting the request stat aggregation date
                	     requestStat.setPingCount(new java.util.Date().getTime());
                		 // save a new record for this domain
                	     requestStatDataSource.createStatistic(requestStat);
                	 } 
                 }
                 catch (SQLException err)
                 {
                	 // A per-key database error is logged and the loop moves on to the next key.
                	 log.error("Database error", err);                 
                 }
                
            }

           
        }
        catch (SQLException err)
        {
            log.error("Error opening database", err);
        }
        finally
        {
            requestStatDataSource.close();
        }
        // The count returned is the number of keys, including any whose write failed.
        return cnt;

    }
    
    
    /**
     * Aggregate the request stats into the StatisticDataSource.
     */
    @SuppressWarnings("unchecked")
    public final int aggregateRequestStats()
    {	
    	// Counts the drained request keys. aggregateWithRetry stores this as the first result
    	// slot.
    	int cnt = 0;
        // All four sources are required. If any is null the method returns before drainRequests is
        // called.
        if ((     domainStatisticSource == null)
         || ( dailyDomainCachedBytesSource == null)
         || (         userStatisticSource == null)
         || (      monthlyStatisticSource == null))
        {
            log.warn("Data sources not configured, skipping processing");
            return 0;
        }

        if (intermediateStorage == null)
        {
            log.warn("No DataUsageIntermediateStorage configured, skipping processing");
            return 0;
        }

        // Each key's aggregates feed three targets: a user row, a request row and a per-day
        // cached-bytes total.
        Map<RequestStatKey, List<StatAggregate>> requestStats = intermediateStorage.drainRequests();
        log.info("RequestStats - Got {} entries", requestStats.size());

        DomainStatisticDataSource requestStatDataSource = domainStatisticSource;
        DailyDomainCachedBytesDataSource dailyDomainCachedBytesDataSource = dailyDomainCachedBytesSource;
        final TrafficTotals userStatDataSource = userStatisticSource;
        final TrafficTotals monthlyStatisticDataSource = monthlyStatisticSource;

        // get the days back to aggregate statistics for
        int daysBack = MoboConfigInstance.get().getGlobal().getDataUsageAggregatorConfig().getDataCollectionDurationDays();
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -daysBack);


        try
        {

            // All four sources are opened in sequence. If one open throws, the later ones are not
            // opened, yet the finally block still closes all four.
            requestStatDataSource.open();

            dailyDomainCachedBytesDataSource.open();
            monthlyStatisticDataSource.open();
            userStatDataSource.open();

            // The monthly roll-up runs only when it is due (at most once a week, see
            // MonthlyStatsDataSource.shouldUpdate). The per-request aggregation further down runs
            // either way.
            if (monthlyStatisticDataSource.isAggregated())
            {
                // set when the monthly roll-up failed and both sources need a rollback
                boolean rollBack = false;

                // This outer try catches any Throwable so a pending rollback of both sources runs
                // before the error is rethrown to the outer catch.
                try {

                    try {

                        // User rows from epoch 0 up to statDate are folded into monthly rows.
                        // statDate is DateUtils.dateWithOffset with the negated
                        // userStatisticsWeeks, so rows inside that recent window are left alone.
                        int userStatisticsWeeks = globalConfig.getUserStatisticsWeeks();

                        long statDate = DateUtils.dateWithOffset(null,
                                null, -userStatisticsWeeks, null,
                                0, 0, 0, 0);

                        /* go through the user stats and copy over the data */

                        final List<ConnectionStatsView> userStats = userStatDataSource.findBetween(0L, statDate);


                        // Loaded once. Monthly rows inserted during this loop are appended to it,
                        // so later user rows of the same month and identity merge into them.
                        final List<ConnectionStatsView> monthlyStats = monthlyStatisticDataSource.findAll();

                        final List<ConnectionStatsView> toUpdate = new ArrayList<>();
                        final List<ConnectionStatsView> toInsert = new ArrayList<>();

                        for (final ConnectionStatsView userStat : userStats) {

                            // A user row's month and year come from its timeoutMillis, and that is
                            // what findMatchingMonthlyStat compares.
                            Date userDate = new Date(userStat.getTimeoutMillis());

                            ConnectionStatsView monthlyStat = null;

                            // first match it in the monthlyStats, then in the pending updates
                            if(monthlyStats!=null)
                                monthlyStat = findMatchingMonthlyStat(userStat, userDate, monthlyStats);
                            if(monthlyStat == null)
                                monthlyStat = findMatchingMonthlyStat(userStat, userDate, toUpdate);


                            // if found copy the values over
                            if (monthlyStat != null) {
                                // Most of these setters add to the monthly row; setBytesOutNonEncrypted, setHopCount
                                // and setLength replace, so they are given the sum.
                                monthlyStat.addNoncachedRequestTime(userStat.getBytesFromCache());
                                monthlyStat.addBytesTotal(userStat.getBytesTotal());
                                monthlyStat.addCachedRequestTime(userStat.getCachedRequestTime());
                                monthlyStat.addBytesFromCache(userStat.getNoncachedRequestTime());
                                monthlyStat.addOriginalContentLengthFromNetwork(userStat.getOriginalContentLengthFromNetwork());
                                monthlyStat.addCompressedContentLengthFromNetwork(userStat.getCompressedContentLengthFromNetwork());
                                monthlyStat.addBytesInEncrypted(userStat.getBytesInEncrypted());
                                monthlyStat.addBytesOutEncrypted(userStat.getBytesOutEncrypted());
                                monthlyStat.addBytesInNonEncrypted(userStat.getBytesInNonEncrypted());
                                monthlyStat.setBytesOutNonEncrypted(monthlyStat.getBytesOutNonEncrypted() + userStat.getBytesOutNonEncrypted());
                                monthlyStat.setHopCount(monthlyStat.getLevel() + userStat.getLevel());
                                monthlyStat.setLength(monthlyStat.getVideoSavings() + userStat.getVideoSavings());
                                monthlyStat.addRequests(userStat.getOffset());
                                monthlyStat.addRequestsBlocked(userStat.getRequestsBlocked());
                                monthlyStat.addDnsLookups(userStat.getDnsLookups());


                                // A monthly row is queued each time it absorbs a user row, so it
                                // can appear more than once. Each entry issues an update built
                                // from the row's latest totals.
                                toUpdate.add(monthlyStat);
                                // toInsert collects the user rows whose values now live in a
                                // monthly row, and the transaction deletes them.
                                toInsert.add(userStat);
                            } else {
                                // copy over to a new monthly stat
                                try {

                                    // save to the database - return the monthly stat with it's new id
                                    monthlyStat = monthlyStatisticDataSource.insert(userStat);
                                    toInsert.add(userStat);

                                } catch (SQLException err) {
                                    log.error("Database error inserting monthly stat row", err);
                                    // After a failed insert the user row is not queued for
                                    // deletion, so it stays in the user source. The flag asks for
                                    // a rollback of both sources after the loop.
                                    rollBack = true;
                                    continue;
                                }
                                monthlyStats.add(monthlyStat);
                            }
                        }

                        // update all the values to the database
                        monthlyStatisticDataSource.runTransaction(new DatabaseTask() {
                            @Override
                            public void execute() {
                                for (ConnectionStatsView stat : toUpdate)
                                {

                                    String statement = monthlyStatisticDataSource.buildUpdateSql(stat);
                                    monthlyStatisticDataSource.executeSql(statement);
                                }


                                for (ConnectionStatsView stat : toInsert) {
                                    String statement = userStatDataSource.deleteSql(stat.getId());
                                    userStatDataSource.executeSql(statement);
                                }
                            }
                        });


                    } catch (SQLException err) {
                        // Something went wrong during storing of data
                        log.error("Monthly Database error, transactions", err);
                        rollBack = true;
                    }
                }
                catch (Throwable err) {
                    // The rollback runs here only if the flag was already set before the
                    // Throwable. The Throwable is then rethrown to the outer catch below.
                    if (rollBack) {
                        monthlyStatisticDataSource.rollback();
                        userStatDataSource.rollback();
                    }
                    throw err;
                }

                // On the normal path, a failed insert or transaction asks both sources to roll
                // back.
                if (rollBack) {
                    monthlyStatisticDataSource.rollback();
                    userStatDataSource.rollback();
                }
            }

                // Sums cached bytes per domain, timestamp, connection type and subtype across
                // every key and aggregate. Example: aggregates with 100 and 250 cached bytes under
                // one ConnectionKey produce one addStatistic with 350.
                Map<ConnectionKey, Long> dailyDomainCachedBytesByDomain = new HashMap<>();

                // Per-pass caches of the stored rows for each tracked domain. Each domain is
                // queried once per pass, and later keys see rows created or merged earlier in the
                // same pass.
                HashMap<String, List<ConnectionStats>> resultsMap = new HashMap<>();
                HashMap<String, List<ConnectionStats2>> userStatsMap = new HashMap<>();
                // loop through the requestStats and aggregate
                for (Map.Entry<RequestStatKey, List<StatAggregate>> requestStatEntry : requestStats.entrySet()) {

                    RequestStatKey r = requestStatEntry.getKey();
                    cnt++;

                    if (log.isDebugEnabled())
                    {
                        log.debug("Aggregating: domain={} src={} networkAccessPointId={}", r.getDomain(), r.getStatSource(),
                                r.getNetworkAccessPointId());
                    }

                    // aggregate to domain range stats
                    ConnectionStats requestStat = new ConnectionStats();

                    // The request row's domain is stored as its tracked name, and
                    // upsertRequestStat groups rows under that name.
                    requestStat.setSsid(dataUsageAggregatorConfig.getTrackedDomainName(r.getDomain()));

                    requestStat.setCarrierName(r.getStatSource());
                    requestStat.setDeviceId(r.getStatSourceName());
                    requestStat.setRoaming(r.isTunnelled());
                    requestStat.setApnName(r.getOperatingMode());
                    requestStat.setMetered(r.isDomainCached());

                    requestStat.setConnType(r.getConnectionType());
                    requestStat.setUserAgent(r.getConnectionSubType());
                    requestStat.setState(r.getOptimizationLevel());
                    requestStat.setAccountName(r.getServerRegionHost());
                    requestStat.setMode(r.getServerRegionPort());
                    requestStat.setStatusCode(r.getVideoThrottleRate());
                    requestStat.setPriority(r.getProtectionLevel());
                    requestStat.setBatchSize(r.getNetworkAccessPointId());
                    requestStat.setConnectionType(r.getActiveNetwork());
                    requestStat.setSubtype(r.getSignalLevel());
                    requestStat.setCarrierType(r.getBondMode());


                    // user statistic for the same key
                    ConnectionStats2 userStat = new ConnectionStats2();

                    userStat.setTitle(r.getStatSource());
                    // The label chosen here must follow the same rule as findBrowserStat, or
                    // stored rows would never match and new rows would be inserted each pass.
                    if (useBrowserDomainNames)
                    {
                        if ((globalConfig != null) && globalConfig.isBrowserApp(r.getStatSource()))
                        {
                            userStat.setLabelText(dataUsageAggregatorConfig.getTrackedDomainName(r.getRefererDomain()));
                        }
                        else
                        {
                            userStat.setLabelText(r.getStatSourceName());
                        }
                    }
                    else
                    {
                        userStat.setLabelText(dataUsageAggregatorConfig.getTrackedDomainName(r.getRefererDomain()));
                    }
                    // A new user row gets the start of the current day in upsertUserStat, which
                    // replaces this key timestamp.
                    userStat.setThreshold(r.getTimestamp());
                    userStat.setConnectionKind(r.getConnectionType());
                    userStat.setServerRegionHost(r.getServerRegionHost());
                    userStat.setServerRegionPort(r.getServerRegionPort());
                    userStat.setOptimizationLevel(r.getOptimizationLevel());
                    userStat.setVideoThrottleRate(r.getVideoThrottleRate());
                    userStat.setProtectionLevel(r.getProtectionLevel());
                    userStat.setActiveNetwork(r.getActiveNetwork());
                    userStat.setBondMode(r.getBondMode());

                    /* match this up to the resourceStats and aggregate there as well */
                    for (StatAggregate resourceStat : requestStatEntry.getValue()) {

                        // Most of these setters add, so they accumulate across all aggregates
                        // for the key; setBytesOutNonEncrypted, setHopCount and setLength replace, so they are
                        // given the sum.
                        userStat.addNoncachedRequestTime(resourceStat.getCachedBytes() + resourceStat.getUploadBytes());
                        // Total of all four byte kinds. Example: cached 10, upload 20, request 30
                        // and download 40 add 100.
                        userStat.addBytesTotal(resourceStat.getCachedBytes() + resourceStat.getUploadBytes()
                                + resourceStat.getRequestBytes() + resourceStat.getDownloadBytes());
                        userStat.addCachedRequestTime(resourceStat.getBytesWritten());
                        userStat.addBytesFromCache(resourceStat.getBytesRead());
                        userStat.addOriginalContentLengthFromNetwork(resourceStat.getMaxBytes());
                        userStat.addCompressedContentLengthFromNetwork(resourceStat.getRawBytes());
                        userStat.addBytesInEncrypted(resourceStat.getDataBytes());
                        userStat.addBytesOutEncrypted(resourceStat.getHeaderBytes());
                        userStat.addBytesInNonEncrypted(resourceStat.getResponseBytes());
                        userStat.setBytesOutNonEncrypted(userStat.getBytesOutNonEncrypted() + resourceStat.getNetworkBytes());
                        userStat.setHopCount(userStat.getLevel() + resourceStat.getSignalLevelSum());
                        userStat.setLength(userStat.getVideoSavings() + resourceStat.getBondSum());
                        userStat.addRequests(resourceStat.getCount());
                        userStat.addRequestsBlocked(resourceStat.getCompletedCount());
                        userStat.addSecuredWifiSessions(resourceStat.getProtectionSum());
                        userStat.addUnSecuredWifiSessions(resourceStat.getThrottleSum());
                        userStat.addDoubletapWinners(resourceStat.getCacheableCount());
                        userStat.addDnsLookups(resourceStat.getRefererCount());

                        // Request totals are likewise accumulated across all aggregates for
                        // the key.
                        requestStat.addQueuedCount(resourceStat.getRequestBytes() + resourceStat.getCachedBytes());
                        requestStat.addDataTime(resourceStat.getDownloadBytes() + resourceStat.getUploadBytes());
                        requestStat.addElapsedTime(resourceStat.getUploadBytes());
                        requestStat.addActiveTime(resourceStat.getCachedBytes());

                        // Built from the request key alone, so every aggregate of that key lands
                        // in one map entry.
                        ConnectionKey key = new ConnectionKey(r.getDomain(), r.getTimestamp(), r
                                .getConnectionType(), r.getConnectionSubType());
                        Long value = dailyDomainCachedBytesByDomain.get(key);
                        if (value == null) {
                            value = 0L;
                        }

                        dailyDomainCachedBytesByDomain.put(key, value + resourceStat.getCachedBytes());

                        requestStat.addRetryBytes(resourceStat.getCount());
                        requestStat.addWriteCount(resourceStat.getCompletedCount());

                        // cacheable requests are also counted separately
                        if (r.isCacheable()) {
                            requestStat.setAckCount(requestStat.getAckCount() + resourceStat.getRequestBytes() + resourceStat.getCachedBytes());
                            requestStat.addErrorCount(resourceStat.getDownloadBytes() + resourceStat.getUploadBytes());
                            requestStat.addWriteBytes(resourceStat.getCount());
                        }
                        requestStat.addReadCount(resourceStat.getRestartCount());
                        // Chunked keys also add the request count and request bytes to their own
                        // totals.
                        if (r.isBytesInChunked()) {
                            requestStat.addPollInterval(resourceStat.getCount());
                            requestStat.addBackoffTime(resourceStat.getRequestBytes());
                        }

                        requestStat.addSignalStrength(resourceStat.getNonEmptyCount());
                        requestStat.addWifiBytesReceived(resourceStat.getBytesRead());
                        requestStat.addMobileBytesSent(resourceStat.getBytesWritten());
                        requestStat.addQuotaUsed(resourceStat.getMaxBytes());
                        requestStat.addQuotaLimit(resourceStat.getRawBytes());
                        requestStat.addQuotaRemaining(resourceStat.getMobileCount());
                        requestStat.addCacheTime(resourceStat.getRetryCount());
                        requestStat.addThrottleCount(resourceStat.getThrottledCount());
                        requestStat.addSessionBytesSent(resourceStat.getDataBytes());
                        requestStat.addMobileBytesReceived(resourceStat.getHeaderBytes());
                        requestStat.addUploadCount(resourceStat.getResponseBytes());
                        requestStat.addSessionBytesReceived(resourceStat.getNetworkBytes());
                        requestStat.addRetryLimit(resourceStat.getSignalLevelSum());
                        requestStat.addFlushTime(resourceStat.getBondSum());
                        requestStat.addAttemptCount(resourceStat.getCacheableCount());
                        requestStat.addDeadlineTime(resourceStat.getBondModeSum());
                        requestStat.addBytesQueued(resourceStat.getTunnelledCount());
                        requestStat.addRxCounter(resourceStat.getDomainCachedCount());
                        requestStat.addCacheSize(resourceStat.getRefererCount());

                        if(dnsTracker!=null) {
                            // Overwritten after every aggregate, so the tracker ends the loop with
                            // the running write count of the last key processed.
                            dnsTracker.setInterval(requestStat.getWriteCount());
                        }

                    }

                    /* process the user statistics separately */
                    if (userStat.getDescription() == null) {
                        userStat.setLabelText("");
                    }

                    // Each upsert catches its own SQLException, so a failure on one key does not
                    // stop the loop.
                    upsertUserStat(r, userStat, userStatDataSource, userStatsMap);
                    upsertRequestStat(r, requestStat, requestStatDataSource, resultsMap);


                }
                
                // Runs after every key is merged, writing one row per domain, day and connection
                // type under the tracked domain name. A failed entry is logged and the rest still
                // run.
                for (Iterator<Map.Entry<ConnectionKey, Long>> iterator = dailyDomainCachedBytesByDomain
                        .entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry<ConnectionKey, Long> entry = iterator.next();

                    try {
                        ConnectionKey connectionKey = entry.getKey();
                        dailyDomainCachedBytesDataSource.addStatistic(dataUsageAggregatorConfig.getTrackedDomainName(connectionKey.getDomain()),
                                connectionKey.getTimestamp(), entry.getValue(), connectionKey.getConnectionType());
                    } catch (SQLException e) {
                        log.error("Database error", e);
                    }
                }
        }
        catch (SQLException err)
        {
            // Reached when an open fails. The remaining keys and the daily cached-bytes writes are
            // then skipped.
            log.error("Error opening database", err);
        }
        catch (Throwable err)
        {
            log.error("Unexpected error during aggregation", err);
            // As in aggregateWithRetry, only RuntimeExceptions in fail-fast mode are rethrown, and
            // the finally block still closes every source first.
            if(Preconditions2.isFailFast() && (err instanceof RuntimeException)) {
                throw ((RuntimeException)err);
            }
        }
        finally
        {
            requestStatDataSource.close();

            dailyDomainCachedBytesDataSource.close();

            userStatDataSource.close();

            monthlyStatisticDataSource.close();
        }
        return cnt;

}

    // Drains the domain map and sums each key's aggregates into a row for its domain and host. The
    // port field counts aggregates. Example: three aggregates, each with request 10 and cached 5,
    // give port 3 and bytesIn 45. Returns the key count.
    public final int aggregateResourceStats() {

        int cnt = 0;
        if (resourceStatisticSource == null) {
            log.warn("No TrackedResourceDataSource configured, skipping processing");
            return 0;
        }

        if (intermediateStorage == null) {
            log.warn("No DataUsageIntermediateStorage configured, skipping processing");
            return 0;
        }

        Map<DomainStatKey,List<StatAggregate>> resourceStats = intermediateStorage.drainDomains();
        log.info("ResourceStats - Got {} entries", resourceStats.size());

        ResourceStatisticDataSource statistics = resourceStatisticSource;

        try {

            statistics.open();
            DomainStatKey r;
            UsageSummary trackedResource;
            UsageSummary result;

            for(Map.Entry<DomainStatKey, List<StatAggregate>> resourceStatEntry:resourceStats.entrySet()) {

                r = resourceStatEntry.getKey();
                cnt++;

            	trackedResource = new UsageSummary();
                // aggregate to domain range stats
                trackedResource.setHostName(r.getDomain());
                trackedResource.setRemoteAddress(r.getHost());
                // The key timestamp goes into packets. When merging, the stored row's value is
                // replaced by this newer one instead of being added.
                trackedResource.setPackets(r.getTimestamp());

                for (final StatAggregate resourceStat:resourceStatEntry.getValue()) {
                    trackedResource.addPort(1);
                    trackedResource.addBytesIn(resourceStat.getRequestBytes()+resourceStat.getCachedBytes());
                    trackedResource.addBytesOut(resourceStat.getDownloadBytes()+resourceStat.getUploadBytes());
                }

                try {

                    // A row is looked up by domain and host only. Its counts and byte totals are
                    // then added, or a new row is saved.
                    result = statistics.getStatistic(r.getDomain(), r.getHost());

                    if(result==null) {
                        statistics.saveStatistic(trackedResource.getHostName(),
                                trackedResource.getRemoteAddress(),
                                trackedResource.getPort(),
                                trackedResource.getBytesIn(),
                                trackedResource.getBytesOut(),
                                trackedResource.getPackets());
                    } else {
                        result.addBytesIn(trackedResource.getBytesIn());
                        result.addBytesOut(trackedResource.getBytesOut());
                        result.addPort(trackedResource.getPort());
                        result.setPackets(trackedResource.getPackets());
                        statistics.updateStatistic(result.getHostName(),
                                result.getRemoteAddress(),
                                result.getPort(),
                                result.getBytesIn(),
                                result.getBytesOut(),
                                result.getPackets());
                    }
                } catch (SQLException err) {
                    log.error("Database error", err);
                }
            }


        } catch (SQLException err) {
            log.error("Error opening database", err);
        } finally {
            statistics.close();
        }

        return cnt;
    }

    public final int aggregateDataCounters() {
        // Returns the counter's count, or 0 when no counter is set.
        return dataUsageCounter != null ? dataUsageCounter.count() : 0;
    }


    // Expects wifiDeadZoneSource to be open, as flushWifiDeadZones arranges. A matching row has
    // its status increased by one only when the entry is a dead zone, and its time set to now.
    // Otherwise a new row is inserted with status 1 for a dead zone or 0.
    public final void aggregateWifiDeadZone(final WifiDeadZoneEntry entry) {
            // update the DB with deadzone events
            
            try {
                try {

                	// Fetch the deadzones matching this entry
                	AppRecord deadZone = selectWifiDeadZone(entry);
                
                	// update the count matching this entry
                	int count = wifiDeadZoneSource.updateDeadZone(deadZone.getRowId(), deadZone.getTitle(), 
						deadZone.getDomain(), 
						deadZone.getSourceUrl(), 
						deadZone.getVersion(), deadZone.getPackageName(), 
						entry.isDeadZone() ? deadZone.getStatus()+1:  deadZone.getStatus(), 
						System.currentTimeMillis(), 
						deadZone.getLastSeen());
                	// Asserts through Preconditions2 that the update touched exactly one row.
                	Preconditions2.check(count == 1, "DZ aggregation updated {} rows", count);
            	
                }
                catch (NotFoundException nf) {
            	
                	// add this to the db with status is it is the dead zone
                	 wifiDeadZoneSource.insertDeadZone(entry.getMobileCountryCode(), 
						entry.getMobileNetworkCode(), 
						entry.getLatitude(), 
						entry.getLongitude(), 
						entry.getAccuracyMeters(),
						entry.isDeadZone() ? 1: 0, 
						System.currentTimeMillis());
                }
            }catch(SQLException e) {
            	
            	// A failed entry is logged by message only and is not re-queued.
            	log.error("Error aggregating wifi deadzone {}",e.getMessage());
            }
            
    }


    // The queue is copied and cleared under its lock, and the database work runs outside it.
    // Entries added during the flush wait for the next pass. Returns the number of entries
    // attempted, including those whose write failed.
    public final int flushWifiDeadZones() {
    	List<WifiDeadZoneEntry> entries;
    	int count = 0;
    	
        synchronized (pendingWifiDeadZones) {    		
    	    entries = new ArrayList<WifiDeadZoneEntry>(pendingWifiDeadZones);
    		pendingWifiDeadZones.clear();
    	}
        
        try {
        	
        	wifiDeadZoneSource.open();
        	
        	try {
        		for (WifiDeadZoneEntry entry:entries) {
        			aggregateWifiDeadZone(entry);
        			count++;
        		}
        	}
        	finally {
        		wifiDeadZoneSource.close();
        	}
        	
        }catch(SQLException e) {
        	// If open fails, the copied entries are not re-queued and 0 is returned.
        	// wifiDeadZoneSource is used without a null check.
        	log.error("Error opening WifiDeadZoneDataSource {}",e.getMessage());
        }
        
        return count;
    }

    // Adds every counter of update into stat, changes stat in place and returns it, and leaves
    // update unchanged. ackCount goes through its setter as a sum. Example: stored 5 and update 3
    // give 8.
    public final ConnectionStats mergeRequestStat(ConnectionStats stat, ConnectionStats update)
    {
        stat.addQueuedCount(update.getQueuedCount());
        stat.setAckCount(stat.getAckCount() + update.getAckCount());
        stat.addDataTime(update.getDataTime());
        stat.addErrorCount(update.getErrorCount());
        stat.addElapsedTime(update.getElapsedTime());
        stat.addActiveTime(update.getActiveTime());
        stat.addRetryBytes(update.getRetryBytes());
        stat.addWriteBytes(update.getWriteBytes());
        stat.addReadCount(update.getReadCount());
        stat.addPollInterval(update.getPollInterval());
        stat.addBackoffTime(update.getBackoffTime());
        stat.addMaxDelay(update.getMaxDelay());
        stat.addWifiBytesSent(update.getWifiBytesSent());
        stat.addSignalStrength(update.getSignalStrength());
        stat.addWifiBytesReceived(update.getWifiBytesReceived());
        stat.addMobileBytesSent(update.getMobileBytesSent());
        stat.addQuotaUsed(update.getQuotaUsed());
        stat.addQuotaLimit(update.getQuotaLimit());
        stat.addQuotaRemaining(update.getQuotaRemaining());
        stat.addCacheTime(update.getCacheTime());
        stat.addThrottleCount(update.getThrottleCount());
        stat.addSessionBytesSent(update.getSessionBytesSent());
        stat.addMobileBytesReceived(update.getMobileBytesReceived());
        stat.addUploadCount(update.getUploadCount());
        stat.addSessionBytesReceived(update.getSessionBytesReceived());
        stat.addRetryLimit(update.getRetryLimit());
        stat.addFlushTime(update.getFlushTime());
        stat.addAttemptCount(update.getAttemptCount());
        stat.addDeadlineTime(update.getDeadlineTime());
        stat.addBytesQueued(update.getBytesQueued());
        stat.addRxCounter(update.getRxCounter());
        stat.addCacheSize(update.getCacheSize());
        stat.addWriteCount(update.getWriteCount());

        return stat;
    }

    // The fields from src are added to dest, so repeated copies make them grow. setBytesOutNonEncrypted,
    // setHopCount and setLength replace, so they are given the sum.
    public final ConnectionStats2 copyUserStat(ConnectionStats2 dest, ConnectionStatsView src)
    {
        dest.addNoncachedRequestTime(src.getBytesFromCache());
        dest.addBytesTotal(src.getBytesTotal());
        dest.addCachedRequestTime(src.getCachedRequestTime());
        dest.addBytesFromCache(src.getNoncachedRequestTime());
        dest.addOriginalContentLengthFromNetwork(src.getOriginalContentLengthFromNetwork());
        dest.addCompressedContentLengthFromNetwork(src.getCompressedContentLengthFromNetwork());
        dest.addBytesInEncrypted(src.getBytesInEncrypted());
        dest.addBytesOutEncrypted(src.getBytesOutEncrypted());
        dest.addBytesInNonEncrypted(src.getBytesInNonEncrypted());
        dest.setBytesOutNonEncrypted(dest.getBytesOutNonEncrypted() + src.getBytesOutNonEncrypted());
        dest.setHopCount(dest.getLevel() + src.getLevel());
        dest.setLength(dest.getVideoSavings() + src.getVideoSavings());
        dest.addSecuredWifiSessions(src.getSecuredWifiSessions());
        dest.addUnSecuredWifiSessions(src.getUnSecuredWifiSessions());
        dest.addDnsLookups(src.getDnsLookups());
        dest.addRequestsBlocked(src.getRequestsBlocked());

        return dest;

    }

    // Returns the first stored user row matching the key, and only rows stamped with today's start
    // from getCurrentStatDate match. Any RuntimeException, such as a failed cast, is logged and
    // yields null, so upsertUserStat then inserts a new row.
    public final ConnectionStats2 findBrowserStat(List browserStats, RequestStatKey r)
    {


        try {
            for (final ConnectionStatsView browserStat : (List<ConnectionStatsView>) browserStats) {

                try {

                    ConnectionStats2 result = (ConnectionStats2) browserStat;
                    String domain = null;
                    // The expected label is derived by the same rule aggregateRequestStats uses to
                    // set it.
                    if (useBrowserDomainNames)
                    {
                        if ((globalConfig != null) && globalConfig.isBrowserApp(r.getStatSource()))
                        {
                            domain = dataUsageAggregatorConfig.getTrackedDomainName(r.getRefererDomain());
                        }
                        else
                        {
                            domain = r.getStatSourceName();
                        }
                    }
                    else
                    {
                        // In this branch the referer domain goes through the tracked-domain
                        // mapping, as the stored description does.
                        domain = dataUsageAggregatorConfig.getTrackedDomainName(r.getRefererDomain());
                    }

                    // The stored description is passed through the tracked-domain mapping before
                    // comparison. The row's getRetries is compared with the key's server region
                    // port, and getNetworkKind with the key's active network.
                    if ((TextUtils2.equalsNullSafe(dataUsageAggregatorConfig.getTrackedDomainName(result.getDescription()), domain, true))
                            && (TextUtils2.equalsNullSafe(result.getTitle(), r.getStatSource(), true))
                            && (result.getConnectionType() == r.getConnectionType())
                            && (result.getTimeoutMillis() == getCurrentStatDate())
                            && (result.getOptimizationLevel() == r.getOptimizationLevel())
                            && (TextUtils2.equalsNullSafe(result.getServerRegionHost(), r.getServerRegionHost(), true))
                            && (result.getRetries() == r.getServerRegionPort())
                            && (result.getVideoThrottleRate() == r.getVideoThrottleRate())
                            && (result.getProtectionLevel() == r.getProtectionLevel())
                            && (result.getNetworkKind() == r.getActiveNetwork())
                            && (result.getBondMode() == r.getBondMode()))
                    {
       
                        return result;
                    }
                } catch (RuntimeException err) {

                    log.error("Unexpected error finding browser stat, key: " + r + " row: " + browserStat, err);

                    return null;
                }
            }
        }
        catch (RuntimeException err) {

            log.error("Unexpected error finding browser stat", err);

            return null;
        }

        return null;
    }
    
    // Looks up the row for the entry's country and network codes, location and accuracy, passing
    // 0L for the last two arguments. A query failure is logged and turned into NotFoundException,
    // so callers cannot tell it apart from a missing row.
    public final AppRecord selectWifiDeadZone(final WifiDeadZoneEntry entry) throws NotFoundException {

        try {
        	
        	return wifiDeadZoneSource.findDeadZone(entry.getMobileCountryCode(), 
						entry.getMobileNetworkCode(), 
						entry.getLatitude(), 
						entry.getLongitude(), 
						entry.getAccuracyMeters(),
						0L,0L);
     
        } catch (SQLException err) {
        	log.error("Error selecting wifi deadzones {}",err.getMessage());
        }
        
        // not found
        throw new NotFoundException();
    }
    
    // Linear scan returning the first stored row that matches every key field, or null. The domain
    // is compared as tracked names on both sides, and the strings use null-safe comparisons.
    public final ConnectionStats findRequestStat(  List requestStats, RequestStatKey r)
    {
        for ( ConnectionStats requestStat : (List<ConnectionStats>) requestStats)
        {
           	if ((TextUtils2.equalsNullSafe(dataUsageAggregatorConfig.getTrackedDomainName(requestStat.getSsid()),
           			dataUsageAggregatorConfig.getTrackedDomainName(r.getDomain()), true))
                        && (TextUtils2.equalsNullSafe(requestStat.getCarrierName(), r.getStatSource(), true))
                        && (requestStat.isRoaming() == r.isTunnelled())
                        && (TextUtils2.equalsNullSafe(requestStat.getApnName(), r.getOperatingMode(), true))
                        && (requestStat.isMetered() == r.isDomainCached())
                        && (requestStat.getConnType() == r.getConnectionType())
                        && (requestStat.getState() == r.getOptimizationLevel())
                        && (TextUtils2.equalsNullSafe(requestStat.getAccountName(), r.getServerRegionHost(), true))
                        && (requestStat.getMode() == r.getServerRegionPort())
                        && (requestStat.getStatusCode() == r.getVideoThrottleRate())
                        && (TextUtils2.equalsNullSafe(requestStat.getUserAgent(), r.getConnectionSubType(), true))
                        && (requestStat.getPriority() == r.getProtectionLevel())
                        && (requestStat.getBatchSize() == r.getNetworkAccessPointId())
                        && (requestStat.getConnectionType() == r.getActiveNetwork())
                        && (requestStat.getSubtype() == r.getSignalLevel())
                        && (requestStat.getCarrierType() == r.getBondMode()))
            {
         		
        		return requestStat;
            }
        }
        
        return null;
    }
    
    
    // Writes each tracker metric to the store with setLongValue inside one open and close. It
    // returns early when the tracker or store is missing. A failure stops the remaining metrics.
    public final void flushDnsStats()
    {
    	// Without a dnsTracker there are no stats to store.
    	if(dnsTracker == null) {
    		return;
    	}
    	// The tracker is read before the store check, so getStats runs even when there is no
    	// store.
    	Map<MetricType,Long> stats = dnsTracker.getStats();
    	
        DnsStatisticStore statisticDataSource = dnsStatisticStore;
        
        if(statisticDataSource == null) {
        	return;
        }

        try
        {
            statisticDataSource.open();

            for (Map.Entry<MetricType, Long> entry : stats.entrySet())
            {
                MetricType key = entry.getKey();
                statisticDataSource.setLongValue(key, entry.getValue());

                log.info("DnsStats: Value saved: {}={}", key, entry.getValue());
            }
        }
        catch (SQLException err)
        {
            log.error("DnsStats: Flush Statistics error", err);
        }
        finally
        {
            statisticDataSource.close();
        }
    }

    // Returns the first monthly row in the same calendar month and year, in the default time zone,
    // whose identity fields also match, or null. Example: user rows from the 3rd and the 28th of
    // one month match the same monthly row, and a row from the next month does not.
    public final ConnectionStatsView findMatchingMonthlyStat(final ConnectionStatsView userStat, final Date userStatDate, List monthlyStats)
    {
        Calendar userCal = Calendar.getInstance();
        Calendar monthlyCal = Calendar.getInstance();
        
        userCal.setTime(userStatDate);

        // check if the monthly stat matches the incoming user stat
        for (final ConnectionStatsView monthlyStat : (List<ConnectionStatsView>) monthlyStats) {

            monthlyCal.setTimeInMillis(monthlyStat.getTimeoutMillis());


            if (userCal.get(Calendar.MONTH) == monthlyCal.get(Calendar.MONTH)
                    && userCal.get(Calendar.YEAR) == monthlyCal.get(Calendar.YEAR)) {

                if (TextUtils2.equalsNullSafe(userStat.getDescription(), monthlyStat.getDescription(), true)
                        && (TextUtils2.equalsNullSafe(userStat.getTitle(), monthlyStat.getTitle(), true))
                        && (userStat.getConnectionType() == monthlyStat.getConnectionType())
                        && (userStat.getOptimizationLevel() == monthlyStat.getOptimizationLevel())
                        && (TextUtils2.equalsNullSafe(userStat.getServerRegionHost(), monthlyStat.getServerRegionHost(), true))
                        && (userStat.getRetries() == monthlyStat.getRetries())
                        && (userStat.getBondMode() == monthlyStat.getBondMode())) {
    
                    return monthlyStat;
                }

            }
        }
        
        return null;
    }


    /**
     * Get the top sites, limited by the configured top site limit.
     *
     * @return the top sites, or an empty list
     */
    public List getTopSites() throws SQLException
    {
        // Returns an empty list without querying when a source or the config is missing.
        if (domainStatisticSource == null)
        {
            log.warn("DomainStatisticDataSource not configured, skipping processing");
            return new LinkedList();
        }

        if (globalConfig == null)
        {
            log.warn("GlobalConfig not configured, skipping processing");
            return new LinkedList();
        }

        DomainStatisticDataSource statistics = domainStatisticSource ;



        try
        {
            statistics.open();

            List<ConnectionStats> list  = null;


            // Limited by the configured top-site count. An SQLException reaches the caller, and
            // the finally block still closes the source.
            list = statistics.findLimited(globalConfig.getDataUsageResourceTrackingTopSiteLimit());

            // A null result becomes an empty list, so callers never receive null.
            if ((list == null))
            {
                log.debug("getTopSites() - Top Sites=0");
                return new LinkedList();
            }

            log.debug("getTopSites() - Top Sites={}", list.size());

            return list;
        }

        finally
        {
            statistics.close();
        }
    }

    public final void flushServerQuota()
    {
        if (serverQuotaManager == null)
        {
            log.error("ServerQuotaManager not configured");
        }
        else
        {
            try
            {
                log.debug("Flushing Server Quota to database");
                // Any SQLException is logged as a warning, and the pass goes on to purgeOldStats.
                serverQuotaManager.flush();
            }
            catch (SQLException err)
            {
                log.warn("Error updating Server Quota in DB", err);
            }
        }
    }
    

    // Uses and updates the per-pass cache. A match is removed, merged, re-added and updated in the
    // database. Otherwise the new row is created and its returned copy cached. Example: two keys
    // with the same domain and fields in one pass insert once and merge once.
    public final void upsertRequestStat(final RequestStatKey r, final ConnectionStats rs, final DomainStatisticDataSource requestStatDataSource,
    		final Map<String, List<ConnectionStats>> resultsMap) {

        try {

            String domain = dataUsageAggregatorConfig.getTrackedDomainName(rs.getSsid());

            List<ConnectionStats> values;
            if(resultsMap.containsKey(domain)) {
                values = resultsMap.get(domain);
            } else {
                values = requestStatDataSource.findByDomain(domain);
                resultsMap.put(domain, values);
            }
            ConnectionStats requestStat = findRequestStat(values, r);

            
           if (requestStat != null) {

                //update old stat with new values
                values.remove(requestStat);
                ConnectionStats data = mergeRequestStat(requestStat, rs);
                values.add(data);
                requestStatDataSource.updateStatistic(data);
                
            } else {
                // New rows start these fields at zero and take their ping time from now.
                // aggregateDomainStats adds to maxDelay and wifiBytesSent.
                rs.setMaxDelay(0L);
            	rs.setWifiBytesSent(0L);
            	rs.setPingTime(new java.util.Date().getTime());
            	rs.setReconnectTime(0L);
            	rs.setTokenExpiry(0L);
            
                // save a new record for this domain
                ConnectionStats rs1 = requestStatDataSource.createStatistic(rs);
                values.add(rs1);
            }      
            resultsMap.put(domain, values);
        } catch (SQLException err) {
            // A failure affects only this key. The cache keeps whatever it held before the failed
            // call.
            log.error("Database error", err);
        }

    }

    // Looks up and caches today's user rows for the tracked label domain. A matching row has this
    // stat's values added through copyUserStat and is updated. Otherwise the stat is stamped with
    // today's start and inserted. On SQLException the user source is rolled back while the pass
    // goes on.
    public final void upsertUserStat(final RequestStatKey key, final ConnectionStats2 r, final TrafficTotals userStatDataSource,
    		final Map<String, List<ConnectionStats2>> userStatsMap)
    {

        try {

            String domainUserStat = dataUsageAggregatorConfig.getTrackedDomainName(r.getDescription());

            List<ConnectionStats2> browserStats;
            if(userStatsMap.containsKey(domainUserStat))
            {
                browserStats = userStatsMap.get(domainUserStat);
            }
            else
            {
                // Rows are fetched for getCurrentStatDate, the same day value findBrowserStat
                // requires and the insert branch stamps.
                browserStats = userStatDataSource.findByRefererDomainAtTime(domainUserStat, getCurrentStatDate());
                userStatsMap.put(domainUserStat, browserStats);

            }
            // find matching stat
            ConnectionStats2 browserStat = findBrowserStat(browserStats, key);

            // if found set the new values and save
            if (browserStat != null) {
                browserStats.remove(browserStat);
                ConnectionStats2 result = copyUserStat(browserStat, r);
                browserStats.add(result);
                userStatDataSource.update(result);
            } else {
                r.setThreshold(getCurrentStatDate());
                // save a new record for this domain
                ConnectionStats2 result = (ConnectionStats2) userStatDataSource.insert(r);
                browserStats.add(result);
            }
            userStatsMap.put(domainUserStat, browserStats);

        } catch (SQLException err) {
            log.error("Database error, userStats", err);
            userStatDataSource.rollback();
        }


    }

    public final long getCurrentStatDate()
    {
        // Start of the current day, from DateUtils, for now. Inserted user rows are stamped with
        // it and findBrowserStat matches against it.
        return DateUtils.startOfDay(System.currentTimeMillis());
    }


    /**
     * Removes statistics older than the aggregation cut-off date.
     */
    public final void rollOffStats()
    {

        long aggregationCutoffDate = globalConfig.getDataUsageAggregatorConfig().getAggregationCutOffDateMillis();

        TrafficTotals userStatDataSource = userStatisticSource;
        if (userStatDataSource != null)
        {
            try
            {
                userStatDataSource.open();
                rollOffUserStats(userStatDataSource, aggregationCutoffDate);
            }
            catch (SQLException e)
            {
                log.warn("RolloffStats failed: userStatDataSource: {}", e.getMessage());
            }
            finally
            {
                userStatDataSource.close();
            }
        }

        TrafficTotals monthlyStatisticDataSource = monthlyStatisticSource;
        if (monthlyStatisticDataSource != null)
        {
            try
            {

                monthlyStatisticDataSource.open();

                rollOffUserStats(monthlyStatisticDataSource, aggregationCutoffDate);

            }
            catch (SQLException e)
            {
                log.warn("RolloffStats failed: monthlyStatisticDataSource: {}", e.getMessage());
            }
            finally
            {
                monthlyStatisticDataSource.close();
            }
        }

        DomainCachedBytesDataSource dailyDomainCachedBytesDataSourceLocal = dailyDomainCachedBytesSource;

        if (dailyDomainCachedBytesDataSourceLocal != null)
        {
            try
            {
                dailyDomainCachedBytesDataSourceLocal.open();
                // Reads ids through the field, not the local copy. Each record's getTimestamp
                // value is then passed to buildDeleteByIdSql inside one transaction.
                final List<TimestampRecord> timestamps = (List<TimestampRecord>) dailyDomainCachedBytesSource.getStatisticIds(0L, aggregationCutoffDate);

                dailyDomainCachedBytesSource.runTransaction(new DatabaseTask()
                {
                    @Override
                    public void execute()
                    {

                        for (TimestampRecord timestamp : timestamps)
                        {
                            String statement = dailyDomainCachedBytesSource.buildDeleteByIdSql(timestamp.getTimestamp());
                            dailyDomainCachedBytesSource.executeRawStatement(statement);
                        }
                    }
                });
            }
            catch (SQLException e)
            {
                log.warn("RolloffStats failed: dailyDomainCachedBytesDataSource: {}", e.getMessage());
            }
            finally
            {
                dailyDomainCachedBytesDataSourceLocal.close();
            }
        }
    }

    // The caller must already have opened the source. Rows from epoch 0 to the cut-off are read
    // first, then deleted by id inside one runTransaction.
    public final void rollOffUserStats(final TrafficTotals statsDataSource, final long aggregationCutoffDateMillis)
    {
        final List<ConnectionStatsView> rows = (List<ConnectionStatsView>) statsDataSource.findBetween(0L, aggregationCutoffDateMillis);

        statsDataSource.runTransaction(new DatabaseTask()
        {
            @Override
            public void execute()
            {
                for (ConnectionStatsView item : rows)
                {
                    String statement = statsDataSource.deleteSql(item.getId());
                    statsDataSource.executeSql(statement);
                }
            }
        });
    }

    // Runs only when resource source, config and blacklist are all set and the interval is due. It
    // refreshes the aggregator's known top sites, deletes resource rows older than the configured
    // days, records the run time and moves the blacklist cut-off.
    public final void purgeOldStats()
    {

        if (resourceStatisticSource == null)
        {
            log.warn("No TrackedResourceDataSource configured, skipping processing");
            return;
        }

        if (globalConfig == null)
        {
            log.warn("No GlobalConfig configured, skipping processing");
            return;
        }

        if (domainBlacklist == null)
        {
            log.warn("No DomainBlacklist configured, skipping processing");
            return;
        }

        if (!isPostProcessingDue())
        {
            return;
        }


        // get the top accessed sites and update the intermediate aggregator.
        try
        {
            // getTopSites opens and closes the domain source itself. Its failure is logged, and
            // the resource purge still runs.
            List topSites =  getTopSites();

            /* update the in memory entry of the top sites */
            if (intermediateAggregator != null)
            {
                intermediateAggregator.updateKnownKeys(topSites);

            }
            else
            {
                log.warn("DataUsageAggregatorIntermediate not configured");
            }


        }
        catch (SQLException err)
        {
            log.error("Database error", err);
        }


        ResourceStatisticDataSource statistics = resourceStatisticSource;

        try
        {
            statistics.open();

            int days = globalConfig.getDataUsageStatisticsCutoffDays();

            // delete all items from the database older than the cut-off
            Calendar c = Calendar.getInstance();
            // Example: a cutoff of 30 days deletes rows older than this moment 30 days ago.
            c.add(Calendar.DATE, days * -1);

            long statDate = c.getTimeInMillis();

            int count = statistics.deleteOlderThan(statDate);

            log.info("Deleted {} rows older than {}", count, c.toString());

        }
        catch (SQLException err)
        {
            log.error("Database error", err);
        }
        catch (Throwable err)
        {
            log.error("Error processing", err);
        }
        finally
        {
            statistics.close();
            // The time is recorded in the finally block, so a failed purge still waits a full
            // interval before the next attempt.
            lastPostProcessingTime = System.currentTimeMillis();
        }


        // delete out of date blocked items
        try
        {
            // The blacklist cut-off is the current date offset back by blockedDomainsCutoffDays.
            this.domainBlacklist.setLastUpdate(DateUtils.dateWithOffset(null, null,
                                                                      null, -this.globalConfig
                                                                                       .getBlockedDomainsCutoffDays(),
                                                                      0, 0, 0, 0));
        }
        catch (Exception err)
        {
            // The blacklist store declares no SQLException; its database errors arrive undeclared.
            log.warn("Error deleting old blocked items", err);
        }


    }


    
    // Can be called from any thread while a pass runs, since it locks only the queue. The entry is
    // written on the next flushWifiDeadZones.
    public void addWifiDeadZone(WifiDeadZoneEntry entry) {
    	synchronized (pendingWifiDeadZones) {
    		pendingWifiDeadZones.add(entry);
    	}
  	}

}
