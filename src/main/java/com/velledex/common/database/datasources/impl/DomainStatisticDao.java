/*
 * Stores per-domain connection statistics in the domain_statistic table and reads them back for
 * posting. createStatistic inserts a row with its last_post_* columns at zero and returns a
 * ConnectionStats that carries the new row id. updateStatistic rewrites the columns of the row
 * with that id. updateLastPostStats copies the current counters into the last_post_* columns and
 * stamps post_to_mmc_date, while updateAttemptPostDate stamps only attempt_post_to_mmc_date.
 * findPostableStatistics picks rows whose counters have moved away from that snapshot, and the
 * *All methods apply either stamp to a whole list inside one runTransaction call.
 */
package com.velledex.common.database.datasources.impl;

import com.velledex.apache.commons.MutableInt;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.utilities.Platform;
import com.velledex.utilities.logging.MoboLogger;
import app.core.Preconditions2;
import datasources.DatabaseTask;
import datasource.DomainStatisticDataSource;
import database.ContentValues2;
import database.DataSourceContext;
import database.QueryBuilder;
import database.RowCursor;
import database.RowMapper;
import app.netstats.ConnectionStats;
import app.netstats.SessionRecord;
import app.database.tables.DomainStatisticTable;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

public class DomainStatisticDao extends AbstractDataSource implements DomainStatisticDataSource
{
   /**
    * Shared by every instance; the delete and create paths log through it.
    */
   public static final Logger logger = MoboLogger.INSTANCE.getLogger(DomainStatisticDao.class.getName());

   /**
    * Names of the table's columns in the order DomainStatisticTable.getColumns() returns them;
    * findByCreateDateRange passes them to QueryBuilder as the projection.
    */
   public final String[] columns;

   public DomainStatisticDao(DataSourceContext dsContext)
   {
      super(dsContext);

      // Collects the names one by one, then copies them into an array of exactly that size; for
      // three column definitions the result holds three names in the same order.
      List tempList = new LinkedList();
      ColumnDefinition[] columnDefs = DomainStatisticTable.getColumns();
      int columnCount = columnDefs.length;

      for (int i = 0; i < columnCount; ++i)
      {
         ColumnDefinition column = columnDefs[i];
         tempList.add(column.getName());
      }

      this.columns = (String[]) tempList.toArray(new String[0]);
   }

   /**
    * Writes only attempt_post_to_mmc_date and leaves every counter as it is. The row is chosen by
    * ns.getRecordId(), so ns must carry the id that createStatistic returned. The int from
    * database.update is passed straight through, and updateAttemptPostDateAll adds these values
    * up.
    */
   public final int updateAttemptPostDate(ConnectionStats ns, long attemptPostToMMCDate) throws SQLException
   {
      ContentValues2 values = new ContentValues2();
      values.putLong("attempt_post_to_mmc_date", attemptPostToMMCDate);
      return this.database.update("domain_statistic", values, "_id=?", new String[]{String.valueOf(ns.getRecordId())});
   }

