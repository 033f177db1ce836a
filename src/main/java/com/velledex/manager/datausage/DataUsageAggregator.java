/*
 * Drains the per-key statistics buffered in DataUsageIntermediateStorage and folds them into
 * persistent stores: domain and user rows for requests, tracked-resource rows, and connection byte
 * counts for open connections. aggregate() is the single entry point and runs these passes in a
 * fixed order, then flushes the blocked-item counter and the server quota, and runs interval-gated
 * cleanup. Every pass matches each buffered key against rows already in the database. A matching
 * row is updated by adding counters, and a missing one is inserted. Collaborators arrive through
 * setters on the enum singleton, and each pass logs and returns zero when the stores it needs are
 * absent.
 */
package com.velledex.manager.datausage;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.datausage.Utils;
import com.velledex.manager.datausage.intermediate.DataUsageIntermediateStorage;
import com.velledex.utilities.logging.MoboLogger;

import app.core.storage.data.model.BaseStatistic;
import app.core.storage.data.model.DomainStatistic;
import app.core.storage.data.model.ResourceStatistic;
import app.core.storage.data.model.TopSite;
import app.core.storage.data.model.UserStatistic;
import app.core.storage.data.source.DailyDomainCachedBytesDataSource;
import app.core.storage.data.source.DomainBlacklistDataSource;
import app.core.storage.data.source.DomainStatisticDataSource;
import app.core.storage.data.source.TrackedResourceDataSource;
import app.core.storage.data.source.TransactionWork;
import app.core.storage.data.source.UserStatisticDataSource;
import app.core.storage.data.source.impl.DailyDomainCachedBytesStore;
import app.core.storage.data.source.impl.DomainBlacklistStore;
import app.core.storage.data.source.impl.DomainStatisticStore;
import app.core.storage.data.source.impl.TrackedResourceStore;
import app.core.storage.data.source.impl.TransactionalDataSource;
import app.core.usage.ServerQuotaManager;
import app.core.usage.account.AccountStore;
import app.core.usage.blacklist.DomainBlacklist;
import app.core.usage.stats.aggregate.AggregatedStat;
import app.core.usage.stats.aggregate.AggregatedStatKey;
import app.core.usage.stats.aggregate.ConnectionKey;
import app.core.usage.stats.aggregate.ResourceStatKey;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * An enum singleton, so every setter call and every aggregation pass reads and writes the same
 * dependency fields and counters.
 */
public enum DataUsageAggregator {

  /**
   * The only instance; callers reach all state through DataUsageAggregator.INSTANCE.
   */
  INSTANCE;

  private static final Logger LOGGER =
      MoboLogger.INSTANCE.getLogger(DataUsageAggregator.class.getSimpleName());

  /**
   * Chooses which app name a user-statistic row is filed under. When true, browser sources use the
   * connecting app and all other sources use the key's app; when false, every source uses the
   * connecting app. The same choice is repeated in findMatchingBrowserStat, and the two places
   * must agree or stored rows stop matching.
   */
  public static boolean statsByApp = true;

  /**
   * Returns the number of distinct open-connection keys processed, or 0 if a required store is
   * missing. Only the connection sent and received byte totals are accumulated here; the other
   * counters of a new row keep their defaults.
   */
  private int aggregateOpenConnectionStats() {
    int result = 0;
    if (_domainStatisticDataSource == null) {
      LOGGER.warn("Data sources not configured, skipping processing");
      return result;
    }
    if (_dataUsageIntermediateStorage == null) {
      LOGGER.warn("No DataUsageIntermediateStorage configured, skipping processing");
      return result;
    }

    // The fetch also clears the buffer, so a second pass sees only keys added after this call. An
    // entry whose database write fails below is logged and is not put back.
    final Map<AggregatedStatKey, List<AggregatedStat>> openConnectionAggregatedStats =
        _dataUsageIntermediateStorage.fetchClearOpenConnectionAggregatedStats();

    LOGGER.info("OpenConnectionStats - Got {} entries", openConnectionAggregatedStats.size());

    // The data source is used through two casts, to TransactionalDataSource for open and close and
    // to DomainStatisticStore for queries. Any other implementation fails with a
    // ClassCastException.
    DomainStatisticDataSource domainStStore = _domainStatisticDataSource;
    try {
      ((TransactionalDataSource) domainStStore).open();
      for (AggregatedStatKey aggregatedStatKey : openConnectionAggregatedStats.keySet()) {
        result++;
        LOGGER.warn("RequestStatisticAggregateKey values={}", aggregatedStatKey.toString());

        // Copies the identifying fields of the key into a fresh row. These are the same fields
        // findMatchingStat later compares, so a row inserted here can be found again on the next
        // run.
        DomainStatistic domainStat = new DomainStatistic();
        domainStat.domain = aggregatedStatKey.domain;
        domainStat.src = aggregatedStatKey.src;
        domainStat.app = aggregatedStatKey.app;
        domainStat.trackerStatistic = aggregatedStatKey.trackerStatistic;
        domainStat.topSiteParentDomain = aggregatedStatKey.topSiteParentDomain;
        domainStat.category = aggregatedStatKey.category;
        domainStat.whitelisted = aggregatedStatKey.whitelisted;
        domainStat.topSiteStatsResourceUri = aggregatedStatKey.topSiteStatsResourceUri;
        domainStat.hour = aggregatedStatKey.hour;
        domainStat.networkName = aggregatedStatKey.networkName;
        domainStat.errorCodeStatus = aggregatedStatKey.errorCodeStatus;
        domainStat.usingVpn = aggregatedStatKey.usingVpn;
        domainStat.inBlacklist = aggregatedStatKey.inBlacklist;

        // Sums every buffered sample for the key. For example, samples of 100/20 and 50/5
        // received/sent give connectionReceivedData 150 and connectionSentData 25.
        for (AggregatedStat aggregatedStat : openConnectionAggregatedStats.get(aggregatedStatKey)) {
          domainStat.connectionReceivedData += aggregatedStat.connectionReceivedData;
          domainStat.connectionSentData += aggregatedStat.connectionSentData;
        }

        // The inner try keeps one failing key from aborting the rest of the loop; only a failure
        // in open() reaches the outer catch.
        try {
          DomainStatisticStore domainStatisticStore = (DomainStatisticStore) domainStStore;
          List<DomainStatistic> domainStats =
              domainStatisticStore.getStatisticsForDomain(aggregatedStatKey.domain);
          // Rows are reloaded from the store for each key, so two keys for the same domain in one
          // run see each other's writes only through the database.
          DomainStatistic currentDomainStat = findMatchingStat(domainStats, aggregatedStatKey);
          if (currentDomainStat != null) {
            currentDomainStat = combineStats(currentDomainStat, domainStat);
            domainStatisticStore.update(currentDomainStat);
          } else {
            // createdTime is stamped only on insert; an update keeps the time the row was first
            // created.
            domainStat.createdTime = new Date().getTime();
            domainStatisticStore.insert(domainStat);
          }
        } catch (SQLException ex) {
          LOGGER.error("Database error", ex);
        }
      }
    } catch (SQLException ex) {
      LOGGER.error("Error opening database", ex);
    } finally {
      ((TransactionalDataSource) domainStStore).close();
    }

    return result;
  }

