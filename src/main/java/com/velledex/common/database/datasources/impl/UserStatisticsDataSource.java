/*
 * Stores and reads traffic statistics rows in the user_statistics table, converting between
 * ConnectionStatsView objects and rows. Writes go through insert and update with ContentValues2,
 * or through SQL text built by buildUpdateSql and deleteSql. Most reads go through
 * queryStatistics, which builds a SELECT with QueryBuilder and turns each row back into an object
 * with StatisticsRowMapper. The summing methods select sum() totals over a create_date window,
 * optionally grouped by a StatFilter's keys, and add the matching rows together in Java. Shared
 * state is the inherited database handle and the column list built once in the constructor;
 * totalServerBytes is the only method here that opens and closes that handle itself.
 */
package com.velledex.common.database.datasources.impl;

import com.velledex.agent.messaging.model.ConnectionType;
import org.apache.commons.lang3.ArrayUtils;
import com.velledex.apache.commons.StringUtils;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.utilities.logging.MoboLogger;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

import app.core.DateUtils;
import app.core.Preconditions2;
import app.core.TextUtils2;
import datasource.TrafficTotals;
import database.ContentValues2;
import database.DataSourceContext;
import database.QueryBuilder;
import database.RowCursor;
import database.RowMapper;
import app.netstats.ConnectionStats2;
import app.netstats.ConnectionStatsView;
import app.stats.StatFilter;
import app.database.tables.UserStatisticsTable;

public class UserStatisticsDataSource extends AbstractDataSource implements TrafficTotals {
	public static final Logger LOG = MoboLogger.INSTANCE.getLogger(UserStatisticsDataSource.class.getName());
	/**
	 * Select list for findGroupedBetween. Each counter is wrapped in sum() and aliased back to its
	 * own column name, so StatisticsRowMapper finds the group totals under the same keys it uses
	 * for single rows. Apart from the referer_domain and stat_source grouping keys, the columns
	 * listed without sum() are not totals.
	 */
	public static final String[] SELECT_COLUMNS = {
			"_id",
			"referer_domain",
			"stat_source",
			"create_date",
			"optimization_level",
			"server_region_host",
			"server_region_port",
			"connection_type",
			"sum(bytes_from_cache_total) as bytes_from_cache_total",
			"sum(bytes_total) as bytes_total",
			"sum(cached_request_time) as cached_request_time",
			"sum(non_cached_request_time) as non_cached_request_time",
			"sum(original_content_length_from_network) as original_content_length_from_network",
			"sum(compressed_content_length_from_network) as compressed_content_length_from_network",
			"sum(requests_throttled) as requests_throttled",
			"sum(video_savings) as video_savings",
			"sum(requests_total) as requests_total",
			"video_throttle_rate",
			"protection_level",
			"sum(bytes_in_encrypted) as bytes_in_encrypted",
			"sum(bytes_out_encrypted) as bytes_out_encrypted",
			"sum(bytes_in_non_encrypted) as bytes_in_non_encrypted",
			"sum(bytes_out_non_encrypted) as bytes_out_non_encrypted"
	};
	/**
	 * Holds the same two columns, in the same order, that findGroupedBetween passes as its literal
	 * group-by text.
	 */
	public static final String[] GROUP_KEYS = {"referer_domain", "stat_source"};

	/**
	 * Every column name from UserStatisticsTable, in definition order. The find methods that
	 * return whole rows pass it as their select list, so a column added to the table definition is
	 * selected without changing those queries, although StatisticsRowMapper copies only the
	 * columns it checks for.
	 */
	public final String[] columns;

	public UserStatisticsDataSource(DataSourceContext ctx) {
		super(ctx);
		// Built from the same UserStatisticsTable.getColumns() that createTable renders, so the
		// select list and the table schema come from one definition.
		List<String> names = new LinkedList<String>();
		for (ColumnDefinition c : UserStatisticsTable.getColumns()) {
			names.add(c.getName());
		}
		columns = names.toArray(new String[0]);
	}

