/*
 * Reads and writes traffic statistics in the monthly_statistics table and answers the
 * TrafficTotals sum queries over it. Most reads go through queryStats, which builds a SELECT with
 * QueryBuilder and turns each row into a CacheKey through StatsRowMapper. That mapper sets only
 * the columns a query selected, so aggregate queries return objects that carry just their sums.
 * The sum methods take a create_date range, may group by a StatFilter's keys and drop the groups
 * it rejects, then add the remaining rows in Java. insert returns a CacheKey holding the new row
 * id, which update and buildUpdateSql need to find the row again.
 */
package com.velledex.common.database.datasources.impl;

import app.core.TextUtils2;
import app.core.TimeSource;
import database.ContentValues2;
import database.DataSourceContext;
import database.QueryBuilder;
import database.RowCursor;
import database.RowMapper;
import app.database.tables.MonthlyStatisticsTable;
import app.netstats.CacheKey;
import app.netstats.ConnectionStats2;
import app.netstats.ConnectionStatsView;
import app.stats.StatFilter;
import datasource.TrafficTotals;
import com.velledex.agent.messaging.model.ConnectionType;
import org.apache.commons.lang3.ArrayUtils;
import com.velledex.apache.commons.StringUtils;
import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.utilities.logging.MoboLogger;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

public class MonthlyStatsDataSource extends AbstractDataSource implements TrafficTotals {

	public static final Logger log = MoboLogger.INSTANCE
			.getLogger(MonthlyStatsDataSource.class.getName());

	/**
	 * Columns for findGroupedBetween. The grouping keys and create_date are selected as they are,
	 * and each counter is summed under its own column name, so StatsRowMapper fills the same
	 * setters it uses for plain rows.
	 */
	public static final String[] summaryColumns = {
			"referer_domain",
			"stat_source",
			"create_date",
			"sum(bytes_from_cache_total) as bytes_from_cache_total",
			"sum(bytes_total) as bytes_total",
			"sum(cached_request_time) as cached_request_time",
			"sum(non_cached_request_time) as non_cached_request_time",
			"sum(original_content_length_from_network) as original_content_length_from_network",
			"sum(compressed_content_length_from_network) as compressed_content_length_from_network",
			"sum(requests_throttled) as requests_throttled",
			"sum(video_savings) as video_savings",
			"sum(requests_total) as requests_total",
			"sum(requests_blocked) as requests_blocked",
			"video_throttle_rate",
			"protection_level",
			"sum(bytes_in_encrypted) as bytes_in_encrypted",
			"sum(bytes_out_encrypted) as bytes_out_encrypted",
			"sum(bytes_in_non_encrypted) as bytes_in_non_encrypted",
			"sum(bytes_out_non_encrypted) as bytes_out_non_encrypted" };

	public static final String[] groupColumns = { "referer_domain",
			"stat_source" };

	/**
	 * Source of the current time that isAggregated compares against the stored timestamp.
	 */
	public final TimeSource clock;

	public final String[] columns;

	/**
	 * Keeps the time at which isAggregated last returned true.
	 */
	public final LastUpdateStore lastUpdateStore;

	public MonthlyStatsDataSource(TimeSource clock, DataSourceContext ctx,
			LastUpdateStore lastUpdateStore) {
		super(ctx);
		this.clock = clock;
		this.lastUpdateStore = lastUpdateStore;

		// Copies each column name from MonthlyStatisticsTable in its declared order, so columns
		// lists every table column for the full-row queries such as findAll and findBetween.
		List<String> cols = new LinkedList<String>();
		for (ColumnDefinition col : MonthlyStatisticsTable.getColumns()) {
			cols.add(col.getName());
		}
		this.columns = cols.toArray(new String[0]);
	}