  /**
   * Returns the number of request keys processed. Before that loop it may roll old daily user rows
   * into monthly rows. It then builds one domain row and one user row per key, writes each through
   * a per-run cache of rows already loaded, and finally adds up mobile received bytes per
   * connection into the daily cached-bytes store. All four stores must be configured, or nothing
   * is done.
   */
  private int aggregateRequestStats() {
    int result = 0;
    if (_domainStatisticDataSource == null
        || _dailyDomainCachedBytesDataSource == null
        || _userStatisticDataSource == null
        || _monthlyStatisticDataSource == null) {
      LOGGER.warn("Data sources not configured, skipping processing");
      return result;
    }
    if (_dataUsageIntermediateStorage == null) {
      LOGGER.warn("No DataUsageIntermediateStorage configured, skipping processing");
      return result;
    }

    // Drains the request buffer up front, which is why later failures only log: the entries have
    // already been removed from storage.
    final Map<AggregatedStatKey, List<AggregatedStat>> domainAggregatedStats =
        _dataUsageIntermediateStorage.fetchClearDomainAggregatedStats();

    LOGGER.info("RequestStats - Got {} entries", domainAggregatedStats.size());

    DomainStatisticDataSource domainStStore = _domainStatisticDataSource;
    DailyDomainCachedBytesDataSource dmStore = _dailyDomainCachedBytesDataSource;
    UserStatisticDataSource usStore = _userStatisticDataSource;
    UserStatisticDataSource ustStore = _monthlyStatisticDataSource;

    // All four stores are opened before any work. The finally block closes all four whichever step
    // failed, including an open() that threw partway.
    try {
      ((TransactionalDataSource) domainStStore).open();
      ((TransactionalDataSource) dmStore).open();
      ((TransactionalDataSource) ustStore).open();
      ((TransactionalDataSource) usStore).open();
      // Rollup runs only when the monthly store reports it is due. Daily user rows older than a
      // cutoff are merged into one row per month and matching key, then the daily rows are
      // deleted.
      if (ustStore.isMonthlyRollupDue()) {
        // Fold user statistics older than the cutoff into monthly rows
        boolean failed = false;
        try {
          // The cutoff is computed by Utils.getAdjustedTimeMillis from the configured number of
          // user-statistics weeks, passed negated. The daily rows fetched below are those with
          // timestamps from 0 up to this cutoff.
          long cutoffDateTime =
              Utils.getAdjustedTimeMillis(
                  null,
                  null,
                  -_globalConfig.getUserStatisticsWeeks(),
                  null,
                  0,
                  0,
                  0,
                  0);

          // statStore holds monthly rows changed in this pass and queued for an UPDATE.
          // statDeleteList holds the daily rows already folded in and queued for a DELETE. Both
          // are applied together inside one transaction below.
          List<BaseStatistic> statStore = new ArrayList<>();
          List<BaseStatistic> statDeleteList = new ArrayList<>();
          // The daily rows to fold, read from the regular user-statistic store.
          List<BaseStatistic> newStats =
              usStore.getStatistics(0, cutoffDateTime);
          // Monthly rows already persisted. A null result is replaced with an empty list so rows
          // inserted in this pass can be appended and matched later.
          List<BaseStatistic> statInMemStore = ustStore.getAllStatistics();
          if (statInMemStore == null) {
            statInMemStore = new ArrayList<>();
          }
          // Each old daily row either merges into an existing monthly row or becomes a new monthly
          // row. Either way it is queued for deletion from the daily store.
          for (BaseStatistic newStat : newStats) {
            Date date = new Date(newStat.getTimestamp());
            BaseStatistic currentStat = null;
            if (statInMemStore != null) {
              // Persisted monthly rows are tried first, including rows inserted earlier in this
              // same loop.
              currentStat = getMonthStatRow(newStat, date, statInMemStore);
            }
            if (currentStat == null) {
              // If no persisted row matches, the rows already changed in this pass are tried.
              currentStat = getMonthStatRow(newStat, date, statStore);
            }
            // Every counter of the daily row is added into the monthly row. Identity fields such
            // as app, account, hour and network stay those of the monthly row.
            if (currentStat != null) {
              currentStat.addMobileBytes(newStat.getMobileBytes());
              currentStat.addTotalBytes(newStat.getTotalBytes());
              currentStat.addCachedBytes(newStat.getCachedBytes());
              currentStat.addCachedCount(newStat.getCachedCount());
              currentStat.addBlockedBytes(newStat.getBlockedBytes());
              currentStat.addBlockedAttempts(newStat.getBlockedAttempts());
              currentStat.addRequestCount(newStat.getRequestCount());
              currentStat.addMobileFreeBytes(newStat.getMobileFreeBytes());
              currentStat.addWifiFreeBytes(newStat.getWifiFreeBytes());
              currentStat.addDataUsed(newStat.getDataUsed());
              currentStat.addQuotaBytes(newStat.getQuotaBytes());
              currentStat.addRemainingQuota(newStat.getRemainingQuota());
              currentStat.addBytesAtCache(newStat.getBytesAtCache());
              currentStat.addQuotaResetCount(newStat.getQuotaResetCount());
              currentStat.addResetQuotaCount(newStat.getResetQuotaCount());
              currentStat.addQuotaDataUsed(newStat.getQuotaDataUsed());

              // Queues the monthly row for an UPDATE; the write itself happens inside the
              // transaction below.
              statStore.add(currentStat);
              statDeleteList.add(newStat);
            } else {
              // With no monthly row for this month and key, the daily row is inserted into the
              // monthly store as is. An insert failure skips this row, leaves it undeleted, and
              // marks the rollup failed so both stores are rolled back.
              BaseStatistic insertedStat;
              try {
                insertedStat = ustStore.insert(newStat);
                statDeleteList.add(newStat);
              } catch (SQLException ex) {
                LOGGER.error("Database error inserting monthly stat row", ex);
                failed = true;
                continue;
              }
              // The stored row is kept in the in-memory list, so later daily rows from the same
              // month merge into it instead of inserting again.
              statInMemStore.add(insertedStat);
            }
          }

          ((TransactionalDataSource) ustStore).runInTransaction(
              new TransactionWork() {
                @Override
                public void execute() throws SQLException {
                  // Updates come before deletes, and both run in one transaction on the monthly
                  // store. Any SQLException here lands in the outer catch and triggers the
                  // rollback in finally.
                  for (BaseStatistic stale : statStore) {
                    String ustName = ustStore.getUpdateStatement(stale);
                    ustStore.executeStatement(ustName);
                  }
                  for (BaseStatistic deleteStat : statDeleteList) {
                    String usName = usStore.getDeleteStatement(deleteStat.getId());
                    usStore.executeStatement(usName);
                  }
                }
              });

        } catch (SQLException e) {
          LOGGER.error("Monthly Database error, transactions", e);
          failed = true;
        } finally {
          // Rollback happens only on failure. On success the work stands as committed by
          // runInTransaction.
          if (failed) {
            ustStore.rollback();
            usStore.rollback();
          }
        }
      }

      // cachedMap sums mobile received bytes per (domain, periodStart, type, networkName). Several
      // request keys can share one connection key, so the totals are written once after the loop.
      HashMap<ConnectionKey, Long> cachedMap = new HashMap<>();
      // Per-run caches of rows already loaded, keyed by user app and by domain. Each key then
      // needs at most one query per app or domain, and rows inserted earlier in the run are
      // matched instead of duplicated.
      HashMap<String, List<BaseStatistic>> userStatMap = new HashMap<>();
      HashMap<String, List<DomainStatistic>> domainStatMap = new HashMap<>();

      for (AggregatedStatKey aggregatedStatKey : domainAggregatedStats.keySet()) {
        result++;
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Aggregating: domain={} src={} networkAccessPointId={}",
              aggregatedStatKey.getDomain(), aggregatedStatKey.getSrc(),
              aggregatedStatKey.getNetworkAccessPointId());
        }
        DomainStatistic domainStat = new DomainStatistic();

        domainStat.setDomain(aggregatedStatKey.getDomain());
        domainStat.setSrc(aggregatedStatKey.getSrc());
        domainStat.setApp(aggregatedStatKey.getApp());
        domainStat.setInBlacklist(aggregatedStatKey.getInBlacklist());
        domainStat.setCategory(aggregatedStatKey.getCategory());
        domainStat.setUsingVpn(aggregatedStatKey.getUsingVpn());
        domainStat.setType(aggregatedStatKey.getType());
        domainStat.setNetworkName(aggregatedStatKey.getNetworkName());
        domainStat.setWhitelisted(aggregatedStatKey.getWhitelisted());
        domainStat.setTrackingStatus(aggregatedStatKey.getTrackingStatus());
        domainStat.setMobileCodeStatus(aggregatedStatKey.getMobileCodeStatus());
        domainStat.setReputation(aggregatedStatKey.getReputation());
        domainStat.setTopSiteStatsResourceUri(aggregatedStatKey.getTopSiteStatsResourceUri());
        domainStat.setNetworkAccessPointId(aggregatedStatKey.getNetworkAccessPointId());
        domainStat.setTopResourceAccessTimestamp(aggregatedStatKey.getTopResourceAccessTimestamp());
        domainStat.setTopSiteParentDomain(aggregatedStatKey.getTopSiteParentDomain());
        domainStat.setTopSite(aggregatedStatKey.getTopSite());
        domainStat.hour = aggregatedStatKey.hour;
        domainStat.periodStart = aggregatedStatKey.periodStart;
        domainStat.trackerStatistic = aggregatedStatKey.trackerStatistic;
        domainStat.errorCodeStatus = aggregatedStatKey.errorCodeStatus;

        // The user row is keyed by source account, app, period and network fields. Its counters
        // are summed from the same samples as the domain row.
        UserStatistic userStat = new UserStatistic();
        userStat.setAccountId(aggregatedStatKey.getSrc());
        // Same app selection as findMatchingBrowserStat. When no config is set, every source is
        // treated as non-browser.
        if (statsByApp) {
          if (_globalConfig != null && _globalConfig.isBrowserApp(aggregatedStatKey.getSrc())) {
            userStat.setApp(aggregatedStatKey.getConnectingApp());
          } else {
            userStat.setApp(aggregatedStatKey.getApp());
          }
        } else {
          userStat.setApp(aggregatedStatKey.getConnectingApp());
        }
        userStat.setPeriodStart(aggregatedStatKey.getPeriodStart());
        userStat.setType(aggregatedStatKey.getType());
        userStat.setTrackingStatus(aggregatedStatKey.getTrackingStatus());
        userStat.setMobileCodeStatus(aggregatedStatKey.getMobileCodeStatus());
        userStat.setWhitelisted(aggregatedStatKey.getWhitelisted());
        userStat.setReputation(aggregatedStatKey.getReputation());
        userStat.setTopSiteStatsResourceUri(aggregatedStatKey.getTopSiteStatsResourceUri());
        userStat.setTopResourceAccessTimestamp(aggregatedStatKey.getTopResourceAccessTimestamp());
        userStat.hour = aggregatedStatKey.hour;
        userStat.networkName = aggregatedStatKey.networkName;
        userStat.usingVpn = aggregatedStatKey.usingVpn;

        // Traced example for one sample with mobile received 100, mobile sent 20, wifi received
        // 300 and wifi sent 50. The user row gains mobileBytes 120 and totalBytes 470. The domain
        // row gains receivedBytes 400, sentBytes 70, mobileSent 20 and mobileReceived 100.
        for (AggregatedStat aggregatedStat : domainAggregatedStats.get(aggregatedStatKey)) {

          userStat.addMobileBytes(aggregatedStat.getMobileReceivedBytes() + aggregatedStat.getMobileSentBytes());
          userStat.addTotalBytes(
              aggregatedStat.getMobileReceivedBytes() + aggregatedStat.getMobileSentBytes()
                  + aggregatedStat.getWifiReceivedBytes() + aggregatedStat.getWifiSentBytes());
          userStat.addCachedBytes(aggregatedStat.getCachedBytes());
          userStat.addCachedCount(aggregatedStat.getCachedCount());
          userStat.addBlockedBytes(aggregatedStat.getBlockedBytes());
          userStat.addBlockedAttempts(aggregatedStat.getBlockedAttempts());
          userStat.addRequestCount(aggregatedStat.getRequestCount());
          userStat.addMobileFreeBytes(aggregatedStat.getMobileFreeBytes());
          userStat.addWifiFreeBytes(aggregatedStat.getWifiFreeBytes());
          userStat.addDataUsed(aggregatedStat.getDataUsed());
          userStat.addQuotaBytes(aggregatedStat.getQuotaBytes());
          userStat.addRemainingQuota(aggregatedStat.getRemainingQuota());
          userStat.addBytesAtCache(aggregatedStat.getBytesAtCache());
          userStat.addQuotaResetCount(aggregatedStat.getQuotaResetCount());
          userStat.addResetQuotaCount(aggregatedStat.getResetQuotaCount());
          userStat.addQuotaDataUsed(aggregatedStat.getQuotaDataUsed());

          domainStat.addReceivedBytes(aggregatedStat.getWifiReceivedBytes() + aggregatedStat.getMobileReceivedBytes());
          domainStat.addSentBytes(aggregatedStat.getWifiSentBytes() + aggregatedStat.getMobileSentBytes());
          domainStat.addMobileSentBytes(aggregatedStat.getMobileSentBytes());
          domainStat.addMobileReceivedBytes(aggregatedStat.getMobileReceivedBytes());

          // Built per sample, so each sample's mobile received bytes add into the shared
          // connection total.
          ConnectionKey cacheKey =
              new ConnectionKey(
                  aggregatedStatKey.getDomain(),
                  aggregatedStatKey.getPeriodStart(),
                  aggregatedStatKey.getType(),
                  aggregatedStatKey.getNetworkName());
          Long cache = cachedMap.get(cacheKey);
          if (cache == null) {
            cache = new Long(0);
          }
          // Only mobile received bytes count toward the daily cached-bytes total. With the sample
          // above, 100 is added under this domain's connection key.
          cachedMap.put(cacheKey, cache + aggregatedStat.getMobileReceivedBytes());

          domainStat.addBytesAtCache(aggregatedStat.getBytesAtCache());

          // The error byte counters grow only for keys flagged with an error code. The error count
          // below is added for every key.
          if (aggregatedStatKey.getErrorCodeStatus()) {
            domainStat.addErrorReceivedBytes(aggregatedStat.getWifiReceivedBytes() + aggregatedStat.getMobileReceivedBytes());
            domainStat.addErrorSentBytes(aggregatedStat.getWifiSentBytes() + aggregatedStat.getMobileSentBytes());
            domainStat.addErrorBytesAtCache(aggregatedStat.getBytesAtCache());
          }

          domainStat.addErrorCount(aggregatedStat.getErrorCount());

          // App-level cache and wifi-received counters grow only when the key has app access
          // status set.
          if (aggregatedStatKey.getAppAccessStatus()) {
            domainStat.addAppBytesAtCache(aggregatedStat.getBytesAtCache());
            domainStat.addAppWifiReceivedBytes(aggregatedStat.getWifiReceivedBytes());
          }

          domainStat.addLoadTime(aggregatedStat.getLoadTime());
          domainStat.addCachedCount(aggregatedStat.getCachedCount());
          domainStat.addCachedBytes(aggregatedStat.getCachedBytes());
          domainStat.addBlockedBytes(aggregatedStat.getBlockedBytes());
          domainStat.addBlockedAttempts(aggregatedStat.getBlockedAttempts());
          domainStat.addBlockedWifiAttempts(aggregatedStat.getBlockedWifiAttempts());
          domainStat.addBytesAtWifiCache(aggregatedStat.getBytesAtWifiCache());
          domainStat.addBlockedWifiBytes(aggregatedStat.getBlockedWifiBytes());
          domainStat.addRequestCount(aggregatedStat.getRequestCount());
          domainStat.addMobileFreeBytes(aggregatedStat.getMobileFreeBytes());
          domainStat.addWifiFreeBytes(aggregatedStat.getWifiFreeBytes());
          domainStat.addDataUsed(aggregatedStat.getDataUsed());
          domainStat.addQuotaBytes(aggregatedStat.getQuotaBytes());
          domainStat.addRemainingQuota(aggregatedStat.getRemainingQuota());
          domainStat.addQuotaDataUsed(aggregatedStat.getQuotaDataUsed());
          domainStat.addWifiUploadBytes(aggregatedStat.getWifiUploadBytes());
          domainStat.addWifiCachedCount(aggregatedStat.getWifiCachedCount());
          domainStat.addWifiCachedBytes(aggregatedStat.getWifiCachedBytes());
        }

        // An empty string replaces a null app, so the app used as cache key and as the query
        // argument in modifyUserStatistics is never null.
        if (userStat.getApp() == null) {
          userStat.setApp("");
        }
        // Both writes share the caches filled over the run. A failure in one is logged inside it
        // and does not stop the other or the loop.
        modifyUserStatistics(aggregatedStatKey, userStat, usStore, userStatMap);
        modifyDomainStats(aggregatedStatKey, domainStat, domainStStore, domainStatMap);
      }