	// Sums sumColumn over rows whose whereColumn lies in [start, end), optionally skipping one stat source.
	public static String buildSumQuery(String tableName, String sumColumn, String whereColumn, long start, long end,
			String excludeStatSource) {
		// The window values and the excluded source are written into the text rather than bound as
		// arguments. For that reason single quotes in excludeStatSource are doubled, so o'k
		// becomes 'o''k'.
		StringBuilder where = new StringBuilder();
		if (excludeStatSource != null) {
			where.append("stat_source").append(" <> ").append("'").append(excludeStatSource.replace("'", "''")).append("'")
					.append(" and ");
		}
		where.append(whereColumn).append(">=").append(start).append(" and ").append(whereColumn).append("<").append(end);
		// The single total is aliased scanned, which is the column name sumDnsLookups hands to
		// LongRowMapper to read the result back.
		return QueryBuilder.buildQuery(tableName, new String[] { "sum(" + sumColumn + ") as scanned" }, where.toString(),
				AccountQueryParams.GROUP_BY, AccountQueryParams.HAVING, AccountQueryParams.ORDER_BY, AccountQueryParams.LIMIT);
	}

	/**
	 * Central read path. It fixes the table to user_statistics, applies AccountQueryParams.LIMIT
	 * and maps every returned row through a fresh StatisticsRowMapper. Callers supply only the
	 * columns, a where clause with ? placeholders and whereArgs in the same order, plus optional
	 * group-by, having and order text. Every caller in this class passes isAggregate as false.
	 */
	private List queryStatistics(String[] columns, String where, String[] whereArgs, String groupBy, String having, String order,
			boolean isAggregate) {
		String sql = QueryBuilder.buildQuery("user_statistics", columns, where, groupBy, having, order, AccountQueryParams.LIMIT);
		// Guarded so the caller description is built only when debug output is enabled.
		if (LOG.isDebugEnabled()) {
			LOG.debug("selectAll: {} from {}", sql, Preconditions2.describeCaller(4));
		}
		// Each element of the returned list is the ConnectionStats2 that StatisticsRowMapper
		// built, which is why callers can iterate it as ConnectionStatsView.
		return database.query(sql, whereArgs, new StatisticsRowMapper(), isAggregate);
	}

	@Override
	public long encryptedBytes(long start, long end, StatFilter expectedFilter) {
		String[] cols = { "sum(bytes_in_encrypted) as bytes_in_encrypted", "sum(bytes_out_encrypted) as bytes_out_encrypted" };
		String groupBy = null;
		// With no filter the query returns a single row holding both totals. With a filter, its
		// keys are appended to the select list and joined with commas as GROUP BY, giving one row
		// per key combination; for keys {stat_source} that is one row per source, and only rows
		// that expectedFilter.matches are added.
		if (expectedFilter != null) {
			cols = (String[]) ArrayUtils.addAll(cols, expectedFilter.getKeys());
			groupBy = StringUtils.join(expectedFilter.getKeys(), ",");
		}
		// Both ends are inclusive here, unlike the half-open windows of buildSumQuery and
		// findGroupedBetween.
		String where = "create_date>=? AND create_date<=?";
		String[] whereArgs = { String.valueOf(start), String.valueOf(end) };
		long ret = 0;
		List<ConnectionStatsView> result = queryStatistics(cols, where, whereArgs, groupBy, null, null, false);
		// In and out encrypted bytes are added separately for each kept row, so the result is
		// their combined total over the window.
		for (ConnectionStatsView stats : result) {
			if (expectedFilter == null || expectedFilter.matches(stats)) {
				ret += stats.getBytesInEncrypted();
				ret += stats.getBytesOutEncrypted();
			}
		}
		return ret;
	}

	@Override
	public void createTable() {
		StringBuilder createTableSQL = new StringBuilder();
		// IF NOT EXISTS turns this into a no-op on an existing table, so stored rows and existing
		// columns stay as they are even when UserStatisticsTable has since changed.
		createTableSQL.append("CREATE TABLE IF NOT EXISTS ").append("user_statistics").append("(");
		ColumnDefinition[] colDefs = UserStatisticsTable.getColumns();
		// Each ColumnDefinition renders its own SQL fragment through toString, and commas go only
		// between entries, so two columns a and b give user_statistics(a,b);.
		for (int i = 0; i < colDefs.length; i++) {
			createTableSQL.append(colDefs[i].toString());
			if (i != colDefs.length - 1) {
				createTableSQL.append(",");
			}
		}
		createTableSQL.append(");");
		LOG.warn("Recreating table if not exist " + createTableSQL.toString());
		database.execute(createTableSQL.toString());
	}

	@Override
	public long sumDnsLookups(long startDate, long endDate, String excludeStatSource) throws SQLException {
		// Goes through buildSumQuery over create_date, so the window is [startDate, endDate) and a
		// non-null excludeStatSource drops that source's rows from the total.
		String sql = buildSumQuery("user_statistics", "dns_lookups", "create_date", startDate, endDate, excludeStatSource);
		return (Long) database.queryValue(sql, new LongRowMapper("scanned"));
	}