	@Override
	public long encryptedBytes(long fromDate, long toDate, StatFilter filter) {
		// Sums incoming plus outgoing encrypted bytes over an inclusive create_date range. With a
		// filter, its keys are selected and grouped on, so each key combination yields one summed
		// row, and rows that filter.matches rejects are skipped. For example, groups summing 10+5
		// and 3+2 where only the first matches give 15. Without a filter there is no GROUP BY, and
		// the aggregate rows are added as they come.
		String[] cols = new String[] {
				"sum(bytes_in_encrypted) as bytes_in_encrypted",
				"sum(bytes_out_encrypted) as bytes_out_encrypted" };

		String groupBy = null;
		if (filter != null) {
			cols = (String[]) ArrayUtils.addAll(cols,
					filter.getKeys());
			groupBy = StringUtils.join(filter.getKeys(), ",");
		}

		String query = "create_date>=? AND create_date<=?";
		List<ConnectionStatsView> stats = queryStats(cols, query,
				new String[] { String.valueOf(fromDate),
						String.valueOf(toDate) }, groupBy, null, null, false);

		long budget = 0;
		for (ConnectionStatsView stat : stats) {
			if (filter != null && !filter.matches(stat))
				continue;

			budget += stat.getBytesInEncrypted() + stat.getBytesOutEncrypted();
		}

		return budget;
	}

	@Override
	public void createTable() {
		// Builds "CREATE TABLE IF NOT EXISTS monthly_statistics(def1,def2,...);" from each
		// ColumnDefinition's toString, with a comma after every definition but the last. IF NOT
		// EXISTS leaves an existing table and its rows as they are.
		StringBuilder buf = new StringBuilder();
		buf.append("CREATE TABLE IF NOT EXISTS ");
		buf.append("monthly_statistics");
		buf.append("(");

		ColumnDefinition[] cols = MonthlyStatisticsTable.getColumns();

		for (int i = 0; i < cols.length; i++) {
			ColumnDefinition col = cols[i];
			buf.append(col.toString());
			if (i != cols.length - 1)
				buf.append(",");
		}
		buf.append(");");

		log.warn("Recreating table monthly_statistics");
		database.execute(buf.toString());
	}

	@Override
	public long sumDnsLookups(long fromTime, long toTime, String domain)
			throws SQLException {
		// The statement comes from UserStatisticsDataSource.buildSumQuery with this table, the
		// dns_lookups column and create_date as the time column. The single value is cast to Long
		// and unboxed, so it must come back as a non-null Long.
		String sql = UserStatisticsDataSource
				.buildSumQuery(
						"monthly_statistics",
						"dns_lookups",
						"create_date", fromTime, toTime, domain);
		return (Long) database.queryValue(sql, new LongRowMapper(
				"scanned"));
	}

	@Override
	public String buildUpdateSql(ConnectionStatsView stat) {
		// Returns the statement text without running it; executeSql can run it. String values pass
		// through escape and numbers are appended directly. A null connection type concatenates as
		// the word null, which SQL reads as NULL. The row is chosen by stat.getId(), so the view
		// must carry the id that insert assigned.
		return "update monthly_statistics" + " set referer_domain='"
				+ escape(stat.getDescription()) + "',stat_source='"
				+ escape(stat.getTitle())
				+ "',connection_type=" + (stat.getConnectionType() == null ? null
						: stat.getConnectionType().ordinal())
				+ ",optimization_level='" + stat.getOptimizationLevel()
				+ "',server_region_host='" + escape(stat.getServerRegionHost())
				+ "',server_region_port='" + stat.getRetries()
				+ "',bytes_from_cache_total=" + stat.getBytesFromCache()
				+ ",bytes_total=" + stat.getBytesTotal()
				+ ",cached_request_time=" + stat.getCachedRequestTime()
				+ ",non_cached_request_time=" + stat.getNoncachedRequestTime()
				+ ",original_content_length_from_network="
				+ stat.getOriginalContentLengthFromNetwork()
				+ ",compressed_content_length_from_network="
				+ stat.getCompressedContentLengthFromNetwork() + ",bytes_in_encrypted="
				+ stat.getBytesInEncrypted() + ",bytes_out_encrypted="
				+ stat.getBytesOutEncrypted() + ",bytes_in_non_encrypted="
				+ stat.getBytesInNonEncrypted() + ",bytes_out_non_encrypted="
				+ stat.getBytesOutNonEncrypted() + ",requests_throttled=" + stat.getLevel()
				+ ",video_savings=" + stat.getVideoSavings()
				+ ",video_throttle_rate=" + stat.getVideoThrottleRate()
				+ ",protection_level=" + stat.getProtectionLevel()
				+ ",requests_total=" + stat.getOffset()
				+ ",requests_blocked=" + stat.getRequestsBlocked()
				+ ",secured_wifi_session_count=" + stat.getSecuredWifiSessions()
				+ ",unsecured_wifi_session_count=" + stat.getUnSecuredWifiSessions()
				+ ",bond_mode=" + stat.getBondMode()
				+ " where _id=" + stat.getId();
	}