   /**
    * Overwrites the row whose _id equals ns.getRecordId() with the values held in ns. This
    * includes the last_post_* columns, so whatever snapshot updateLastPostStats stored is replaced
    * by what the object holds. create_date is not written, so it keeps the time the row was
    * inserted.
    */
   @Override
   public int updateStatistic(ConnectionStats ns) throws SQLException
   {
      ContentValues2 values = new ContentValues2();
      values.putString("domain", ns.getSsid());
      values.putString("stat_source", ns.getCarrierName());
      values.putString("stat_source_name", ns.getDeviceId());
      // Stores the enum's ordinal, or null when no type is set. Because ordinals follow
      // declaration order, reordering that enum changes how rows already in the table read back.
      values.putLong("connection_type", ns.getConnType() == null ? null : Long.valueOf(ns.getConnType().ordinal()));
      // A null user agent is stored as the literal "UNKNOWN" rather than as SQL NULL.
      values.putString("connection_sub_type", ns.getUserAgent() == null ? "UNKNOWN" : ns.getUserAgent());
      // Booleans are kept as 1 or 0 in integer columns; is_domain_cached below follows the same
      // rule.
      values.putLong("is_tunnelled", ns.isRoaming() ? 1L : 0L);
      values.putString("operating_mode", ns.getApnName());
      values.putLong("is_domain_cached", ns.isMetered() ? 1L : 0L);
      values.putInt("optimization_level", ns.getState());
      values.putString("server_region_host", ns.getAccountName());
      values.putInt("server_region_port", ns.getMode());
      values.putLong("bytes_in_total", ns.getQueuedCount());
      values.putLong("bytes_in_cachable", ns.getAckCount());
      values.putLong("bytes_out_total", ns.getDataTime());
      values.putLong("bytes_out_cachable", ns.getErrorCount());
      values.putLong("bytes_out_from_cache", ns.getElapsedTime());
      values.putLong("bytes_in_from_cache", ns.getActiveTime());
      values.putLong("requests_total", ns.getRetryBytes());
      values.putLong("requests_blocked", ns.getWriteCount());
      values.putLong("requests_cachable", ns.getWriteBytes());
      values.putLong("doubletapped_connections", ns.getReadCount());
      values.putLong("responses_chunked_processed", ns.getPollInterval());
      values.putLong("bytes_in_from_network_chunked_processed", ns.getBackoffTime());
      values.putLong("open_connections_count", ns.getMaxDelay());
      values.putLong("open_connections_duration", ns.getWifiBytesSent());
      values.putLong("duration_millis", ns.getWifiBytesReceived());
      values.putLong("duration_millis_from_cache", ns.getMobileBytesSent());
      values.putLong("last_post_bytes_in_total", ns.getDownloadCount());
      values.putLong("last_post_bytes_in_cachable", ns.getPendingCount());
      values.putLong("last_post_bytes_out_total", ns.getFailedCount());
      values.putLong("last_post_bytes_out_cachable", ns.getRetryCount());
      values.putLong("last_post_bytes_out_from_cache", ns.getSuccessCount());
      values.putLong("last_post_bytes_in_from_cache", ns.getSkippedCount());
      values.putLong("last_post_requests_total", ns.getStartTime());
      values.putLong("last_post_requests_blocked", ns.getEndTime());
      values.putLong("last_post_requests_cachable", ns.getLastActivityTime());
      values.putLong("last_post_doubletapped_connections", ns.getTotalDuration());
      values.putLong("last_post_responses_chunked_processed", ns.getIdleDuration());
      values.putLong("last_post_bytes_in_from_network_chunked_processed", ns.getCancelledCount());
      values.putLong("last_post_open_connections_count", ns.getFirstSeenTime());
      values.putLong("last_post_open_connections_duration", ns.getLastSeenTime());
      values.putLong("last_post_duration_millis", ns.getPeakRate());
      values.putLong("last_post_duration_millis_from_cache", ns.getAverageRate());
      // Unlike createStatistic, the update stamps update_date with the current clock time.
      // findPostableStatistics compares this column against the caller's cutoff.
      values.putLong("update_date", (new Date()).getTime());
      values.putLong("post_to_mmc_date", ns.getReconnectTime());
      // The attempt marker comes from the object, so an update can set it or clear it back to 0.
      // Clearing it makes the row eligible for findPostableStatistics again.
      values.putLong("attempt_post_to_mmc_date", ns.getTokenExpiry());
      values.putLong("last_post_requests_served_from_cache", ns.getBatteryLevel());
      values.putLong("requests_served_from_cache", ns.getSignalStrength());
      values.putLong("original_content_length_from_network", ns.getQuotaUsed());
      values.putLong("compressed_content_length_from_network", ns.getQuotaLimit());
      values.putLong("compressed_requests_total", ns.getQuotaRemaining());
      values.putLong("compressed_requests_larger_than_original", ns.getThrottleCount());
      values.putLong("last_post_original_content_length_from_network", ns.getResetTime());
      values.putLong("last_post_compressed_content_length_from_network", ns.getSyncTime());
      values.putLong("last_post_compressed_requests_total", ns.getLastDataTime());
      values.putLong("last_post_compressed_requests_larger_than_original", ns.getLastErrorTime());
      values.putInt("requests_throttled", ns.getRetryLimit());
      values.putLong("video_savings", ns.getFlushTime());
      values.putInt("video_throttle_rate", ns.getStatusCode());
      values.putInt("last_post_requests_throttled", ns.getErrorCode());
      values.putLong("last_post_video_savings", ns.getBootTime());
      values.putInt("protection_level", ns.getPriority());
      values.putLong("bytes_out_encrypted", ns.getMobileBytesReceived());
      values.putLong("bytes_in_encrypted", ns.getSessionBytesSent());
      values.putLong("bytes_out_non_encrypted", ns.getSessionBytesReceived());
      values.putLong("bytes_in_non_encrypted", ns.getUploadCount());
      values.putLong("last_post_bytes_out_encrypted", ns.getMinRate());
      values.putLong("last_post_bytes_in_encrypted", ns.getMaxRate());
      values.putLong("last_post_bytes_out_non_encrypted", ns.getSampleCount());
      values.putLong("last_post_bytes_in_non_encrypted", ns.getLastSampleTime());
      values.putLong("forwarded_requests_total", ns.getCacheTime());
      values.putLong("last_post_forwarded_requests_total", ns.getHintTime());
      values.putLong("network_access_point_id", ns.getBatchSize());
      values.putLong("active_network", ns.getConnectionType() != null ? Long.valueOf(ns.getConnectionType().ordinal()) : null);
      values.putInt("doubletap_winners", ns.getAttemptCount());
      values.putInt("last_post_doubletap_winners", ns.getNetworkType());
      values.putInt("signal_level", ns.getSubtype());
      values.putInt("bond_mode", ns.getCarrierType());
      values.putLong("lb_threshold_diff", ns.getDeadlineTime());
      values.putLong("last_post_lb_threshold_diff", ns.getExpiryTime());
      values.putLong("connections", ns.getBytesQueued());
      values.putLong("last_post_connections", ns.getFileSize());
      values.putLong("dt_switches", ns.getRxCounter());
      values.putLong("last_post_dt_switches", ns.getTxCounter());
      values.putLong("dns_lookups", ns.getCacheSize());
      // Matching on _id means at most the one row created for this record is touched.
      return this.database.update("domain_statistic", values, "_id=?", new String[]{String.valueOf(ns.getRecordId())});
   }