	@Override
	public String buildUpdateSql(ConnectionStatsView statView) {
		// Builds the UPDATE as literal text. Text values pass through String.valueOf and have
		// single quotes doubled, so a null becomes the text null; numbers are appended unquoted,
		// while optimization_level and server_region_port are wrapped in quotes. Unlike update(),
		// it writes no doubletap_winners or dns_lookups, and it matches the row by the _id taken
		// from statView.getId().
		return new StringBuilder().append("update user_statistics set referer_domain='")
				.append(String.valueOf(statView.getDescription()).replace("'", "''"))
				.append("',stat_source='").append(String.valueOf(statView.getTitle()).replace("'", "''"))
				.append("',optimization_level='")
				.append(statView.getOptimizationLevel()).append("',server_region_host='")
				.append(String.valueOf(statView.getServerRegionHost()).replace("'", "''"))
				.append("',server_region_port='").append(statView.getRetries()).append("',bytes_from_cache_total=")
				.append(statView.getBytesFromCache()).append(",bytes_total=").append(statView.getBytesTotal())
				.append(",cached_request_time=").append(statView.getCachedRequestTime()).append(",non_cached_request_time=")
				.append(statView.getNoncachedRequestTime()).append(",original_content_length_from_network=")
				.append(statView.getOriginalContentLengthFromNetwork()).append(",compressed_content_length_from_network=")
				.append(statView.getCompressedContentLengthFromNetwork()).append(",bytes_in_encrypted=").append(statView.getBytesInEncrypted())
				.append(",bytes_out_encrypted=").append(statView.getBytesOutEncrypted()).append(",bytes_in_non_encrypted=")
				.append(statView.getBytesInNonEncrypted()).append(",bytes_out_non_encrypted=").append(statView.getBytesOutNonEncrypted())
				.append(",requests_throttled=").append(statView.getLevel()).append(",video_savings=")
				.append(statView.getVideoSavings()).append(",video_throttle_rate=").append(statView.getVideoThrottleRate())
				.append(",protection_level=").append(statView.getProtectionLevel()).append(",requests_total=")
				.append(statView.getOffset()).append(",requests_blocked=").append(statView.getRequestsBlocked())
				.append(",secured_wifi_session_count=").append(statView.getSecuredWifiSessions())
				.append(",unsecured_wifi_session_count=").append(statView.getUnSecuredWifiSessions()).append(",bond_mode=")
				.append(statView.getBondMode()).append(" where _id=").append(statView.getId()).toString();
	}

	@Override
	public long wifiAndCellularBytesTotal(long start, long end, StatFilter expectedFilter) {
		LOG.debug("Cellular string: {}  WIFI String: {}", ConnectionType.CELLULAR.ordinal(), ConnectionType.WIFI.ordinal());
		// Counts only rows whose active_network holds the WIFI ordinal while connection_type holds
		// the CELLULAR ordinal; both columns are compared against the enum ordinals that insert
		// stores, passed as text arguments.
		String where = "create_date>=? AND create_date<=? AND active_network=? AND connection_type=?";
		String[] whereArgs = { String.valueOf(start), String.valueOf(end),
				String.valueOf(ConnectionType.WIFI.ordinal()), String.valueOf(ConnectionType.CELLULAR.ordinal()) };
		long ret = 0;
		String[] cols = { "sum(bytes_total) as bytes_total" };
		String groupBy = null;
		// Same filter grouping as encryptedBytes: the filter keys become extra select columns and
		// the GROUP BY, and non-matching groups are skipped below.
		if (expectedFilter != null) {
			cols = (String[]) ArrayUtils.addAll(cols, expectedFilter.getKeys());
			groupBy = StringUtils.join(expectedFilter.getKeys(), ",");
		}
		List<ConnectionStatsView> result = queryStatistics(cols, where, whereArgs, groupBy, null, null, false);
		for (ConnectionStatsView stats : result) {
			if (expectedFilter == null || expectedFilter.matches(stats)) {
				ret += stats.getBytesTotal();
			}
		}
		return ret;
	}

	@Override
	public List findByStatSource(String statSource, long startDate, long endDate) {
		// Exclusive start and inclusive end, (startDate, endDate], so back-to-back windows that
		// share an endpoint never return the same row twice; results come oldest first.
		String where = "stat_source=? AND create_date>? AND create_date <=?";
		return queryStatistics(columns, where, new String[] { statSource, String.valueOf(startDate), String.valueOf(endDate) }, null,
				null, "create_date ASC", false);
	}