	// Doubles single quotes so a value cannot close its SQL string literal
	private static String escape(Object value) {
		return String.valueOf(value).replace("'", "''");
	}

	@Override
	public long wifiAndCellularBytesTotal(long fromDate, long toDate, StatFilter filter) {
		// Sums bytes_total for rows in the inclusive range whose active_network holds
		// ConnectionType.WIFI's ordinal and whose connection_type holds ConnectionType.CELLULAR's
		// ordinal. Enum values are stored as ordinals, so the order of the enum constants must
		// stay fixed for stored rows to keep matching. Filter grouping and skipping work as in
		// encryptedBytes.
		String query = "create_date>=? AND create_date<=? AND "
				+ "active_network=? AND connection_type=?";
		String[] args = new String[] { String.valueOf(fromDate),
				String.valueOf(toDate),
				String.valueOf(ConnectionType.WIFI.ordinal()),
				String.valueOf(ConnectionType.CELLULAR.ordinal()) };
		String[] cols = new String[] {
				"sum(bytes_total) as bytes_total",
		};
		String groupBy = null;
		if (filter != null) {
			cols = (String[]) ArrayUtils.addAll(cols,
					filter.getKeys());
			groupBy = StringUtils.join(filter.getKeys(), ",");
		}

		List<ConnectionStatsView> stats = queryStats(cols, query, args, groupBy,
				null, null, false);

		long budget = 0;

		for (ConnectionStatsView stat : stats) {
			if (filter != null && !filter.matches(stat))
				continue;
			budget += stat.getBytesTotal();
		}

		return budget;
	}

	@Override
	public List findByStatSource(String domain, long fromTime, long toTime) {
		// Returns every column of the rows for one stat_source in the half-open range fromTime <=
		// create_date < toTime, oldest first.
		String query = "stat_source=? "
				+ "AND create_date>=? AND create_date <?";

		return queryStats(columns, query, new String[] { domain,
				String.valueOf(fromTime), String.valueOf(toTime) }, null, null,
				"create_date ASC", false);
	}

	public final List queryStats(String[] cols, String whereClause,
			String[] selectionArgs, String grpBy, String having,
			String orderBy, boolean useAdp) {
		// QueryBuilder assembles the SELECT from the column list, where clause, group by, having
		// and order by, using AccountQueryParams.DEFAULT_PARAMS. selectionArgs bind the ?
		// placeholders in order, and StatsRowMapper turns each row into a CacheKey. Every table
		// query here except sumDnsLookups and the two distinct unions comes through this method.
		String sql = QueryBuilder.build(
				"monthly_statistics", cols,
				whereClause, grpBy, having, orderBy,
				AccountQueryParams.DEFAULT_PARAMS);

		return database
				.queryList(sql, selectionArgs, new StatsRowMapper(), false);
	}

	@Override
	public long sumBytesTotal(long startTime, long endTime, StatFilter filter) {
		// Sums bytes_total over an inclusive create_date range. Without a GROUP BY the loop adds
		// whatever aggregate rows come back.
		String query = "create_date>=? AND create_date<=?";
		String[] args = new String[] { String.valueOf(startTime),
				String.valueOf(endTime) };
		String[] cols = new String[] {
				"sum(bytes_total) as bytes_total"
		};

		List<ConnectionStatsView> stats = queryStats(cols, query, args, null,
				null, null, false);

		long budget = 0;

		for (ConnectionStatsView stat : stats) {
			budget += stat.getBytesTotal();
		}

		return budget;
	}

