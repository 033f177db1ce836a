/*
 * Records HTTP responses as content hashes and counts how often the same response is fetched
 * again. recordResponse first finds or creates a response_hash row keyed by account, hash and
 * size, then finds or creates a response_hash_request row keyed by URL, headers and that hash's
 * _id. Each find-or-create runs its lookup and insert inside one transaction. URLs, headers and
 * hashes are trimmed and lowercased before they are stored or compared, so a lookup matches what
 * an earlier insert wrote. getDuplicateStats sums, per account, the requests that share a hash,
 * and deleteByDomain and reset remove the stored rows.
 */
package com.velledex.common.database.datasources.impl;

import org.apache.commons.lang3.mutable.MutableObject;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import datasources.DatabaseTask;
import app.netstats.RepeatResponseStats;
import database.ContentValues2;
import database.DataSourceContext;
import database.QueryBuilder;
import database.RowCursor;
import database.RowMapper;

import java.util.Locale;

import org.slf4j.Logger;

public class ResponseHashDataSource extends AbstractDataSource implements dataaccess.ResponseHashDataSource {

    public static final Logger log = MoboLogger.INSTANCE.getLogger(ResponseHashDataSource.class.getName());

    /**
     * Static access to the private normalize, used by the anonymous transaction tasks.
     */
    public static String normalizeValue(ResponseHashDataSource dataSource, String value) {
        return dataSource.normalize(value);
    }

    public static Logger getLogger() {
        return log;
    }

    /**
     * Initialize the datasource using the given context.
     *
     * @param dataSourceContext {@link DataSourceContext}
     */
    public ResponseHashDataSource(final DataSourceContext dataSourceContext) {
        super(dataSourceContext);
    }

    @Override
    public void recordResponse(final int accountUId, final String requestUrl, final String requestHeaders, final String responseHash, long responseSize) {


        // The hash row must exist first, because its _id is part of the request row's key.
        final Long hashId = findOrCreateResponseHash(accountUId, responseHash, responseSize);

        recordRequest(requestUrl, requestHeaders, hashId);
    }


    public final void recordRequest(final String requestUrl, final String requestHeaders, final Long hashId) {

        runTransaction(new DatabaseTask() {
            @Override
            public void execute() {

                String query = QueryBuilder.build(
                        "response_hash_request",
                        new String[]{"_id"},
                        "request_url=? AND request_headers=? AND hash_id=?",
                        QueryDefaults.GROUP_BY,
                        QueryDefaults.HAVING,
                        QueryDefaults.ORDER_BY,
                        QueryDefaults.LIMIT
                );

                Long requestId = (Long)database.queryObject(query, new String[]{
                        normalizeValue(ResponseHashDataSource.this, requestUrl),
                        normalizeValue(ResponseHashDataSource.this, requestHeaders),
                        Long.toString(hashId)},
                        new HashIdRowMapper(), false);
                // A request already recorded for this hash adds no row, so each URL, headers and
                // hash combination is stored once.
                if (requestId == null) {

                    // insert a new request row for this hash
                    final ContentValues2 cv2 = new ContentValues2();
                    cv2.put("request_url", normalizeValue(ResponseHashDataSource.this, requestUrl));
                    cv2.put("request_headers", normalizeValue(ResponseHashDataSource.this, requestHeaders));
                    cv2.put("hash_id", hashId);

                    database.insert("response_hash_request", cv2);
                }

            }
        });

    }

    public final Long findOrCreateResponseHash(final int accountUid, final String responseHash, final long responseSize) {

        // MutableObject carries the _id out of the anonymous task. It holds either the existing
        // row's _id or the result of the insert.
        final MutableObject<Long> holder = new MutableObject<Long>();
        runTransaction(new DatabaseTask() {
            @Override
            public void execute() {

                String query = QueryBuilder.build(
                        "response_hash",
                        new String[]{"_id"},
                        "account_uid=? AND response_hash=? AND response_size=?",
                        QueryDefaults.GROUP_BY,
                        QueryDefaults.HAVING,
                        QueryDefaults.ORDER_BY,
                        QueryDefaults.LIMIT
                );

                holder.setValue((Long)database.queryObject(query, new String[]{Integer.toString(accountUid), normalizeValue(ResponseHashDataSource.this, responseHash), Long.toString(responseSize)}, new HashIdRowMapper(), false));
                if (holder.getValue() == null) {

                    final ContentValues2 cv = new ContentValues2();
                    cv.put("account_uid", accountUid);
                    cv.put("response_hash", normalizeValue(ResponseHashDataSource.this, responseHash));
                    cv.put("response_size", responseSize);
                    holder.setValue(database.insert("response_hash", cv));
                }

            }
        });

        return holder.getValue();
    }