	@Override
	public long sumBytesTotal(long start, long end, StatFilter expectedFilter) {
		// Inclusive window on create_date; the filter handling mirrors encryptedBytes, adding
		// bytes_total for matching groups only.
		String where = "create_date>=? AND create_date<=?";
		String[] whereArgs = { String.valueOf(start), String.valueOf(end) };
		long ret = 0;
		String[] cols = { "sum(bytes_total) as bytes_total" };
		String groupBy = null;
		if (expectedFilter != null) {
			cols = (String[]) ArrayUtils.addAll(cols, expectedFilter.getKeys());
			groupBy = StringUtils.join(expectedFilter.getKeys(), ",");
		}
		List<ConnectionStatsView> result = queryStatistics(cols, where, whereArgs, groupBy,
				null, null, false);
		for (ConnectionStatsView stats : result) {
			if (expectedFilter == null || expectedFilter.matches(stats)) {
				ret += stats.getBytesTotal();
			}
		}
		return ret;
	}

	public List distinctDomainsAndSources(long start, long end) {
		// The variable holds a complete statement that runs directly on database, bypassing
		// queryStatistics, so no LIMIT applies and nothing is logged. StatisticsRowMapper fills
		// only referer_domain and stat_source because no other column is present; the window is
		// (start, end].
		String where = "SELECT DISTINCT referer_domain, stat_source FROM user_statistics WHERE create_date > ? AND create_date <= ?";
		String[] args = new String[] { String.valueOf(start), String.valueOf(end) };
		return database.query(where, args, new StatisticsRowMapper(), false);
	}

	public List distinctSources(long start, long end) {
		// Same direct path as distinctDomainsAndSources with only stat_source selected, so each
		// mapped object carries just that name.
		String where = "SELECT DISTINCT stat_source FROM user_statistics WHERE create_date > ? AND create_date <= ?";
		String[] args = new String[] { String.valueOf(start), String.valueOf(end) };
		return database.query(where, args, new StatisticsRowMapper(), false);
	}

	@Override
	public List findByRefererDomainAtTime(String refererDomain, long createTime) {
		// Exact match on create_date, so only rows stored with precisely that timestamp for the
		// domain are returned.
		String where = "referer_domain=? AND create_date=?";
		String[] args = new String[] { refererDomain, String.valueOf(createTime) };
		return queryStatistics(columns, where, args, null, null, null, false);
	}