	public List distinctRefererSourcePairs() {
		String sql = "";

		// UNION merges both tables and removes duplicate rows, so each (referer_domain,
		// stat_source) pair appears once even when both tables contain it. The mapped objects
		// carry only those two fields.
		sql += "SELECT DISTINCT " + "referer_domain, " + "stat_source "
				+ "FROM " + "user_statistics";

		sql += " UNION ";

		sql += "SELECT DISTINCT " + "referer_domain, " + "stat_source "
				+ "FROM " + "monthly_statistics";

		return database.queryList(sql, null, new StatsRowMapper(),
				false);
	}

	public List distinctStatSources() {
		String sql = "";

		// Uses the same union as distinctRefererSourcePairs but over stat_source alone, so each
		// mapped object holds only its name.
		sql += "SELECT DISTINCT " + "stat_source " + "FROM "
				+ "user_statistics";

		sql += " UNION ";

		sql += "SELECT DISTINCT " + "stat_source " + "FROM "
				+ "monthly_statistics";

		return database.queryList(sql, null, new StatsRowMapper(),
				false);
	}

	@Override
	public List findByRefererDomainAtTime(String domain, long time) {
		// Matches the domain and one exact create_date value, not a range.
		String query = "referer_domain=? AND create_date=?";

		return queryStats(columns, query, new String[] { domain,
				String.valueOf(time) }, null, null, null, false);
	}

	@Override
	public ConnectionStatsView insert(ConnectionStatsView stats) {

		// create_date is taken from getTimeoutMillis. connection_type and active_network are
		// stored as enum ordinals, or as null when the enum is absent.
		ContentValues2 values = new ContentValues2();
		values.putString("stat_source",
				TextUtils2.nullToEmpty(stats.getTitle()));
		values.putString("referer_domain", stats.getDescription());
		values.putLong("connection_type",
				stats.getConnectionType() == null ? null
						: (long) stats.getConnectionType().ordinal());
		values.putInt("optimization_level", stats.getOptimizationLevel());
		values.putString("server_region_host", stats.getServerRegionHost());
		values.putInt("server_region_port", stats.getRetries());
		values.putLong("bytes_from_cache_total", stats.getBytesFromCache());
		values.putLong("bytes_total", stats.getBytesTotal());
		values.putLong("cached_request_time", stats.getCachedRequestTime());
		values.putLong("non_cached_request_time", stats.getNoncachedRequestTime());
		values.putLong("create_date", stats.getTimeoutMillis());
		values.putLong("original_content_length_from_network",
				stats.getOriginalContentLengthFromNetwork());
		values.putLong("compressed_content_length_from_network",
				stats.getCompressedContentLengthFromNetwork());
		values.putLong("bytes_in_encrypted", stats.getBytesInEncrypted());
		values.putLong("bytes_out_encrypted", stats.getBytesOutEncrypted());
		values.putLong("bytes_in_non_encrypted", stats.getBytesInNonEncrypted());
		values.putLong("bytes_out_non_encrypted", stats.getBytesOutNonEncrypted());
		values.putInt("requests_throttled", stats.getLevel());
		values.putLong("video_savings", stats.getVideoSavings());
		values.putInt("video_throttle_rate", stats.getVideoThrottleRate());
		values.putInt("protection_level", stats.getProtectionLevel());
		values.putLong("requests_total", stats.getOffset());
		values.putLong("requests_blocked", stats.getRequestsBlocked());
		values.putLong("secured_wifi_session_count", stats.getSecuredWifiSessions());
		values.putLong("unsecured_wifi_session_count", stats.getUnSecuredWifiSessions());
		values.putLong("active_network",
				stats.getNetworkKind() == null ? null : (long) stats
						.getNetworkKind().ordinal());
		values.putInt("doubletap_winners", stats.getDoubletapWinners());
		values.putLong("dns_lookups", stats.getDnsLookups());
		values.putInt("bond_mode", stats.getBondMode());

		// database.insert returns the new row's _id, which is copied into the returned object
		// below.
		long idd = database.insert("monthly_statistics", values);

		// Builds a fresh CacheKey that mirrors the inserted values plus the new id, so the caller
		// gets an object that update and buildUpdateSql can target by _id.
		ConnectionStats2 statsData = new CacheKey();

		statsData.setBytesFromCache(stats.getBytesFromCache());
		statsData.setHeight(stats.getBytesTotal());
		statsData.setCachedRequestTime(stats.getCachedRequestTime());
		statsData.setNoncachedRequestTime(stats.getNoncachedRequestTime());
		statsData.setThreshold(stats.getTimeoutMillis());
		statsData.setLabelText(stats.getDescription());
		statsData.setName(stats.getTitle());
		statsData.setConnectionKind(stats.getConnectionType());
		statsData.setId(idd);
		statsData.setOriginalContentLengthFromNetwork(stats
				.getOriginalContentLengthFromNetwork());
		statsData
				.setCompressedContentLengthFromNetwork(stats.getCompressedContentLengthFromNetwork());
		statsData.setBytesInEncrypted(stats.getBytesInEncrypted());
		statsData.setBytesOutEncrypted(stats.getBytesOutEncrypted());
		statsData.setBytesInNonEncrypted(stats.getBytesInNonEncrypted());
		statsData.setDuration(stats.getBytesOutNonEncrypted());
		statsData.setOptimizationLevel(stats.getOptimizationLevel());
		statsData.setServerRegionHost(stats.getServerRegionHost());
		statsData.setServerRegionPort(stats.getRetries());
		statsData.setPort(stats.getLevel());
		statsData.setPacketsSent(stats.getVideoSavings());
		statsData.setVideoThrottleRate(stats.getVideoThrottleRate());
		statsData.setProtectionLevel(stats.getProtectionLevel());
		statsData.setMaxSegments(stats.getOffset());
		statsData.setRequestsBlocked(stats.getRequestsBlocked());
		statsData.setSecuredWifiSessions(stats.getSecuredWifiSessions());
		statsData.setUnSecuredWifiSessions(stats.getUnSecuredWifiSessions());
		statsData.setActiveNetwork(stats.getNetworkKind());
		statsData.setDoubletapWinners(stats.getDoubletapWinners());
		statsData.setJitterMillis(stats.getDnsLookups());
		statsData.setBondMode(stats.getBondMode());

		return statsData;
	}