   /**
    * Inserts a new row and returns a fresh ConnectionStats instead of changing ns. The returned
    * object's record id is the key every later update uses.
    */
   @Override
   public ConnectionStats createStatistic(ConnectionStats ns)
   {
      ContentValues2 values = new ContentValues2();
      values.putString("domain", ns.getSsid());
      values.putString("stat_source", ns.getCarrierName());
      values.putString("stat_source_name", ns.getDeviceId());
      // Same ordinal-or-null encoding that updateStatistic uses, so rows written by either method
      // read back alike.
      values.putLong("connection_type", ns.getConnType() == null ? null : Long.valueOf(ns.getConnType().ordinal()));
      values.putString("connection_sub_type", ns.getUserAgent() == null ? "UNKNOWN" : ns.getUserAgent());
      values.putLong("is_tunnelled", ns.isRoaming() ? 1L : 0L);
      values.putString("operating_mode", ns.getApnName());
      values.putLong("is_domain_cached", ns.isMetered() ? 1L : 0L);
      values.putInt("optimization_level", ns.getState());
      values.putString("server_region_host", ns.getAccountName());
      values.putInt("server_region_port", ns.getMode());
      values.putLong("bytes_in_total", ns.getQueuedCount());
      values.putLong("bytes_in_cachable", ns.getAckCount());
      values.putLong("bytes_out_total", ns.getDataTime());
      values.putLong("bytes_out_cachable", ns.getErrorCount());
      values.putLong("bytes_out_from_cache", ns.getElapsedTime());
      values.putLong("bytes_in_from_cache", ns.getActiveTime());
      values.putLong("requests_total", ns.getRetryBytes());
      values.putLong("requests_blocked", ns.getWriteCount());
      values.putLong("requests_cachable", ns.getWriteBytes());
      values.putLong("doubletapped_connections", ns.getReadCount());
      values.putLong("responses_chunked_processed", ns.getPollInterval());
      values.putLong("bytes_in_from_network_chunked_processed", ns.getBackoffTime());
      values.putLong("open_connections_count", ns.getMaxDelay());
      values.putLong("open_connections_duration", ns.getWifiBytesSent());
      values.putLong("duration_millis", ns.getWifiBytesReceived());
      values.putLong("duration_millis_from_cache", ns.getMobileBytesSent());
      values.putLong("bytes_out_encrypted", ns.getMobileBytesReceived());
      values.putLong("bytes_in_encrypted", ns.getSessionBytesSent());
      values.putLong("bytes_out_non_encrypted", ns.getSessionBytesReceived());
      values.putLong("bytes_in_non_encrypted", ns.getUploadCount());
      // Every last_post_* counter starts at 0. As a result, any nonzero current counter makes a
      // new row differ from its snapshot. For example, bytes_in_total 10 against
      // last_post_bytes_in_total 0 satisfies the != test in findPostableStatistics.
      values.putInt("last_post_bytes_in_total", 0);
      values.putInt("last_post_bytes_in_cachable", 0);
      values.putInt("last_post_bytes_out_total", 0);
      values.putInt("last_post_bytes_out_cachable", 0);
      values.putInt("last_post_bytes_out_from_cache", 0);
      values.putInt("last_post_bytes_in_from_cache", 0);
      values.putInt("last_post_requests_total", 0);
      values.putInt("last_post_requests_blocked", 0);
      values.putInt("last_post_requests_cachable", 0);
      values.putInt("last_post_doubletapped_connections", 0);
      values.putInt("last_post_responses_chunked_processed", 0);
      values.putInt("last_post_bytes_in_from_network_chunked_processed", 0);
      values.putInt("last_post_open_connections_count", 0);
      values.putInt("last_post_open_connections_duration", 0);
      values.putInt("last_post_duration_millis", 0);
      values.putInt("last_post_duration_millis_from_cache", 0);
      values.putInt("last_post_bytes_out_encrypted", 0);
      values.putInt("last_post_bytes_in_encrypted", 0);
      values.putInt("last_post_bytes_out_non_encrypted", 0);
      values.putInt("last_post_bytes_in_non_encrypted", 0);
      // create_date is set only here, from the clock; findByCreateDateRange filters on it.
      values.putLong("create_date", (new Date()).getTime());
      // update_date comes from ns.getPingTime() rather than from the clock, so a caller can insert
      // a row carrying an earlier update time.
      values.putLong("update_date", ns.getPingTime());
      values.putLong("post_to_mmc_date", ns.getReconnectTime());
      values.putLong("attempt_post_to_mmc_date", ns.getTokenExpiry());
      values.putLong("requests_served_from_cache", ns.getSignalStrength());
      values.putLong("last_post_requests_served_from_cache", ns.getBatteryLevel());
      values.putLong("original_content_length_from_network", ns.getQuotaUsed());
      values.putLong("compressed_content_length_from_network", ns.getQuotaLimit());
      values.putLong("compressed_requests_total", ns.getQuotaRemaining());
      values.putLong("compressed_requests_larger_than_original", ns.getThrottleCount());
      values.putInt("requests_throttled", ns.getRetryLimit());
      values.putLong("video_savings", ns.getFlushTime());
      values.putInt("video_throttle_rate", ns.getStatusCode());
      values.putInt("last_post_original_content_length_from_network", 0);
      values.putInt("last_post_compressed_content_length_from_network", 0);
      values.putInt("last_post_compressed_requests_total", 0);
      values.putInt("last_post_compressed_requests_larger_than_original", 0);
      values.putInt("last_post_requests_throttled", 0);
      values.putInt("last_post_video_savings", 0);
      values.putInt("protection_level", ns.getPriority());
      values.putLong("forwarded_requests_total", ns.getCacheTime());
      values.putInt("last_post_forwarded_requests_total", 0);
      values.putLong("network_access_point_id", ns.getBatchSize());
      values.putLong("active_network", ns.getConnectionType() != null ? Long.valueOf(ns.getConnectionType().ordinal()) : null);
      values.putInt("doubletap_winners", ns.getAttemptCount());
      values.putInt("last_post_doubletap_winners", 0);
      values.putInt("signal_level", ns.getSubtype());
      values.putInt("bond_mode", ns.getCarrierType());
      values.putLong("lb_threshold_diff", ns.getDeadlineTime());
      values.putInt("last_post_lb_threshold_diff", 0);
      values.putLong("connections", ns.getBytesQueued());
      values.putInt("last_post_connections", 0);
      values.putLong("dt_switches", ns.getRxCounter());
      values.putInt("last_post_dt_switches", 0);
      values.putLong("dns_lookups", ns.getCacheSize());
      // Logs the domain and network access point id before the insert runs.
      logger.debug("Create new Domain Statistic - domain={}, networkAccessPointId={}", ns.getSsid(), ns.getBatchSize());
      // The value returned by insert becomes the record id of the returned object, and the update
      // methods later match it against _id.
      long id = this.database.insert("domain_statistic", values);
      // Only the fields set below are carried over. Any other field of the returned object keeps
      // whatever a new ConnectionStats starts with.
      ConnectionStats ret = new ConnectionStats();
      ret.setSsid(ns.getSsid());
      ret.setCarrierName(ns.getCarrierName());
      ret.setDeviceId(ns.getDeviceId());
      ret.setConnType(ns.getConnType());
      // The raw user agent is copied, so a null stays null here even though the row holds
      // "UNKNOWN".
      ret.setUserAgent(ns.getUserAgent());
      ret.setRoaming(ns.isRoaming());
      ret.setApnName(ns.getApnName());
      ret.setMetered(ns.isMetered());
      ret.setState(ns.getState());
      ret.setAccountName(ns.getAccountName());
      ret.setMode(ns.getMode());
      ret.setQueuedCount(ns.getQueuedCount());
      ret.setAckCount(ns.getAckCount());
      ret.setErrorCount(ns.getErrorCount());
      ret.setDataTime(ns.getDataTime());
      ret.setElapsedTime(ns.getElapsedTime());
      ret.setActiveTime(ns.getActiveTime());
      ret.setRetryBytes(ns.getRetryBytes());
      ret.setWriteCount(ns.getWriteCount());
      ret.setWriteBytes(ns.getWriteBytes());
      ret.setReadCount(ns.getReadCount());
      ret.setPollInterval(ns.getPollInterval());
      ret.setBackoffTime(ns.getBackoffTime());
      // These fields are set to zero rather than copied from ns, as is network type further down.
      ret.setMaxDelay(0L);
      ret.setWifiBytesSent(0L);
      ret.setPingTime(ns.getPingTime());
      ret.setReconnectTime(0L);
      ret.setTokenExpiry(0L);
      ret.setSignalStrength(ns.getSignalStrength());
      ret.setWifiBytesReceived(ns.getWifiBytesReceived());
      ret.setMobileBytesSent(ns.getMobileBytesSent());
      ret.setQuotaUsed(ns.getQuotaUsed());
      ret.setQuotaLimit(ns.getQuotaLimit());
      ret.setCacheTime(ns.getCacheTime());
      ret.setQuotaRemaining(ns.getQuotaRemaining());
      ret.setThrottleCount(ns.getThrottleCount());
      ret.setMobileBytesReceived(ns.getMobileBytesReceived());
      ret.setSessionBytesSent(ns.getSessionBytesSent());
      ret.setSessionBytesReceived(ns.getSessionBytesReceived());
      ret.setUploadCount(ns.getUploadCount());
      ret.setRetryLimit(ns.getRetryLimit());
      ret.setFlushTime(ns.getFlushTime());
      ret.setStatusCode(ns.getStatusCode());
      ret.setPriority(ns.getPriority());
      ret.setBatchSize(ns.getBatchSize());
      ret.setConnectionType(ns.getConnectionType());
      ret.setAttemptCount(ns.getAttemptCount());
      ret.setNetworkType(0);
      ret.setSubtype(ns.getSubtype());
      ret.setCarrierType(ns.getCarrierType());
      ret.setDeadlineTime(ns.getDeadlineTime());
      ret.setBytesQueued(ns.getBytesQueued());
      ret.setRxCounter(ns.getRxCounter());
      ret.setRecordId(id);
      ret.setCacheSize(ns.getCacheSize());
      return ret;
   }