	@Override
	public ConnectionStatsView insert(ConnectionStatsView connectionStat) {
		// Null handling: a null title is stored as empty stat_source, while connection_type and
		// active_network are stored as null when their enum is null and otherwise as the ordinal.
		ContentValues2 values = new ContentValues2();
		values.put("stat_source", TextUtils2.nullToEmpty(connectionStat.getTitle()));
		values.put("referer_domain", connectionStat.getDescription());
		// Storing the ordinal ties existing rows to the declaration order of ConnectionType, since
		// StatisticsRowMapper decodes it with ConnectionType.values()[n]; reordering or inserting
		// constants changes what stored rows decode to.
		values.put("connection_type",
				connectionStat.getConnectionType() == null ? null : Long.valueOf(connectionStat.getConnectionType().ordinal()));
		values.put("optimization_level", connectionStat.getOptimizationLevel());
		values.put("server_region_host", connectionStat.getServerRegionHost());
		values.put("server_region_port", connectionStat.getRetries());
		values.put("bytes_from_cache_total", connectionStat.getBytesFromCache());
		values.put("bytes_total", connectionStat.getBytesTotal());
		values.put("cached_request_time", connectionStat.getCachedRequestTime());
		values.put("non_cached_request_time", connectionStat.getNoncachedRequestTime());
		// create_date is filled from getTimeoutMillis, and StatisticsRowMapper returns create_date
		// through setThreshold.
		values.put("create_date", connectionStat.getTimeoutMillis());
		values.put("original_content_length_from_network", connectionStat.getOriginalContentLengthFromNetwork());
		values.put("compressed_content_length_from_network", connectionStat.getCompressedContentLengthFromNetwork());
		values.put("bytes_in_encrypted", connectionStat.getBytesInEncrypted());
		values.put("bytes_out_encrypted", connectionStat.getBytesOutEncrypted());
		values.put("bytes_in_non_encrypted", connectionStat.getBytesInNonEncrypted());
		values.put("bytes_out_non_encrypted", connectionStat.getBytesOutNonEncrypted());
		values.put("requests_throttled", connectionStat.getLevel());
		values.put("video_savings", connectionStat.getVideoSavings());
		values.put("video_throttle_rate", connectionStat.getVideoThrottleRate());
		values.put("protection_level", connectionStat.getProtectionLevel());
		values.put("requests_total", connectionStat.getOffset());
		values.put("requests_blocked", connectionStat.getRequestsBlocked());
		values.put("secured_wifi_session_count", connectionStat.getSecuredWifiSessions());
		values.put("unsecured_wifi_session_count", connectionStat.getUnSecuredWifiSessions());
		values.put("active_network",
				connectionStat.getNetworkKind() != null ? Long.valueOf(connectionStat.getNetworkKind().ordinal()) : null);
		values.put("doubletap_winners", connectionStat.getDoubletapWinners());
		values.put("dns_lookups", connectionStat.getDnsLookups());
		values.put("bond_mode", connectionStat.getBondMode());
		// The id the database reports for the new row becomes the id of the returned object.
		long newId = database.insert("user_statistics", values);
		// The result is a new ConnectionStats2, not the argument. Each value goes through the same
		// setter StatisticsRowMapper uses for that column, so an inserted row and the same row
		// read back fill the same fields.
		ConnectionStats2 newStats = new ConnectionStats2();
		newStats.setName(connectionStat.getTitle());
		newStats.setLabelText(connectionStat.getDescription());
		newStats.setConnectionKind(connectionStat.getConnectionType());
		newStats.setOptimizationLevel(connectionStat.getOptimizationLevel());
		newStats.setServerRegionHost(connectionStat.getServerRegionHost());
		newStats.setServerRegionPort(connectionStat.getRetries());
		newStats.setBytesFromCache(connectionStat.getBytesFromCache());
		newStats.setHeight(connectionStat.getBytesTotal());
		newStats.setCachedRequestTime(connectionStat.getCachedRequestTime());
		newStats.setNoncachedRequestTime(connectionStat.getNoncachedRequestTime());
		newStats.setThreshold(connectionStat.getTimeoutMillis());
		newStats.setOriginalContentLengthFromNetwork(connectionStat.getOriginalContentLengthFromNetwork());
		newStats.setCompressedContentLengthFromNetwork(connectionStat.getCompressedContentLengthFromNetwork());
		newStats.setBytesInEncrypted(connectionStat.getBytesInEncrypted());
		newStats.setDuration(connectionStat.getBytesOutNonEncrypted());
		newStats.setBytesOutEncrypted(connectionStat.getBytesOutEncrypted());
		newStats.setBytesInNonEncrypted(connectionStat.getBytesInNonEncrypted());
		newStats.setPort(connectionStat.getLevel());
		newStats.setPacketsSent(connectionStat.getVideoSavings());
		newStats.setVideoThrottleRate(connectionStat.getVideoThrottleRate());
		newStats.setProtectionLevel(connectionStat.getProtectionLevel());
		newStats.setMaxSegments(connectionStat.getOffset());
		newStats.setRequestsBlocked(connectionStat.getRequestsBlocked());
		newStats.setSecuredWifiSessions(connectionStat.getSecuredWifiSessions());
		newStats.setUnSecuredWifiSessions(connectionStat.getUnSecuredWifiSessions());
		newStats.setActiveNetwork(connectionStat.getNetworkKind());
		newStats.setDoubletapWinners(connectionStat.getDoubletapWinners());
		newStats.setId(newId);
		newStats.setJitterMillis(connectionStat.getDnsLookups());
		newStats.setBondMode(connectionStat.getBondMode());
		return newStats;
	}