	@Override
	public int update(ConnectionStatsView toPersist) throws SQLException {
		// The cast needs a CacheKey, such as one returned by insert or StatsRowMapper; any other
		// ConnectionStatsView throws ClassCastException.
		CacheKey stats = (CacheKey) toPersist;
		// connection_type, optimization_level, server_region_host, server_region_port, create_date
		// and active_network are not put into vals, so an update leaves their stored values
		// unchanged.
		ContentValues2 vals = new ContentValues2();

		vals.putString("stat_source", TextUtils2.nullToEmpty(stats.getTitle()));
		vals.putString("referer_domain", stats.getDescription());
		vals.putLong("bytes_from_cache_total", stats.getBytesFromCache());
		vals.putLong("bytes_total", stats.getBytesTotal());
		vals.putLong("cached_request_time", stats.getCachedRequestTime());
		vals.putLong("non_cached_request_time", stats.getNoncachedRequestTime());
		vals.putLong("original_content_length_from_network",
				stats.getOriginalContentLengthFromNetwork());
		vals.putLong("compressed_content_length_from_network",
				stats.getCompressedContentLengthFromNetwork());
		vals.putLong("bytes_in_encrypted", stats.getBytesInEncrypted());
		vals.putLong("bytes_out_encrypted", stats.getBytesOutEncrypted());
		vals.putLong("bytes_in_non_encrypted", stats.getBytesInNonEncrypted());
		vals.putLong("bytes_out_non_encrypted", stats.getBytesOutNonEncrypted());
		vals.putInt("requests_throttled", stats.getLevel());
		vals.putLong("video_savings", stats.getVideoSavings());
		vals.putInt("video_throttle_rate", stats.getVideoThrottleRate());
		vals.putInt("protection_level", stats.getProtectionLevel());
		vals.putLong("requests_total", stats.getOffset());
		vals.putLong("requests_blocked", stats.getRequestsBlocked());
		vals.putLong("secured_wifi_session_count", stats.getSecuredWifiSessions());
		vals.putLong("unsecured_wifi_session_count", stats.getUnSecuredWifiSessions());
		vals.putInt("doubletap_winners", stats.getDoubletapWinners());
		vals.putLong("dns_lookups", stats.getDnsLookups());
		vals.putInt("bond_mode", stats.getBondMode());

		String whereClause = "_id=?";

		// The row is matched by _id alone, and the count of changed rows is returned; 0 means no
		// row had that id.
		return database.update("monthly_statistics", vals, whereClause,
				new String[] { String.valueOf(stats.getId()) });
	}