   /**
    * Records what was just posted. Each last_post_* column written here gets the same getter its
    * current column gets in updateStatistic. After this, the != tests in findPostableStatistics
    * are false for the row until a later update moves a counter. Columns such as
    * last_post_video_savings and last_post_forwarded_requests_total are not written here.
    */
   public final int updateLastPostStats(ConnectionStats ns, long lastPostToMMCDate) throws SQLException
   {
      ContentValues2 values = new ContentValues2();
      values.putLong("last_post_bytes_in_total", ns.getQueuedCount());
      values.putLong("last_post_bytes_in_cachable", ns.getAckCount());
      values.putLong("last_post_bytes_out_total", ns.getDataTime());
      values.putLong("last_post_bytes_out_cachable", ns.getErrorCount());
      values.putLong("last_post_bytes_out_from_cache", ns.getElapsedTime());
      values.putLong("last_post_bytes_in_from_cache", ns.getActiveTime());
      values.putLong("last_post_requests_total", ns.getRetryBytes());
      values.putLong("last_post_requests_blocked", ns.getWriteCount());
      values.putLong("last_post_requests_cachable", ns.getWriteBytes());
      values.putLong("last_post_responses_chunked_processed", ns.getPollInterval());
      values.putLong("last_post_bytes_in_from_network_chunked_processed", ns.getBackoffTime());
      values.putLong("last_post_open_connections_count", ns.getMaxDelay());
      values.putLong("last_post_open_connections_duration", ns.getWifiBytesSent());
      values.putLong("last_post_requests_served_from_cache", ns.getSignalStrength());
      values.putLong("last_post_duration_millis", ns.getWifiBytesReceived());
      values.putLong("last_post_duration_millis_from_cache", ns.getMobileBytesSent());
      values.putLong("last_post_original_content_length_from_network", ns.getQuotaUsed());
      values.putLong("last_post_compressed_content_length_from_network", ns.getQuotaLimit());
      values.putLong("last_post_compressed_requests_total", ns.getQuotaRemaining());
      values.putLong("last_post_compressed_requests_larger_than_original", ns.getThrottleCount());
      values.putLong("last_post_bytes_out_encrypted", ns.getMobileBytesReceived());
      values.putLong("last_post_bytes_in_encrypted", ns.getSessionBytesSent());
      values.putLong("last_post_bytes_out_non_encrypted", ns.getSessionBytesReceived());
      values.putLong("last_post_bytes_in_non_encrypted", ns.getUploadCount());
      values.putLong("last_post_doubletapped_connections", ns.getReadCount());
      values.putInt("last_post_doubletap_winners", ns.getAttemptCount());
      values.putLong("last_post_lb_threshold_diff", ns.getDeadlineTime());
      values.putLong("last_post_connections", ns.getBytesQueued());
      values.putLong("last_post_dt_switches", ns.getRxCounter());
      // post_to_mmc_date takes the given date. attempt_post_to_mmc_date is left untouched, so
      // clearing the attempt marker is up to updateStatistic.
      values.putLong("post_to_mmc_date", lastPostToMMCDate);
      return this.database.update("domain_statistic", values, "_id=?", new String[]{String.valueOf(ns.getRecordId())});
   }