	@Override
	public int update(ConnectionStatsView statView) throws SQLException {
		// Matches the row by _id and rewrites the counters and text fields. create_date,
		// connection_type and active_network are not written, so they keep what insert stored; the
		// return value is the row count database.update reports.
		ContentValues2 values = new ContentValues2();
		values.put("stat_source", TextUtils2.nullToEmpty(statView.getTitle()));
		values.put("referer_domain", statView.getDescription());
		values.put("optimization_level", statView.getOptimizationLevel());
		values.put("server_region_host", statView.getServerRegionHost());
		values.put("server_region_port", statView.getRetries());
		values.put("bytes_from_cache_total", statView.getBytesFromCache());
		values.put("bytes_total", statView.getBytesTotal());
		values.put("cached_request_time", statView.getCachedRequestTime());
		values.put("non_cached_request_time", statView.getNoncachedRequestTime());
		values.put("original_content_length_from_network", statView.getOriginalContentLengthFromNetwork());
		values.put("compressed_content_length_from_network", statView.getCompressedContentLengthFromNetwork());
		values.put("bytes_in_encrypted", statView.getBytesInEncrypted());
		values.put("bytes_out_encrypted", statView.getBytesOutEncrypted());
		values.put("bytes_in_non_encrypted", statView.getBytesInNonEncrypted());
		values.put("bytes_out_non_encrypted", statView.getBytesOutNonEncrypted());
		values.put("requests_throttled", statView.getLevel());
		values.put("video_savings", statView.getVideoSavings());
		values.put("video_throttle_rate", statView.getVideoThrottleRate());
		values.put("protection_level", statView.getProtectionLevel());
		values.put("requests_total", statView.getOffset());
		values.put("requests_blocked", statView.getRequestsBlocked());
		values.put("secured_wifi_session_count", statView.getSecuredWifiSessions());
		values.put("unsecured_wifi_session_count", statView.getUnSecuredWifiSessions());
		values.put("doubletap_winners", statView.getDoubletapWinners());
		values.put("dns_lookups", statView.getDnsLookups());
		values.put("bond_mode", statView.getBondMode());
		return database.update("user_statistics", values, "_id=?", new String[] { String.valueOf(statView.getId()) });
	}

	@Override
	public List findAll() {
		// No where clause, so every row is returned, ordered by bytes_from_cache_total descending
		// and still capped by AccountQueryParams.LIMIT.
		String sortOrder = "bytes_from_cache_total DESC";
		return queryStatistics(columns, null, null, null, null, sortOrder, false);
	}

	@Override
	public boolean isAggregated() {
		// Always false; the summing methods in this class add rows together at query time.
		return false;
	}

	@Override
	public List findBetween(long startDate, long endDate) {
		String sortOrder = "bytes_from_cache_total DESC";
		// Inclusive window [startDate, endDate], all columns, ordered by bytes_from_cache_total
		// descending.
		String where = "create_date>=? AND create_date<=?";
		String[] whereArgs = { String.valueOf(startDate), String.valueOf(endDate) };
		return queryStatistics(columns, where, whereArgs, null, null, sortOrder, false);
	}

	@Override
	public void executeSql(String sql) {
		// Runs the text exactly as given, with no arguments bound.
		database.execute(sql);
	}

	@Override
	public long totalTrafficBytes(long startTime, long endTime) {
		String where = "create_date>=? AND create_date<=?";
		String[] whereArgs = { String.valueOf(startTime), String.valueOf(endTime) };
		long ret = 0;
		// No grouping or filter, so the query yields one row with four totals over [startTime,
		// endTime]; adding them gives encrypted plus non-encrypted traffic in both directions.
		List<ConnectionStatsView> result = queryStatistics(new String[] { "sum(bytes_in_encrypted) as bytes_in_encrypted",
				"sum(bytes_out_encrypted) as bytes_out_encrypted", "sum(bytes_in_non_encrypted) as bytes_in_non_encrypted",
				"sum(bytes_out_non_encrypted) as bytes_out_non_encrypted" }, where, whereArgs, null, null, null, false);
		for (ConnectionStatsView stats : result) {
			ret += stats.getBytesInEncrypted();
			ret += stats.getBytesOutEncrypted();
			ret += stats.getBytesInNonEncrypted();
			ret += stats.getBytesOutNonEncrypted();
		}
		return ret;
	}

	@Override
	public void reset() {
		// A null where clause and null arguments delete every row; the table itself stays, and the
		// returned count is only logged.
		int count = database.delete("user_statistics", null, null);
		LOG.info("Deleted " + count + " rows from " + "user_statistics");
	}

	@Override
	public List findGroupedBetween(long startDate, long endDate) {
		String sortOrder = "bytes_from_cache_total DESC";
		// Half-open window [startDate, endDate) like buildSumQuery, grouped by referer_domain then
		// stat_source, so each domain and source pair yields one row of summed counters from
		// SELECT_COLUMNS, ordered by bytes_from_cache_total descending.
		List ret = queryStatistics(SELECT_COLUMNS, "create_date>=? AND create_date<?",
				new String[] { String.valueOf(startDate), String.valueOf(endDate) }, "referer_domain,stat_source", null,
				sortOrder, false);
		return ret;
	}

	@Override
	public String deleteSql(long id) {
		// Returns text only and executes nothing; the id is a long, so it is appended without
		// quotes.
		return new StringBuilder().append("delete from ").append("user_statistics").append(" where _id=").append(id).toString();
	}