    /**
     * Trims surrounding whitespace and lowercases with Locale.US, so the result does not depend on
     * the default locale's case rules. For example, " AbC " becomes "abc". A null value throws
     * NullPointerException.
     */
    private String normalize(String value) {
        return value.trim().toLowerCase(Locale.US);
    }


    @Override
    public RepeatResponseStats getDuplicateStats(final int accountUId) throws NotFoundException {

        // The inner query counts the request rows for each of the account's hashes and keeps only
        // the hashes with more than one. For example, a 100-byte hash requested three times gives
        // dup_count 3 and response_size_total 300, and a hash requested once is left out. The
        // outer query sums these per account, and the first request of each hash is included in
        // the totals.
        String sql = "select a.account_uid, "
                + "sum(a.dup_count) as total_count, "
                + "sum(a.response_size_total) as total_bytes "
                + "from "
                    + " (select h.account_uid, "
                    + "h.response_size, "
                    + "r.hash_id, "
                    + "count(r.hash_id) as dup_count, "
                    + "count(r.hash_id) * h.response_size as response_size_total "
                    + "from response_hash_request r "
                        + "join response_hash h on r.hash_id=h._id "
                    + "where h.account_uid=? "
                    + "group by r.hash_id "
                    + "having count(r.hash_id) > 1) a "
                + "group by a.account_uid;";

        String[] params = new String[]{Integer.toString(accountUId)};

        RepeatResponseStats stat = (RepeatResponseStats)database.queryObject(sql, params, new DuplicateSummaryRowMapper(), false);

        // An account with no hash requested more than once returns no row, and this is reported as
        // NotFoundException rather than zero totals.
        if (stat == null) {
            throw new NotFoundException("No data for account");
        }
        return stat;

    }

    /**
     * Delete records from application which contain the given domain.
     *
     * @param domain The domain
     */
    @Override
    public void deleteByDomain(String domain) {

        String table = "response_hash_request";
        String whereClause = "request_url LIKE ?";
        // The domain is normalized to match the lowercase stored URLs. For example, "Example.com"
        // becomes the pattern "%example.com%". Only request rows are deleted, and their
        // response_hash rows remain.
        String[] whereArgs = new String[]{"%" + normalize(domain) + "%"};
        int result = database.delete(table, whereClause, whereArgs);
        log.info("Deleted " + result + " rows from " + table);
    }


    @Override
    public void reset() {
        runTransaction(new DatabaseTask() {
            @Override
            public void execute() {
                // Request rows, which point at hash rows through hash_id, are removed before the
                // hash rows, and both deletes share one transaction.
                int result = database.delete("response_hash_request", null, null);
                getLogger().info("Deleted " + result + " rows from response_hash_request");
                result = database.delete("response_hash", null, null);
                getLogger().info("Deleted " + result + " rows from response_hash");
            }
        });
    }

    public static class DuplicateSummaryRowMapper implements RowMapper<RepeatResponseStats> {

        @Override
        public RepeatResponseStats mapRow(RowCursor cursor) {
            RepeatResponseStats stat = new RepeatResponseStats();
            // The column names are the aliases given in the getDuplicateStats query.
            stat.setAcctUid(cursor.getInt("account_uid"));
            stat.setRepeatResponseTotalCount(cursor.getLong("total_count"));
            stat.setRepeatResponseTotalBytes(cursor.getLong("total_bytes"));
            return stat;
        }
    }

    public static class HashIdRowMapper implements RowMapper<Long> {

        @Override
        public Long mapRow(RowCursor cursor) {

            // Reads only _id, the one column both lookup queries select.
            return Long.valueOf(cursor.getLong("_id"));
        }
    }

}