   /**
    * Deletes from daily_domain_statistic, not from domain_statistic, so reset() and this method
    * clear different tables.
    */
   @Override
   public void deleteDailyStatisticsForDomain(String domain)
   {
      // A null domain never matches "domain = ...", so nothing is deleted then
      int numDeleted = domain == null ? 0 : this.database.delete("daily_domain_statistic", "domain = ?", new String[]{domain});
      logger.info("Deleted " + numDeleted + " rows from daily_domain_statistic");
   }

   @Override
   public List findByDomain(String domain)
   {
      // Returns every row for the domain in whatever order the database yields, each mapped by
      // DomainStatisticMapper.
      String sql = "SELECT * FROM domain_statistic WHERE domain = ?";
      return this.database.query(sql, new String[]{domain}, new DomainStatisticMapper(), false);
   }

   /**
    * Delegates to the instance method. The row is still chosen by stats.getRecordId(), not by a
    * separate id argument.
    */
   public static int updateLastPostStatsById(DomainStatisticDao dao, ConnectionStats stats, long date) throws SQLException
   {
      return dao.updateLastPostStats(stats, date);
   }

   /**
    * Same delegation for the attempt stamp; the anonymous task in updateAttemptPostDateAll calls
    * it.
    */
   public static int updateAttemptPostDateById(DomainStatisticDao dao, ConnectionStats stats, long date) throws SQLException
   {
      return dao.updateAttemptPostDate(stats, date);
   }