	@Override
	public long sumNonEncryptedBytes(long start, long end, StatFilter expectedFilter) {
		String[] cols = { "sum(bytes_in_non_encrypted) as bytes_in_non_encrypted",
				"sum(bytes_out_non_encrypted) as bytes_out_non_encrypted" };
		String groupBy = null;
		// Same filter grouping as encryptedBytes, here over the non-encrypted in and out totals.
		if (expectedFilter != null) {
			cols = (String[]) ArrayUtils.addAll(cols, expectedFilter.getKeys());
			groupBy = StringUtils.join(expectedFilter.getKeys(), ",");
		}
		String where = "create_date>=? AND create_date<=?";
		String[] whereArgs = { String.valueOf(start), String.valueOf(end) };
		long ret = 0;
		List<ConnectionStatsView> result = queryStatistics(cols, where, whereArgs, groupBy, null, null, false);
		for (ConnectionStatsView stats : result) {
			if (expectedFilter == null || expectedFilter.matches(stats)) {
				ret += stats.getBytesInNonEncrypted();
				ret += stats.getBytesOutNonEncrypted();
			}
		}
		return ret;
	}

	@Override
	public List findByDomainAndSource(String refererDomain, String statSource, long start, long end) {
		// Both referer_domain and stat_source must match, create_date lies in (start, end], and
		// rows come oldest first.
		String where = "referer_domain=? AND stat_source=? AND create_date>? AND create_date <=?";
		return queryStatistics(columns, where,
				new String[] { refererDomain, statSource, String.valueOf(start), String.valueOf(end) }, null, null,
				"create_date ASC", false);
	}

	/**
	 * Builds one ConnectionStats2 per cursor row. Every column is guarded by hasColumn, so the
	 * same mapper serves full-row selects, sum-only selects and the DISTINCT queries; fields for
	 * absent columns keep whatever a new ConnectionStats2 starts with.
	 */
	public static class StatisticsRowMapper implements RowMapper {
		@Override
		public ConnectionStats2 mapRow(RowCursor cursor) {
			ConnectionStats2 stats = new ConnectionStats2();
			if (cursor.hasColumn("_id")) {
				stats.setId(cursor.getLong("_id"));
			}
			if (cursor.hasColumn("stat_source")) {
				stats.setName(cursor.getString("stat_source"));
			}
			if (cursor.hasColumn("optimization_level")) {
				stats.setOptimizationLevel(cursor.getInt("optimization_level"));
			}
			if (cursor.hasColumn("server_region_host")) {
				stats.setServerRegionHost(cursor.getString("server_region_host"));
			}
			if (cursor.hasColumn("server_region_port")) {
				stats.setServerRegionPort(cursor.getInt("server_region_port"));
			}
			if (cursor.hasColumn("referer_domain")) {
				stats.setLabelText(cursor.getString("referer_domain"));
			}
			if (cursor.hasColumn("bytes_from_cache_total")) {
				stats.setBytesFromCache(cursor.getLong("bytes_from_cache_total"));
			}
			if (cursor.hasColumn("bytes_total")) {
				stats.setHeight(cursor.getLong("bytes_total"));
			}
			if (cursor.hasColumn("cached_request_time")) {
				stats.setCachedRequestTime(cursor.getLong("cached_request_time"));
			}
			if (cursor.hasColumn("non_cached_request_time")) {
				stats.setNoncachedRequestTime(cursor.getLong("non_cached_request_time"));
			}
			// The null check must come first because the stored value is used as an index into
			// ConnectionType.values(); a stored 1, for example, decodes to the second constant.
			if ((cursor.hasColumn("connection_type")) && (!cursor.isNull("connection_type"))) {
				stats.setConnectionKind(ConnectionType.values()[((int) cursor.getLong("connection_type"))]);
			}
			// create_date goes into setThreshold, matching insert, which fills create_date from
			// getTimeoutMillis.
			if (cursor.hasColumn("create_date")) {
				stats.setThreshold(cursor.getLong("create_date"));
			}
			if (cursor.hasColumn("original_content_length_from_network")) {
				stats.setOriginalContentLengthFromNetwork(cursor
						.getLong("original_content_length_from_network"));
			}
			if (cursor.hasColumn("compressed_content_length_from_network")) {
				stats.setCompressedContentLengthFromNetwork(cursor
						.getLong("compressed_content_length_from_network"));
			}
			if (cursor.hasColumn("bytes_in_encrypted")) {
				stats.setBytesInEncrypted(cursor.getLong("bytes_in_encrypted"));
			}
			if (cursor.hasColumn("bytes_out_encrypted")) {
				stats.setBytesOutEncrypted(cursor.getLong("bytes_out_encrypted"));
			}
			if (cursor.hasColumn("bytes_in_non_encrypted")) {
				stats.setBytesInNonEncrypted(cursor.getLong("bytes_in_non_encrypted"));
			}
			if (cursor.hasColumn("bytes_out_non_encrypted")) {
				// bytes_out_non_encrypted goes into setDuration, the same setter insert uses for
				// getBytesOutNonEncrypted.
				stats.setDuration(cursor.getLong("bytes_out_non_encrypted"));
			}
			if (cursor.hasColumn("requests_throttled")) {
				stats.setPort(cursor.getInt("requests_throttled"));
			}
			if (cursor.hasColumn("video_savings")) {
				stats.setPacketsSent(cursor.getLong("video_savings"));
			}
			if (cursor.hasColumn("video_throttle_rate")) {
				stats.setVideoThrottleRate(cursor.getInt("video_throttle_rate"));
			}
			if (cursor.hasColumn("protection_level")) {
				stats.setProtectionLevel(cursor.getInt("protection_level"));
			}
			if (cursor.hasColumn("requests_total")) {
				stats.setMaxSegments(cursor.getLong("requests_total"));
			}
			if (cursor.hasColumn("requests_blocked")) {
				stats.setRequestsBlocked(cursor.getLong("requests_blocked"));
			}
			if (cursor.hasColumn("secured_wifi_session_count")) {
				stats.setSecuredWifiSessions(cursor.getLong("secured_wifi_session_count"));
			}
			if (cursor.hasColumn("unsecured_wifi_session_count")) {
				stats.setUnSecuredWifiSessions(cursor.getLong("unsecured_wifi_session_count"));
			}
			// Same null guard and ordinal decoding as connection_type, applied to the column
			// insert fills from getNetworkKind.
			if ((cursor.hasColumn("active_network")) && (!cursor.isNull("active_network"))) {
				stats.setActiveNetwork(ConnectionType.values()[((int) cursor.getLong("active_network"))]);
			}
			if (cursor.hasColumn("doubletap_winners")) {
				stats.setDoubletapWinners(cursor.getInt("doubletap_winners"));
			}
			if (cursor.hasColumn("dns_lookups")) {
				stats.setJitterMillis(cursor.getLong("dns_lookups"));
			}
			if (cursor.hasColumn("bond_mode")) {
				stats.setBondMode(cursor.getInt("bond_mode"));
			}
			return stats;
		}
	}