	@Override
	public List findAll() {
		// Returns every row and column, largest bytes_from_cache_total first.
		List<ConnectionStatsView> stats = queryStats(columns, null, null, null,
				null, "bytes_from_cache_total DESC", false);
		return stats;
	}

	// True at most once a week (604800000 ms); records the time when it returns true
	@Override
	public boolean isAggregated() {
		long lastUpdate = lastUpdateStore.getLastUpdate();
		if (clock.getTimeMillis() - lastUpdate < 604800000L)
			return false;

		lastUpdateStore.setLastUpdate(clock.getTimeMillis());
		return true;
	}

	@Override
	public long sumRequestsBlocked(long fromDate, long toDate, StatFilter filter) {
		// Considers only rows whose requests_blocked is above zero; the inclusive range and the
		// summing loop work as in sumBytesTotal.
		String query = "create_date>=? AND create_date<=? AND requests_blocked>0";
		String[] args = new String[] { String.valueOf(fromDate),
				String.valueOf(toDate) };
		String[] cols = new String[] { "sum(requests_blocked) as requests_blocked" };

		List<ConnectionStatsView> stats = queryStats(cols, query, args, null,
				null, null, false);

		long budget = 0;

		for (ConnectionStatsView stat : stats) {
			budget += stat.getRequestsBlocked();
		}

		return budget;
	}

	@Override
	public List findBetween(long fromDate, long toDate) {
		// The range is half-open, so a row at exactly toDate is excluded; consecutive calls over
		// [a,b) and [b,c) never return the same row.
		String query = "create_date>=? AND create_date<?";
		String[] args = new String[] { String.valueOf(fromDate),
				String.valueOf(toDate) };

		List<ConnectionStatsView> stats = queryStats(columns, query, args,
				null, null, "create_date ASC", false);
		return stats;
	}

	@Override
	public void executeSql(String stmt) {
		// Runs the statement as given, which suits the text that buildUpdateSql and deleteSql
		// return.
		database.execute(stmt);
	}

	@Override
	public long totalTrafficBytes(long startTime, long endTime) {
		// Adds all four directional byte sums, encrypted and not, over the inclusive range; for
		// example, sums of 100, 40, 30 and 10 give 180.
		String query = "create_date>=? AND create_date<=?";
		String[] args = new String[] { String.valueOf(startTime),
				String.valueOf(endTime) };
		String[] cols = new String[] {
				"sum(bytes_in_encrypted) as bytes_in_encrypted",
				"sum(bytes_out_encrypted) as bytes_out_encrypted",
				"sum(bytes_in_non_encrypted) as bytes_in_non_encrypted",
				"sum(bytes_out_non_encrypted) as bytes_out_non_encrypted" };

		List<ConnectionStatsView> stats = queryStats(cols, query, args, null,
				null, null, false);

		long budget = 0L;
		for (ConnectionStatsView stat : stats) {
			budget += stat.getBytesInEncrypted() + stat.getBytesOutEncrypted()
					+ stat.getBytesInNonEncrypted() + stat.getBytesOutNonEncrypted();
		}

		return budget;
	}