   /**
    * Stamps every record in ls inside one runTransaction call and returns the sum of the per-row
    * update results. ls must not be null, because size() is called first; it must hold only
    * ConnectionStats, or the cast inside the loop throws.
    */
   @Override
   public int updateLastPostStatsAll(final List ls, final long lastPostToMMCDate)
   {
      // An empty list returns 0 without opening a transaction.
      if (ls.size() == 0)
      {
         return 0;
      }
      else
      {
         // The anonymous task can only capture effectively final locals, so the running total
         // lives in a mutable holder rather than an int.
         final MutableInt result = new MutableInt();
         this.runTransaction(new DatabaseTask()
         {
            @Override
            public void execute()
            {
               try
               {
                  Iterator iterator = ls.iterator();

                  while (iterator.hasNext())
                  {
                     ConnectionStats ns = (ConnectionStats) iterator.next();

                     try
                     {
                        // DomainStatisticDao.this is needed because inside the anonymous class
                        // plain this refers to the task.
                        result.add(DomainStatisticDao.updateLastPostStatsById(DomainStatisticDao.this, ns, lastPostToMMCDate));
                     }
                     catch (RuntimeException e)
                     {
                        // A runtime failure from one row is turned into a checked SQLException, so
                        // the catch below sees the same exception type for both kinds of failure.
                        throw new SQLException(e);
                     }
                  }

               }
               catch (Throwable t)
               {
                  // The SQLException thrown by the update, the wrapped runtime failure, and any
                  // Error all leave execute() unchanged through rethrow, and runTransaction
                  // receives them.
                  throw rethrow(t);
               }
            }

            // Rethrows a checked exception without declaring it
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
            {
               // The cast to a type variable is unchecked and erased at runtime, so the original
               // throwable is thrown as it is. At the call site T is inferred as an unchecked
               // type, which is why execute() needs no throws clause. The RuntimeException return
               // type lets callers write throw rethrow(t) so the compiler sees the path end.
               throw (T) thrown;
            }
         });
         // Read after runTransaction returns. For two records that each update one row, the result
         // is 2.
         return result.intValue();
      }
   }