	@Override
	public long sumRequestsBlocked(long start, long end, StatFilter expectedFilter) {
		String[] cols = { "sum(requests_blocked) as requests_blocked" };
		String groupBy = null;
		if (expectedFilter != null) {
			cols = (String[]) ArrayUtils.addAll(cols, expectedFilter.getKeys());
			groupBy = StringUtils.join(expectedFilter.getKeys(), ",");
		}
		// requests_blocked>0 leaves the sum unchanged but drops zero rows, so under a filter a key
		// combination with nothing blocked returns no row at all.
		String where = "create_date>=? AND create_date<=? AND requests_blocked>0";
		String[] whereArgs = { String.valueOf(start), String.valueOf(end) };
		long ret = 0;
		List<ConnectionStatsView> result = queryStatistics(cols, where, whereArgs, groupBy, null, null, false);
		for (ConnectionStatsView stats : result) {
			if (expectedFilter == null || expectedFilter.matches(stats))
				ret += stats.getRequestsBlocked();
		}
		return ret;
	}

	@Override
	public long totalServerBytes() {
		try {
			// Opens the handle itself and closes it in finally, which runs after the return value
			// has been computed.
			open();
			// The window ends now and starts at what DateUtils.dateWithOffset returns for the
			// negated getMaxServerQuotaRange value; totalTrafficBytes treats both bounds as
			// inclusive.
			return totalTrafficBytes(
					DateUtils.dateWithOffset(null, null, null, -MoboConfigInstance.get().getGlobal().getMaxServerQuotaRange(), 0, 0,
							0, 0), System.currentTimeMillis());
		} catch (Exception e) {
			// totalTrafficBytes may throw SQLException without declaring it
			LOG.error("could not set bytesInOutServer");
		} finally {
			close();
		}
		// Reached only when the query threw: the error is logged and 0 is returned, so callers see
		// the same value for a failure as for a window with no traffic.
		return 0L;
	}
}