      // Persist the cached bytes collected per connection
      for (ConnectionKey cacheKey : cachedMap.keySet()) {
        // Each connection total is written separately, so one failed write loses only that key's
        // bytes.
        try {
          ((DailyDomainCachedBytesStore) dmStore).addCachedBytes(
              cacheKey.getDomain(),
              cacheKey.getPeriodStart(),
              cachedMap.get(cacheKey),
              cacheKey.getType());
        } catch (SQLException ex) {
          LOGGER.error("Database error", ex);
        }
      }
    } catch (SQLException e) {
      LOGGER.error("Error opening database", e);
    } catch (Throwable e) {
      LOGGER.error("Unexpected error during aggregation", e);
    } finally {
      ((TransactionalDataSource) domainStStore).close();
      ((TransactionalDataSource) dmStore).close();
      ((TransactionalDataSource) usStore).close();
      ((TransactionalDataSource) ustStore).close();
    }

    return result;
  }

  /**
   * Returns the number of tracked-resource keys processed. For each key it counts the buffered
   * samples as accesses and sums packets and bytes. It then inserts a new resource row or adds
   * these into the existing row for that domain and account.
   */
  private int aggregateResourceStats() {
    int result = 0;
    if (_trackedResourceDataSource == null) {
      LOGGER.warn("No TrackedResourceDataSource configured, skipping processing");
      return result;
    }
    if (_dataUsageIntermediateStorage == null) {
      LOGGER.warn("No DataUsageIntermediateStorage configured, skipping processing");
      return result;
    }

    // Draining fetch, like the other passes; keys whose write fails are not retried.
    final Map<ResourceStatKey, List<AggregatedStat>> resourceAggregatedStats =
        _dataUsageIntermediateStorage.fetchClearResourceAggregatedStats();

    LOGGER.info("ResourceStats - Got {} entries", resourceAggregatedStats.size());

    TrackedResourceDataSource trStore = _trackedResourceDataSource;
    try {
      ((TransactionalDataSource) trStore).open();
      for (ResourceStatKey resourceStatKey : resourceAggregatedStats.keySet()) {
        result++;
        String domain = resourceStatKey.domain;
        String userAccountId = resourceStatKey.userAccountId;
        long lastAccessTimestampGmt = resourceStatKey.lastAccessTimestampGmt;

        long totalBytes = 0L;
        long totalPackets = 0L;
        int aggregatedStatCount = 0;
        // Example: three samples each with 10 received and 5 sent bytes give totalAccesses 3 and
        // totalBytes 45 for this run.
        for (AggregatedStat aggregatedStat : resourceAggregatedStats.get(resourceStatKey)) {
          aggregatedStatCount++;
          totalPackets += (aggregatedStat.receivedPackets + aggregatedStat.sentPackets);
          totalBytes += (aggregatedStat.receivedData + aggregatedStat.sentData);
        }

        try {
          TrackedResourceStore trackedResourceStore = (TrackedResourceStore) trStore;
          // Rows are looked up by domain and user account only, so all keys sharing those two
          // values fold into one row.
          ResourceStatistic existingStat =
              trackedResourceStore.findResource(resourceStatKey.domain, resourceStatKey.userAccountId);
          if (existingStat == null) {
            trackedResourceStore.insertResource(domain, userAccountId, aggregatedStatCount, totalPackets, totalBytes,
                    lastAccessTimestampGmt);
          } else {
            existingStat.totalPackets += totalPackets;
            existingStat.totalBytes += totalBytes;
            existingStat.totalAccesses += aggregatedStatCount;
            // The last-access time is replaced with the key's value, not compared, so the row
            // takes whatever this key carries.
            existingStat.lastAccessTimeGmt = lastAccessTimestampGmt;
            trackedResourceStore.updateResource(existingStat.domain, existingStat.userAccountId,
                    existingStat.totalAccesses, existingStat.totalPackets, existingStat.totalBytes,
                    existingStat.lastAccessTimeGmt);
          }

        } catch (SQLException ex) {
          LOGGER.error("Database error", ex);
        }
      }
    } catch (SQLException e) {
      LOGGER.error("Error opening database", e);
    } finally {
      ((TransactionalDataSource) trStore).close();
    }

    return result;
  }

  /**
   * Computes milliseconds until the configured hour of day. Only HOUR_OF_DAY is set, so minutes
   * and seconds stay those of now. Example: configured hour 3 at 14:25 gives 03:25 today, which is
   * earlier, so 03:25 tomorrow, a delay of 13 hours.
   */
  private long calculateInitialDelay() {
    Calendar cNow = Calendar.getInstance();
    Calendar cNextRun = Calendar.getInstance();
    cNextRun.set(Calendar.HOUR_OF_DAY, _globalConfig.getDataUsageAggregationScheduledLocalTime());
    if (cNextRun.before(cNow)) {
      cNextRun.add(Calendar.DATE, 1); // time has passed, so run tomorrow
    }
    long delay =
        (cNextRun.getTimeInMillis() - cNow.getTimeInMillis());
    LOGGER.info("Initial delay until scheduled aggregation runs: {}", delay);
    return delay;
  }

  /**
   * Adds every traffic, packet, cache, top-site and uptime counter of newStat into oldStat and
   * returns oldStat itself. Identity fields and createdTime of the stored row are left alone.
   */
  private DomainStatistic combineStats(DomainStatistic oldStat, DomainStatistic newStat) {
    oldStat.totalBlockedData += newStat.totalBlockedData;
    oldStat.blocked += newStat.blocked;
    oldStat.previousBlockedData += newStat.previousBlockedData;
    oldStat.cachedData += newStat.cachedData;
    oldStat.presentlyBlockedData += newStat.presentlyBlockedData;
    oldStat.blockedData += newStat.blockedData;
    oldStat.receivedData += newStat.receivedData;
    oldStat.sentData += newStat.sentData;
    oldStat.usedCount += newStat.usedCount;
    oldStat.rejectedCount += newStat.rejectedCount;
    oldStat.receivedPackets += newStat.receivedPackets;
    oldStat.connectionReceivedData += newStat.connectionReceivedData;
    oldStat.connectionSentData += newStat.connectionSentData;
    oldStat.sentPackets += newStat.sentPackets;
    oldStat.cacheReceivedPackets += newStat.cacheReceivedPackets;
    oldStat.cacheSentPackets += newStat.cacheSentPackets;
    oldStat.cacheLookupPackets += newStat.cacheLookupPackets;
    oldStat.cacheMissPackets += newStat.cacheMissPackets;
    oldStat.cacheHitPackets += newStat.cacheHitPackets;
    oldStat.cacheReceivedData += newStat.cacheReceivedData;
    oldStat.cacheSentData += newStat.cacheSentData;
    oldStat.topSiteAccessAttempts += newStat.topSiteAccessAttempts;
    oldStat.topSiteAccessPrevention += newStat.topSiteAccessPrevention;
    oldStat.upTime += newStat.upTime;
    oldStat.downTime += newStat.downTime;
    oldStat.topSiteProcessed += newStat.topSiteProcessed;
    oldStat.blockedUpData += newStat.blockedUpData;
    oldStat.failedConnections += newStat.failedConnections;
    oldStat.wifiUploadData += newStat.wifiUploadData;
    oldStat.wifiDownloadData += newStat.wifiDownloadData;
    oldStat.wifiCachedData += newStat.wifiCachedData;

    return oldStat;
  }

  /**
   * Returns the first stored user row matching the key on app, account, whitelist flag, today's
   * date, hour, network name, mobile code status, period start, reputation and VPN flag, or null.
   * Strings compare case-insensitively.
   */
  private UserStatistic findMatchingBrowserStat(List<? extends BaseStatistic> userStats, AggregatedStatKey statKey) {
    try {
      for (BaseStatistic baseUserStat : userStats) {
        UserStatistic userStat = (UserStatistic) baseUserStat;
        String app;
        // Must mirror the app choice in aggregateRequestStats. If the two differ, no stored row
        // matches and every run inserts a new one.
        if (statsByApp) {
          if (_globalConfig != null && _globalConfig.isBrowserApp(statKey.src)) {
            app = statKey.connectingApp;
          } else {
            app = statKey.app;
          }
        } else {
          app = statKey.connectingApp;
        }
        // The date must equal the start of the current day, so rows from earlier days never match
        // and a new day starts new rows.
        if (userStat.app.equalsIgnoreCase(app)
            && userStat.accountId.equalsIgnoreCase(statKey.src)
            && userStat.whitelisted == statKey.whitelisted
            && userStat.date == todaysDate()
            && userStat.hour == statKey.hour
            && userStat.networkName.equalsIgnoreCase(statKey.networkName)
            && userStat.mobileCodeStatus == statKey.mobileCodeStatus
            && userStat.periodStart == statKey.periodStart
            && userStat.reputation == statKey.reputation
            && userStat.usingVpn == statKey.usingVpn) {
          return userStat;
        }
      }
    } catch (RuntimeException ex) {
      // A runtime failure in matching, such as a row that is not a UserStatistic or has a null
      // field, is logged and reported as no match, so the caller inserts a fresh row.
      LOGGER.error("Unexpected error finding browser stat", ex);
    }

    return null;
  }

  /**
   * Returns the first row matching the key on domain, source, tracker flag, top-site parent
   * domain, category, whitelist flag, hour, network name, mobile code status, period start,
   * top-site resource URI, reputation, error flag, VPN flag, blacklist flag and top-site, or null.
   * The checks are nested so the cheap domain and source comparisons reject most rows first.
   */
  private DomainStatistic findMatchingStat(List<DomainStatistic> domainStats, AggregatedStatKey statKey) {
    for (DomainStatistic domainStat : domainStats) {
      if (domainStat.domain.equalsIgnoreCase(statKey.domain)) {
        // A null source on either side is read as an empty string, so a null and an empty source
        // match each other. The top-site parent domain and resource URI get the same treatment
        // below.
        String sSrcValue =
            domainStat.src != null ? domainStat.src : "";
        String ckSrcValue = statKey.src != null ? statKey.src : "";
        if (sSrcValue.equalsIgnoreCase(ckSrcValue)
            && domainStat.trackerStatistic == statKey.trackerStatistic) {
          String sTopSiteParentDomain =
              domainStat.topSiteParentDomain != null ? domainStat.topSiteParentDomain : "";
          String ckTopSiteParentDomain =
              statKey.topSiteParentDomain != null ? statKey.topSiteParentDomain : "";
          // networkName has no null substitute here, so it must be non-null on the stored row.
          if (sTopSiteParentDomain.equalsIgnoreCase(ckTopSiteParentDomain)
              && domainStat.category == statKey.category
              && domainStat.whitelisted == statKey.whitelisted
              && domainStat.hour == statKey.hour
              && domainStat.networkName.equalsIgnoreCase(statKey.networkName)
              && domainStat.mobileCodeStatus == statKey.mobileCodeStatus
              && domainStat.periodStart == statKey.periodStart) {
            String sTopSiteStatsResourceUri =
                domainStat.topSiteStatsResourceUri != null ? domainStat.topSiteStatsResourceUri : "";
            String ckTopSiteStatsResourceUri =
                statKey.topSiteStatsResourceUri != null ? statKey.topSiteStatsResourceUri : "";
            if (sTopSiteStatsResourceUri.equalsIgnoreCase(ckTopSiteStatsResourceUri)
                && domainStat.reputation == statKey.reputation
                && domainStat.errorCodeStatus == statKey.errorCodeStatus
                && domainStat.usingVpn == statKey.usingVpn
                && domainStat.inBlacklist == statKey.inBlacklist
                && domainStat.topSite == statKey.topSite) {
              return domainStat;
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Finds a row from the same calendar month and year as date that shares app, account, hour,
   * type, network name and access point id. Two rows from the same month of one year merge, while
   * the same month a year apart does not. Both timestamps are read in the default Calendar time
   * zone.
   */
  private BaseStatistic getMonthStatRow(
      BaseStatistic newStat,
      Date date,
      List<? extends BaseStatistic> stats) {
    Calendar calendarNewStat = Calendar.getInstance();
    Calendar calendarOldStat = Calendar.getInstance();
    calendarNewStat.setTime(date);
    for (BaseStatistic existingStat : stats) {
      calendarOldStat.setTimeInMillis(existingStat.getTimestamp());
      // Month alone is not enough because Calendar.MONTH repeats every year, so the year is
      // checked too.
      if (calendarNewStat.get(Calendar.MONTH) == calendarOldStat.get(Calendar.MONTH)
          && calendarNewStat.get(Calendar.YEAR) == calendarOldStat.get(Calendar.YEAR)
          && newStat.getApp().equalsIgnoreCase(existingStat.getApp())
          && newStat.getAccountId().equalsIgnoreCase(existingStat.getAccountId())
          && newStat.getHour() == existingStat.getHour()
          && newStat.getType() == existingStat.getType()
          && newStat.getNetworkName().equalsIgnoreCase(existingStat.getNetworkName())
          && newStat.getNetworkAccessPointId() == existingStat.getNetworkAccessPointId()) {
        return existingStat;
      }
    }
    return null;
  }

  private boolean isBrowserApp(String[] browsers, String theApp) {
    boolean result = false;
    if (browsers != null && theApp != null) {
      for (String browser : browsers) {
        if (theApp.equalsIgnoreCase(browser)) {
          result = true;
          break;
        }
      }
    }

    return result;
  }

  /**
   * Writes the quota state held by ServerQuotaManager to the database. A SQL failure is logged as
   * a warning and does not stop the aggregate() steps that follow.
   */
  private void manageServerQuota() {
    if (_serverQuotaManager == null) {
      LOGGER.error("ServerQuotaManager not configured");
      return;
    }

    try {
      LOGGER.debug("Flushing Server Quota to database");
      _serverQuotaManager.flush();
    } catch (SQLException ex) {
      LOGGER.warn("Error updating Server Quota in DB", ex);
    }
  }

  /**
   * Adds domainStat into the matching stored row, or inserts it as a new row. The per-run list for
   * that domain is kept current so later keys in the same run see the change without another
   * query.
   */
  private void modifyDomainStats(
      AggregatedStatKey aggregatedStatKey,
      DomainStatistic domainStat,
      DomainStatisticDataSource domainStatistic,
      Map<String, List<DomainStatistic>> domainStatMap) {
    try {
      List<DomainStatistic> domainList = null;
      // On the first key for a domain the domain's rows are loaded once and cached. Later keys for
      // the domain reuse and update that list.
      if (domainStatMap.containsKey(domainStat.domain)) {
        domainList = domainStatMap.get(domainStat.domain);
      } else {
        domainList =
            ((DomainStatisticStore) domainStatistic).getStatisticsForDomain(aggregatedStatKey.domain);
        domainStatMap.put(aggregatedStatKey.domain, domainList);
      }
      DomainStatistic existingStat = findMatchingStat(domainList, aggregatedStatKey);
      if (existingStat != null) {
        domainList.remove(existingStat);
        DomainStatistic updatedStat = combineStats(existingStat, domainStat);
        domainList.add(updatedStat);
        ((DomainStatisticStore) domainStatistic).update(updatedStat);
      } else {
        // A new row from request data starts with zero connection bytes, since those come from the
        // open-connection pass. It also gets now as its start time and zero VPN start and stop
        // times.
        domainStat.connectionReceivedData = 0L;
        domainStat.connectionSentData = 0L;
        domainStat.startTime = new Date().getTime();
        domainStat.vpnStartTime = 0L;
        domainStat.vpnStopTime = 0L;
        DomainStatistic newdomainStat =
            ((DomainStatisticStore) domainStatistic).insert(domainStat);
        domainList.add(newdomainStat);
      }
      // The put is repeated so the cached entry points at the same list even when it was loaded on
      // this call.
      domainStatMap.put(aggregatedStatKey.domain, domainList);
    } catch (SQLException ex) {
      LOGGER.error("Database error", ex);
    }
  }

  /**
   * User-row counterpart of modifyDomainStats, caching by app the rows for today. combineStats
   * resolves to the UserStatistic overload here, which also adds downloaded and uploaded bytes. A
   * SQL failure is logged and rolls back the user store, which can itself throw the declared
   * SQLException.
   */
  private void modifyUserStatistics(
      AggregatedStatKey aggregatedStatKey,
      UserStatistic userStat,
      UserStatisticDataSource userStatistics,
      Map<String, List<BaseStatistic>> userStatMap)
      throws SQLException {
    try {
      List<BaseStatistic> userStatList = null;
      // The cache key is the app alone, while the query also filters by today's date. The cache
      // therefore holds only today's rows for one run.
      if (userStatMap.containsKey(userStat.app)) {
        userStatList = userStatMap.get(userStat.app);
      } else {
        userStatList =
            userStatistics.getStatisticsForApp(userStat.app, todaysDate());
        userStatMap.put(userStat.app, userStatList);
      }
      UserStatistic existingStat = findMatchingBrowserStat(userStatList, aggregatedStatKey);
      if (existingStat != null) {
        // The updated row is the same object as existingStat; removing and re-adding only moves it
        // to the end of the list.
        userStatList.remove(existingStat);
        UserStatistic updatedStat = combineStats(existingStat, userStat);
        userStatList.add(updatedStat);
        userStatistics.update(updatedStat);
      } else {
        // Stamping today's date on insert is what lets findMatchingBrowserStat find this row later
        // today.
        userStat.date = todaysDate();
        userStat = (UserStatistic) userStatistics.insert(userStat);
        userStatList.add(userStat);
      }
      userStatMap.put(userStat.app, userStatList);
    } catch (SQLException ex) {
      LOGGER.error("Database error, userStats", ex);
      userStatistics.rollback();
    }
  }

  /**
   * Runs interval-gated housekeeping. It pushes the current top sites to the intermediate
   * aggregator, deletes tracked resources older than the configured number of days, and removes
   * blacklist entries blocked before the configured cutoff. Each step catches its own SQL errors,
   * so a failure in one does not skip the next.
   */
  private void postProcessing() {
    if (_trackedResourceDataSource == null) {
      LOGGER.warn("No TrackedResourceDataSource configured, skipping processing");
      return;
    }
    if (_globalConfig == null) {
      LOGGER.warn("No GlobalConfig configured, skipping processing");
      return;
    }
    if (_domainBlacklist == null) {
      LOGGER.warn("No DomainBlacklist configured, skipping processing");
      return;
    }

    // The interval gate comes after the dependency checks, so a missing dependency does not
    // advance _lastPostProcessingTime.
    if (!timeToDoPostProcessing()) {
      return;
    }

    // getTopSites opens and closes the domain store itself, so this step is independent of the
    // tracked-resource store opened below.
    try {
      List<TopSite> topSites = getTopSites();
      if (_dataUsageAggregatorIntermediate != null) {
        _dataUsageAggregatorIntermediate.updateTopSites(topSites);
      } else {
        LOGGER.warn("DataUsageAggregatorIntermediate not configured");
      }
    } catch (SQLException ex) {
      LOGGER.error("Database error", ex);
    }

    TrackedResourceDataSource trStore = _trackedResourceDataSource;
    try {
      ((TransactionalDataSource) trStore).open();
      Calendar cutoff = Calendar.getInstance();
      // Example: a cutoff of 30 days deletes rows last dated more than 30 days before now.
      cutoff.add(Calendar.DATE, _globalConfig.getDataUsageStatisticsCutoffDays() * -1);
      long cutoffMillis = cutoff.getTimeInMillis();
      int records = ((TrackedResourceStore) trStore).deleteOlderThan(cutoffMillis);
      LOGGER.info("Deleted {} rows older than {}", records, cutoff.toString());
    } catch (SQLException ex) {
      LOGGER.error("Database error", ex);
    } catch (Throwable e) {
      LOGGER.error("Error processing", e);
    } finally {
      ((TransactionalDataSource) trStore).close();
      // Recorded in finally, so even a failed cleanup waits a full interval before the next
      // attempt.
      _lastPostProcessingTime = System.currentTimeMillis();
    }

    try {
      // The cutoff comes from the negated configured number of blocked-domain cutoff days, passed
      // in a different argument position than the weeks used for the user rollup.
      long cutoffMillis =
              Utils.getAdjustedTimeMillis(
                      null,
                      null,
                      null,
                      -_globalConfig.getBlockedDomainsCutoffDays(),
                      0,
                      0,
                      0,
                      0);
      _domainBlacklist.removeBlockedBefore(cutoffMillis);
    } catch (SQLException ex) {
      LOGGER.warn("Error deleting old blocked items", ex);
    }
  }

  /**
   * Dependency fields set through the setters below. Each pass checks the ones it needs for null
   * and skips its work if any is missing.
   */
  private DomainBlacklistDataSource _domainBlacklistDataSource;
  private DataUsageIntermediateStorage _dataUsageIntermediateStorage = null;
  private DataUsageAggregatorIntermediate _dataUsageAggregatorIntermediate = null;
  private DailyDomainCachedBytesDataSource _dailyDomainCachedBytesDataSource = null;
  private DomainStatisticDataSource _domainStatisticDataSource = null;
  private TrackedResourceDataSource _trackedResourceDataSource = null;
  private UserStatisticDataSource _userStatisticDataSource = null;
  private UserStatisticDataSource _monthlyStatisticDataSource = null;
  private DomainBlacklist _domainBlacklist = null;
  private GlobalConfig _globalConfig = null;
  private AccountStore _accountStore = null;
  private ServerQuotaManager _serverQuotaManager = null;

  /**
   * Milliseconds of the last post-processing run. Starting at 0 makes the first interval check
   * pass as soon as any time has elapsed.
   */
  private long _lastPostProcessingTime = 0L;

  /**
   * Determine whether it's time to run post-processing tasks based on last
   * interval time and configured interval.
   *
   * @return true if post-processing tasks should be done, false otherwise
   */
  private boolean timeToDoPostProcessing() {
    // True once the configured interval in minutes, converted to milliseconds, has passed since
    // the last run. Example: an interval of 60 gives 3,600,000 ms, so a run at time T is followed
    // by the next only after T plus 3,600,000.
    long nowMillis = System.currentTimeMillis();
    return
        (nowMillis >
            TimeUnit.MILLISECONDS.convert(_globalConfig.getDataUsagePostProcessingIntervalMinutes(),
                TimeUnit.MINUTES) + _lastPostProcessingTime);
  }

  /**
   * Start-of-day milliseconds for now as computed by Utils. User rows are dated and matched on
   * this value.
   */
  private long todaysDate() {
    return Utils.getStartOfDayMillis(System.currentTimeMillis());
  }

  /**
   * Pending blocked-item count added by incrementBlockedItems. The atomic operations let
   * increments and the drain in updateBlockedCount proceed without a lock.
   */
  private AtomicInteger _blockedCount = new AtomicInteger();

  /**
   * Moves the pending blocked count into the blacklist store's running total.
   */
  private void updateBlockedCount() {
    // getAndSet takes the pending count and zeroes it in one step, so increments arriving during
    // the write accumulate toward the next run.
    int count = _blockedCount.getAndSet(0);
    if (count <= 0) {
      return;
    }
    try {
      ((TransactionalDataSource) _domainBlacklistDataSource).open();
      // The inner finally closes the store only after open() succeeded; an open() failure goes
      // straight to the catch.
      try {
        DomainBlacklistStore dmStore = (DomainBlacklistStore) _domainBlacklistDataSource;
        long total = dmStore.incrementBlockedCount(count);
        LOGGER.info("New blocked count total: {}", total);
      } finally {
        ((TransactionalDataSource) _domainBlacklistDataSource).close();
      }
    } catch (SQLException ex) {
      LOGGER.warn("Error incrementing blocked count, restoring count=" + count, ex);
      // On failure the drained amount is added back rather than set, which keeps any increments
      // made meanwhile. Example: 5 drained, 2 added during the write, failure gives 7 pending.
      _blockedCount.addAndGet(count); // Restore
    }
  }

  /**
   * Runs request, resource and open-connection aggregation in that order, then flushes the blocked
   * count and server quota and runs post-processing. Returns the processed-key counts for those
   * three passes, in that order. A Throwable escaping any step skips the steps after it and
   * returns the counts gathered so far.
   */
  public int[] aggregate() {
    // Zero-filled, so a pass that never ran reports 0 in its slot.
    int[] counts = new int[] {0, 0, 0};
    try {
      counts[0] = aggregateRequestStats();
      counts[1] = aggregateResourceStats();
      counts[2] = aggregateOpenConnectionStats();
      // Update blocked count
      updateBlockedCount();
      manageServerQuota();
      postProcessing();
    } catch (Throwable e) {
      LOGGER.error(new StringBuilder("Unexpected error aggregating stats: cnt={}")
          .append(Arrays.toString(counts)).toString(), e);
    }

    return counts;
  }

  public AccountStore getAccountStore() {
    return _accountStore;
  }

  public DomainStatisticDataSource getDomainStatisticDataSource() {
    return _domainStatisticDataSource;
  }

  /**
   * Loads up to the configured top-site limit of top sites from the domain store. It returns an
   * empty list when the store or config is missing. SQL errors from open or the query propagate to
   * the caller after the store is closed.
   */
  public List<TopSite> getTopSites() throws SQLException {
    if (_domainStatisticDataSource == null) {
      LOGGER.warn("DomainStatisticDataSource not configured, skipping processing");
      return new LinkedList<TopSite>();
    }
    if (_globalConfig == null) {
      LOGGER.warn("GlobalConfig not configured, skipping processing");
      return new LinkedList<TopSite>();
    }
    DomainStatisticDataSource dmStore = _domainStatisticDataSource;
    List<TopSite> topSites = null;
    try {
      ((TransactionalDataSource) dmStore).open();
      int limit = _globalConfig.getDataUsageResourceTrackingTopSiteLimit();
      topSites = ((DomainStatisticStore) dmStore).findTopSites(limit);
      LOGGER.debug("getTopSites() - Top Sites={}", topSites.size());
    } finally {
      ((TransactionalDataSource) dmStore).close();
    }
    return topSites;
  }

  /**
   * Only accumulates in memory; the count reaches the database on the next aggregate() through
   * updateBlockedCount.
   */
  public void incrementBlockedItems(int count) {
    _blockedCount.addAndGet(count);
  }

  public void setAccountStore(AccountStore accountStore) {
    _accountStore = accountStore;
  }

  public void setDailyDomainCachedBytesDataSource(DailyDomainCachedBytesDataSource dailyDomainCachedBytesDataSource) {
    _dailyDomainCachedBytesDataSource = dailyDomainCachedBytesDataSource;
  }

  public void setDataUsageAggregatorIntermediate(DataUsageAggregatorIntermediate dataUsageAggregatorIntermediate) {
    _dataUsageAggregatorIntermediate = dataUsageAggregatorIntermediate;
  }

  public void setDataUsageIntermediateStorage(DataUsageIntermediateStorage dataUsageIntermediateStorage) {
    _dataUsageIntermediateStorage = dataUsageIntermediateStorage;
  }

  public void setDomainBlacklist(DomainBlacklist domainBlacklist) {
    _domainBlacklist = domainBlacklist;
  }

  public void setDomainBlacklistDataSource(DomainBlacklistDataSource domainBlacklistDataSource) {
    _domainBlacklistDataSource = domainBlacklistDataSource;
  }

  public void setDomainStatisticDataSource(DomainStatisticDataSource domainStatisticDataSource) {
    _domainStatisticDataSource = domainStatisticDataSource;
  }

  public void setGlobalConfig(GlobalConfig globalConfig) {
    _globalConfig = globalConfig;
  }

  public void setMonthlyStatisticDataSource(UserStatisticDataSource monthlyStatisticDataSource) {
    _monthlyStatisticDataSource = monthlyStatisticDataSource;
  }

  public void setServerQuotaManager(ServerQuotaManager serverQuotaManager) {
    _serverQuotaManager = serverQuotaManager;
  }

  public void setTrackedResourceDataSource(TrackedResourceDataSource trackedResourceDataSource) {
    _trackedResourceDataSource = trackedResourceDataSource;
  }

  public void setUserStatisticsDataSource(UserStatisticDataSource userStatisticsDataSource) {
    _userStatisticDataSource = userStatisticsDataSource;
  }

  /**
   * Runs one last aggregation pass. synchronized only orders concurrent terminate calls, because
   * aggregate() itself takes no lock.
   */
  public synchronized void terminate(int exitCode) {
    aggregate();
  }

  /**
   * Adds the new statistic's counters into the old row and returns the old row.
   */
  private UserStatistic combineStats(UserStatistic oldStat, BaseStatistic newStat) {
    // Besides the counters that the monthly rollup also adds, this overload adds downloaded and
    // uploaded bytes into the stored row.
    oldStat.addMobileBytes(newStat.getMobileBytes());
    oldStat.addTotalBytes(newStat.getTotalBytes());
    oldStat.addCachedBytes(newStat.getCachedBytes());
    oldStat.addCachedCount(newStat.getCachedCount());
    oldStat.addBlockedBytes(newStat.getBlockedBytes());
    oldStat.addBlockedAttempts(newStat.getBlockedAttempts());
    oldStat.addRequestCount(newStat.getRequestCount());
    oldStat.addMobileFreeBytes(newStat.getMobileFreeBytes());
    oldStat.addWifiFreeBytes(newStat.getWifiFreeBytes());
    oldStat.addDataUsed(newStat.getDataUsed());
    oldStat.addQuotaBytes(newStat.getQuotaBytes());
    oldStat.addRemainingQuota(newStat.getRemainingQuota());
    oldStat.addBytesAtCache(newStat.getBytesAtCache());
    oldStat.addQuotaResetCount(newStat.getQuotaResetCount());
    oldStat.addResetQuotaCount(newStat.getResetQuotaCount());
    oldStat.addQuotaDataUsed(newStat.getQuotaDataUsed());
    oldStat.downloadedBytes += newStat.getDownloadedBytes();
    oldStat.uploadedBytes += newStat.getUploadedBytes();

    return oldStat;
  }
}