   /**
    * Mirrors updateLastPostStatsAll but writes only the attempt date. The same null, empty-list
    * and exception rules apply.
    */
   @Override
   public int updateAttemptPostDateAll(final List ls, final long attemptPostToMMCDate)
   {
      if (ls.size() == 0)
      {
         return 0;
      }
      else
      {
         // Holder for the total, for the same capture reason as in updateLastPostStatsAll.
         final MutableInt result = new MutableInt();
         this.runTransaction(new DatabaseTask()
         {
            @Override
            public void execute()
            {
               try
               {
                  Iterator iterator = ls.iterator();

                  while (iterator.hasNext())
                  {
                     ConnectionStats ns = (ConnectionStats) iterator.next();

                     try
                     {
                        // Each call's result is added as soon as it returns, so the total grows
                        // one record at a time.
                        result.add(DomainStatisticDao.updateAttemptPostDateById(DomainStatisticDao.this, ns, attemptPostToMMCDate));
                     }
                     catch (RuntimeException e)
                     {
                        // Wrapped as in updateLastPostStatsAll so that a single rethrow path
                        // handles every failure.
                        throw new SQLException(e);
                     }
                  }

               }
               catch (Throwable t)
               {
                  throw rethrow(t);
               }
            }

            // Rethrows a checked exception without declaring it
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
            {
               throw (T) thrown;
            }
         });
         return result.intValue();
      }
   }

   /**
    * Loads the whole table in pages, ordered by domain.
    */
   @Override
   public List findAll() throws SQLException
   {
      // Refuses to run when Platform.isPacketTunnel() is true, because every row is collected into
      // one list.
      Preconditions2.checkState(!Platform.isPacketTunnel(), "Do not call in PT, uses too much memory");
      List ls = new LinkedList();
      String getCount = "select count(*) as cnt from domain_statistic";
      // The row count is taken once, so the number of pages is fixed before paging starts.
      int count = this.database.queryForObject(getCount, new IntegerRowMapper("cnt")).intValue();
      if (count > 0)
      {
         String sql = "SELECT * FROM domain_statistic ORDER BY domain LIMIT ?, ?";
         // chunkSize must be positive. The loop only advances i by this value, so zero or less
         // never reaches count.
         int chunkSize = MoboConfigInstance.get().getGlobal().getSqlimit();
         int i = 0;

         // Offsets step by chunkSize. With 250 rows and a chunk size of 100, the pages start at 0,
         // 100 and 200, which makes three queries whose results are appended in order.
         while (i < count)
         {
            // In LIMIT ?, ? the first value is the offset and the second is the page size.
            String[] queryParams = new String[]{Integer.toString(i), Integer.toString(chunkSize)};
            ls.addAll(this.database.query(sql, queryParams, new DomainStatisticMapper(), false));
            i += chunkSize;
         }
      }

      return ls;
   }

   /**
    * Returns rows whose create_date lies within start and end, both ends included, read in pages.
    */
   @Override
   public List findByCreateDateRange(long start, long end) throws SQLException
   {
      List ls = new LinkedList();
      String getCount = "select count(*) as cnt from domain_statistic";
      // This counts the whole table, not just the rows in the range. With 250 rows, 30 of them in
      // range and a chunk size of 100, there are three queries: the first returns the 30 rows and
      // the later ones return nothing.
      int count = this.database.queryForObject(getCount, new IntegerRowMapper("cnt")).intValue();
      if (count > 0)
      {
         // The LIMIT clause travels inside the selection string, so its two placeholders come
         // after the two date placeholders.
         String sql = QueryBuilder.buildQuery("domain_statistic", this.columns, "create_date >=? AND create_date <=? LIMIT ?, ?", null, null, null, AccountQueryParams.QUERY_SUFFIX);
         int chunkSize = MoboConfigInstance.get().getGlobal().getSqlimit();
         int i = 0;

         while (i < count)
         {
            // Dates and paging values are bound as strings in the same order as the placeholders
            // in the selection: start, end, offset, size.
            String[] queryParams = new String[]{String.valueOf(start), String.valueOf(end), Integer.toString(i), Integer.toString(chunkSize)};
            ls.addAll(this.database.query(sql, queryParams, new DomainStatisticMapper(), false));
            i += chunkSize;
         }
      }

      return ls;
   }