	@Override
	public void reset() {
		// A null where clause deletes every row but keeps the table.
		int dels = database.delete("monthly_statistics", null, null);

		log.info("Deleted " + dels + " rows from monthly_statistics");
	}

	@Override
	public List findGroupedBetween(long fromDate, long toDate) {
		// The lower bound is exclusive and the upper bound inclusive, unlike the other range
		// queries here. Grouping by referer_domain and stat_source yields one summed row per pair,
		// and ordering by the bytes_from_cache_total alias sorts by that sum, largest first.
		String sel = "create_date>? AND create_date<=?";
		String[] args = { String.valueOf(fromDate), String.valueOf(toDate) };

		String groupBy = "referer_domain,stat_source";

		String sortOrder = "bytes_from_cache_total DESC";

		return queryStats(summaryColumns, sel, args, groupBy, null,
				sortOrder, false);
	}

	@Override
	public long totalServerBytes() {
		// This source has no forwarded-byte totals, so every call throws and callers must not ask
		// it for them.
		throw new UnsupportedOperationException(
				"Bytes In/Out Forwarded not applicable for Monthly statistics.");
	}

	@Override
	public List findByDomainAndSource(String domain, String sdefour, long fromTime,
			long toTime) {
		// The domain and stat_source must both match exactly, over fromTime <= create_date <
		// toTime, oldest first.
		String query = "referer_domain=? AND stat_source=? AND create_date>=? AND create_date <?";

		return queryStats(columns, query, new String[] { domain, sdefour,
				String.valueOf(fromTime), String.valueOf(toTime) }, null,
				null, "create_date ASC", false);
	}

	@Override
	public long sumNonEncryptedBytes(long fromDate, long toDate, StatFilter filter) {

		// Uses the same grouping and filter steps as encryptedBytes but sums the non-encrypted in
		// and out columns.
		String[] cols = new String[] {
				"sum(bytes_in_non_encrypted) as bytes_in_non_encrypted",
				"sum(bytes_out_non_encrypted) as bytes_out_non_encrypted" };

		String groupBy = null;
		if (filter != null) {
			cols = (String[]) ArrayUtils.addAll(cols,
					filter.getKeys());
			groupBy = StringUtils.join(filter.getKeys(), ",");
		}

		String query = "create_date>=? AND create_date<=?";
		List<ConnectionStatsView> stats = queryStats(cols, query,
				new String[] { String.valueOf(fromDate),
						String.valueOf(toDate) }, groupBy, null, null, false);

		long budget = 0;
		for (ConnectionStatsView stat : stats) {
			if (filter != null && !filter.matches(stat))
				continue;

			budget += stat.getBytesInNonEncrypted() + stat.getBytesOutNonEncrypted();
		}

		return budget;
	}

	@Override
	public String deleteSql(long id) {
		// Returns the statement without running it; the id is a long, so it is appended directly.
		return "delete from monthly_statistics" + " where _id=" + id;
	}

	/**
	 * Every field is guarded by hasColumn because callers select different column sets. The
	 * aggregate queries return only summed columns and the distinct queries only names, and a
	 * field whose column is absent is left unset.
	 */
	public static class StatsRowMapper implements RowMapper {
		@Override
		public ConnectionStatsView mapRow(RowCursor dbResult) {
			ConnectionStats2 stats = new CacheKey();

			if (dbResult.hasColumn("_id"))
				stats.setId(dbResult.getLong("_id"));

			if (dbResult.hasColumn("stat_source"))
				stats.setName(dbResult.getString("stat_source"));

			// connection_type holds an ordinal, turned back into the enum by indexing
			// ConnectionType.values(). A NULL leaves the kind unset, and a stored number outside
			// the enum's range throws ArrayIndexOutOfBoundsException.
			if (dbResult.hasColumn("connection_type")
					&& !dbResult.isNull("connection_type"))
				stats.setConnectionKind(ConnectionType.values()[(int) dbResult
						.getLong("connection_type")]);

			if (dbResult.hasColumn("optimization_level"))
				stats.setOptimizationLevel(dbResult
						.getInt("optimization_level"));

			if (dbResult.hasColumn("server_region_host"))
				stats.setServerRegionHost(dbResult
						.getString("server_region_host"));

			if (dbResult.hasColumn("server_region_port"))
				stats.setServerRegionPort(dbResult
						.getInt("server_region_port"));

			if (dbResult.hasColumn("referer_domain"))
				stats.setLabelText(dbResult.getString("referer_domain"));

			if (dbResult.hasColumn("bytes_from_cache_total"))
				stats.setBytesFromCache(dbResult.getLong("bytes_from_cache_total"));

			if (dbResult.hasColumn("bytes_total"))
				stats.setHeight(dbResult.getLong("bytes_total"));

			if (dbResult.hasColumn("cached_request_time"))
				stats.setCachedRequestTime(dbResult
						.getLong("cached_request_time"));

			if (dbResult.hasColumn("non_cached_request_time"))
				stats.setNoncachedRequestTime(dbResult
						.getLong("non_cached_request_time"));

			if (dbResult.hasColumn("connection_type")
					&& !dbResult.isNull("connection_type"))
				stats.setConnectionKind(ConnectionType.values()[(int) dbResult
						.getLong("connection_type")]);

			// create_date fills setThreshold, the same field that insert copies from
			// getTimeoutMillis.
			if (dbResult.hasColumn("create_date"))
				stats.setThreshold(dbResult.getLong("create_date"));

			if (dbResult.hasColumn("original_content_length_from_network"))
				stats.setOriginalContentLengthFromNetwork(dbResult
						.getLong("original_content_length_from_network"));

			if (dbResult.hasColumn("compressed_content_length_from_network"))
				stats.setCompressedContentLengthFromNetwork(dbResult
						.getLong("compressed_content_length_from_network"));

			if (dbResult.hasColumn("bytes_in_encrypted"))
				stats.setBytesInEncrypted(dbResult.getLong("bytes_in_encrypted"));

			if (dbResult.hasColumn("bytes_out_encrypted"))
				stats.setBytesOutEncrypted(dbResult.getLong("bytes_out_encrypted"));

			if (dbResult.hasColumn("bytes_in_non_encrypted"))
				stats.setBytesInNonEncrypted(dbResult
						.getLong("bytes_in_non_encrypted"));

			if (dbResult.hasColumn("bytes_out_non_encrypted"))
				stats.setDuration(dbResult
						.getLong("bytes_out_non_encrypted"));

			if (dbResult.hasColumn("requests_throttled"))
				stats.setPort(dbResult.getInt("requests_throttled"));

			if (dbResult.hasColumn("video_savings"))
				stats.setPacketsSent(dbResult.getLong("video_savings"));

			if (dbResult.hasColumn("video_throttle_rate"))
				stats.setVideoThrottleRate(dbResult
						.getInt("video_throttle_rate"));

			if (dbResult.hasColumn("protection_level"))
				stats.setProtectionLevel(dbResult
						.getInt("protection_level"));

			if (dbResult.hasColumn("requests_total"))
				stats.setMaxSegments(dbResult.getLong("requests_total"));

			if (dbResult.hasColumn("requests_blocked"))
				stats.setRequestsBlocked(dbResult.getLong("requests_blocked"));

			if (dbResult.hasColumn("secured_wifi_session_count"))
				stats.setSecuredWifiSessions(dbResult
						.getLong("secured_wifi_session_count"));

			if (dbResult.hasColumn("unsecured_wifi_session_count"))
				stats.setUnSecuredWifiSessions(dbResult
						.getLong("unsecured_wifi_session_count"));

			if (dbResult.hasColumn("doubletap_winners"))
				stats.setDoubletapWinners(dbResult.getInt("doubletap_winners"));

			if (dbResult.hasColumn("dns_lookups"))
				stats.setJitterMillis(dbResult.getLong("dns_lookups"));

			if (dbResult.hasColumn("bond_mode"))
				stats.setBondMode(dbResult.getInt("bond_mode"));

			return stats;
		}
	}
}