   /**
    * Returns getPingTime() of the row with the greatest update_date, or 0 when the table is empty.
    * createStatistic fills update_date from getPingTime().
    */
   @Override
   public long getLatestUpdateDate()
   {
      // LIMIT 1 with descending order keeps only the most recently updated row.
      String sql = "SELECT * FROM domain_statistic ORDER BY update_date DESC LIMIT 1";
      List connectionStats = this.database.query(sql, new String[0], new DomainStatisticMapper(), false);
      return connectionStats.size() > 0 ? ((ConnectionStats) connectionStats.get(0)).getPingTime() : 0L;
   }

   @Override
   public void reset()
   {
      // Null selection and arguments delete every row of domain_statistic; daily_domain_statistic
      // is left as it is.
      int deleted = this.database.delete("domain_statistic", null, null);
      logger.info("Deleted " + deleted + " rows from domain_statistic");
   }

   /**
    * A row qualifies when four things hold: attempt_post_to_mmc_date is 0, post_to_mmc_date
    * differs from the bound date, update_date is 0 or earlier than that date, and at least one
    * listed counter differs from its last_post_* value. A change only in a column missing from the
    * list, such as video_savings or requests_served_from_cache, does not qualify a row.
    */
   @Override
   public List findPostableStatistics(long postTimeoutInMillis, long latestCreateDate, String limit)
   {
      // Ordering by update_date puts the oldest updates first, so LIMIT keeps those. For a bound
      // date of 1000, a row with no attempt, post date 500, update_date 900 and bytes_in_total 10
      // against last_post_bytes_in_total 4 is returned.
      String sql = "SELECT * FROM domain_statistic WHERE " + "attempt_post_to_mmc_date == 0 AND " + "post_to_mmc_date != ? AND " + "((update_date = 0 OR update_date < ?) AND (" + "bytes_in_total != last_post_bytes_in_total OR " + "bytes_in_cachable != last_post_bytes_in_cachable OR " + "bytes_out_total != last_post_bytes_out_total OR " + "bytes_out_cachable != last_post_bytes_out_cachable OR " + "bytes_out_from_cache != last_post_bytes_out_from_cache OR " + "bytes_in_from_cache != last_post_bytes_in_from_cache OR " + "requests_total != last_post_requests_total OR " + "requests_blocked != last_post_requests_blocked OR " + "requests_cachable != last_post_requests_cachable OR " + "responses_chunked_processed != last_post_responses_chunked_processed OR " + "bytes_in_from_network_chunked_processed != last_post_bytes_in_from_network_chunked_processed OR " + "open_connections_count != last_post_open_connections_count OR " + "open_connections_duration != last_post_open_connections_duration OR " + "duration_millis != last_post_duration_millis OR " + "duration_millis_from_cache != last_post_duration_millis_from_cache OR " + "bytes_out_encrypted != last_post_bytes_out_encrypted OR " + "bytes_in_encrypted != last_post_bytes_in_encrypted OR " + "bytes_out_non_encrypted != last_post_bytes_out_non_encrypted OR " + "bytes_in_non_encrypted != last_post_bytes_in_non_encrypted OR " + "connections != last_post_connections OR " + "doubletap_winners != last_post_doubletap_winners OR " + "lb_threshold_diff != last_post_lb_threshold_diff OR " + "dt_switches != last_post_dt_switches)" + ") ORDER BY update_date LIMIT ?";
      // latestCreateDate fills both date placeholders, and limit, a string, fills the LIMIT
      // placeholder.
      return this.database.query(sql, new String[]{String.valueOf(latestCreateDate), String.valueOf(latestCreateDate), limit}, new DomainStatisticMapper(), false);
   }

   /**
    * Runs DomainStatisticTable.summaryQuery with limit as its only bound argument and maps each
    * row through DomainBytesMapper.
    */
   @Override
   public List findLimited(int limit)
   {
      String[] selectionArgs = new String[]{String.valueOf(limit)};
      return this.database.query(DomainStatisticTable.summaryQuery, selectionArgs, new DomainBytesMapper(), false);
   }

   /**
    * Turns a summary row into a SessionRecord. Any query passed to it must select domain,
    * bytes_in_total, bytes_out_total, bytes_out_from_cache and update_date, because each is read
    * by column name. It is static, so it is created without a DAO instance.
    */
   public static class DomainBytesMapper implements RowMapper
   {
      @Override
      public SessionRecord mapRow(RowCursor cursor)
      {
         // Each call builds a new record from the cursor's current row only.
         SessionRecord ds = new SessionRecord();
         ds.setName(cursor.getString("domain"));
         ds.setCount(cursor.getLong("bytes_in_total"));
         ds.setBytes(cursor.getLong("bytes_out_total"));
         ds.setDuration(cursor.getLong("bytes_out_from_cache"));
         ds.setCreatedTime(cursor.getLong("update_date"));
         return ds;
      }
   }
}
