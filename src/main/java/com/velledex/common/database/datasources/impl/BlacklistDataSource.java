/*
 * Stores blocked domains with their categories in a blacklist table, tracks per-domain seen
 * counts, and keeps named string settings (working file name, working file position, installed
 * version) in a settings table, all through the inherited database handle. Domains are lowercased
 * before they are written or looked up, so lookups match regardless of case. The static helpers
 * build where clauses by quoting values inline and doubling single quotes, while the other queries
 * bind their arguments. Recording a seen domain first tries to raise an existing count and inserts
 * a new row only when none is found.
 */
package com.velledex.common.database.datasources.impl;

import com.velledex.utilities.logging.MoboLogger;

import database.ContentValues2;
import database.DataSourceContext;
import database.QueryBuilder;
import database.RowCursor;
import database.RowMapper;
import datasources.DomainStatsSource;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Set;

import org.slf4j.Logger;

import app.core.TextUtils2;

public class BlacklistDataSource extends AbstractDataSource implements DomainStatsSource {
    public final static Logger LOGGER = MoboLogger.INSTANCE.getLogger(BlacklistDataSource.class.getName());

    public final Object lock = new Object();

    public BlacklistDataSource(DataSourceContext databaseProvider) {
        super(databaseProvider);
    }

    public static Logger getLogger() {
        return LOGGER;
    }

    /**
     * Builds a lookup of the value column by setting name; callers bind the name, such as
     * working_file_position, as the single argument.
     */
    public static String buildSettingsQuery() {
        return QueryBuilder.buildQuery("blacklist_settings", new String[]{
                "value"
        }, "name=?", AccountQueryParams.groupBy, AccountQueryParams.having, AccountQueryParams.orderBy, AccountQueryParams.limit);
    }

    /**
     * Builds an inline condition matching any of the domains within one category. For {"A.com"}
     * and "ads" the loop yields "domain='a.com' or ", the delete drops the final "or " and leaves
     * a trailing space, and the result is "(domain='a.com' ) and category='ads'". An empty set
     * yields an empty string, which is why remove returns before calling this.
     */
    public static String buildDomainCategoryWhere(Set domains, String category) {
        StringBuilder sb = new StringBuilder();
        for (String domain : (Set<String>) domains) {
            sb.append("domain").append("='").append(normalizeDomain(domain).replace("'", "''")).append("' or ");
        }

        if (domains.size() > 0) {
            // drop off trailing 'or'
            sb.delete(sb.length() - 3, sb.length());
            // group the domain alternatives so the category applies to all of them
            sb.insert(0, "(").append(")");
            sb.append(" and ").append("category").append("='").append(category.replace("'", "''")).append("'");
        }

        return sb.toString();
    }

    /**
     * Binds the domain as a parameter and inlines each entry of the set as an alternative
     * category, for example "domain=? and (category='ads' or category='mal' )". The set must not
     * be empty; containsDomain checks that first.
     */
    public static String buildDomainsWhereClause(Set domains) {
        StringBuilder sb = new StringBuilder();
        sb.append("domain").append("=? and (");
        for (String category : (Set<String>) domains) {
            sb.append("category").append("='").append(category.replace("'", "''")).append("' or ");
        }
        sb.delete(sb.length() - 3, sb.length());
        sb.append(")");

        return sb.toString();
    }

    /**
     * Lowercases with the default locale; addDomains, remove, containsDomain, getCategory and
     * recordSeenDomain pass domains through here, so rows stored in lowercase match lookups in any
     * case.
     */
    public static String normalizeDomain(String domain) {
        return domain.toLowerCase();
    }

    @Override
    public void remove(Set domains, String category) {
        final Logger logger = LOGGER;
        if (logger.isDebugEnabled()) {
            logger.debug("remove: removing " + Arrays.toString(domains.toArray(new String[0])) + " category=" + category);
        }

        // An empty set would make the where clause an empty string, so nothing is deleted and no
        // query runs.
        if (domains.isEmpty()) {
            logger.debug("No domains to remove");
            return;
        }

        // build where clause
        String whereClause = buildDomainCategoryWhere(domains, category);

        // make delete query
        int deletedCount = this.database.delete("blacklist", whereClause, null);

        // log
        logger.debug("remove: deleted " + deletedCount + " rows");
    }

    /**
     * Creates the first row for a domain and blocked flag, starting seen_count at 1 and stamping
     * last_seen in milliseconds; recordSeenDomain calls it only after incrementSeenCount finds no
     * row.
     */
    public final void insertSeenDomain(String domain, boolean isBlocked) {
        ContentValues2 values = new ContentValues2();
        values.putString("domain", domain);
        values.putInt("seen_count", 1);
        values.putInt("is_blocked", isBlocked ? 1 : 0);
        values.putLong("last_seen", System.currentTimeMillis());
        this.database.insert("blacklisted_domains_seen", values);
    }

    /**
     * Reads the current seen_count for the pair of domain and blocked flag, then writes that count
     * plus one with a new last_seen. A domain seen both blocked and unblocked keeps two separate
     * rows. Returns false without writing when no row matches.
     */
    public final boolean incrementSeenCount(String domain, boolean isBlocked) throws SQLException {
        String[] args = new String[]{
                domain,
                String.valueOf(isBlocked ? 1 : 0)
        };
        String query = QueryBuilder.buildQuery("blacklisted_domains_seen", new String[]{
                "seen_count"
        }, "domain=? and is_blocked=?", AccountQueryParams.groupBy, AccountQueryParams.having, AccountQueryParams.orderBy, AccountQueryParams.limit);

        // get current count, if any
        Long count = (Long) this.database.queryForObject(query, args, new LongRowMapper("seen_count"), false);

        // if one exists, increment it and return true
        if (count != null) {
            // The same two arguments that selected the row select it again for the update; a
            // stored count of 4 becomes 5.
            ContentValues2 cv = new ContentValues2();
            cv.putLong("seen_count", count + 1);
            cv.putLong("last_seen", System.currentTimeMillis());
            this.database.update("blacklisted_domains_seen", cv, "domain=? and is_blocked=?", args);
            return true;
        }

        // otherwise return false to signify nothing incremented
        return false;
    }

    @Override
    public long getWorkingFilePosition() {
        final Logger logger = getLogger();
        logger.debug("Getting working file position");

        // Settings are stored as text, so the value is parsed back to a long; a value that is not
        // a number is logged and read as 0.
        return (Long) this.database.queryForObject(BlacklistDataSource.buildSettingsQuery(), new String[]{
                "working_file_position"
        }, new RowMapper() {
            @Override
            public Long mapRow(RowCursor cursor) {
                String value = cursor.getString("value");

                try {
                    return Long.valueOf(value);
                } catch (NumberFormatException e) {
                    getLogger().error("Invalid value for working_file_position value=" + value);
                }

                return 0L;
            }
        }, false);
    }

    @Override
    public boolean containsDomain(String domain, Set categories) {
        final Logger logger = LOGGER;
        logger.debug("find: domain=" + domain);

        // No categories means there is no condition to match, so the answer is false without a
        // query.
        if (categories.isEmpty()) {
            return false;
        }

        // build sql
        String query = QueryBuilder.buildQuery("blacklist", new String[]{
                "domain"
        }, buildDomainsWhereClause(categories), AccountQueryParams.groupBy, AccountQueryParams.having, AccountQueryParams.orderBy, AccountQueryParams.limit);

        // bind values and execute
        String result = (String) this.database.queryForObject(query, new String[]{
                normalizeDomain(domain)
        }, new RowMapper() {
            @Override
            public String mapRow(RowCursor cursor) {
                return cursor.getString("domain");
            }
        }, false);

        logger.debug("find: result=" + result);

        // Any returned row means the domain is listed under at least one of the given categories.
        return result != null;
    }

    @Override
    public void setWorkingFileName(String fileName) throws SQLException {
        LOGGER.debug("Setting working file to " + fileName);

        // Updates the existing working_file_name row and inserts none, so the setting row must
        // already exist for the value to be kept.
        ContentValues2 values = new ContentValues2();
        values.putString("value", TextUtils2.nullToEmpty(fileName));
        this.database.update("blacklist_settings", values, "name= ?", new String[]{
                "working_file_name"
        });
    }

    @Override
    public void setInstalledVersion(String versionString) throws SQLException {
        LOGGER.debug("Setting installed version to " + versionString);

        ContentValues2 values = new ContentValues2();
        values.putString("value", TextUtils2.nullToEmpty(versionString));
        this.database.update("blacklist_settings", values, "name= ?", new String[]{
                "installed_version"
        });
    }

    @Override
    public String getInstalledVersion() {
        LOGGER.debug("Getting installed version");

        return (String) this.database.queryForObject(buildSettingsQuery(), new String[]{
                "installed_version"
        }, new RowMapper() {
            @Override
            public String mapRow(RowCursor cursor) {
                return cursor.getString("value");
            }
        }, false);
    }

    @Override
    public String getWorkingFileName() {
        LOGGER.debug("Getting working filename");

        return (String) this.database.queryForObject(buildSettingsQuery(), new String[]{
                "working_file_name"
        }, new RowMapper() {
            @Override
            public String mapRow(RowCursor cursor) {
                return cursor.getString("value");
            }
        }, false);
    }

    @Override
    public void deleteBlockedItemsBefore(long date) {
        // Rows with block_date strictly before the given time are removed; the time is bound as
        // its decimal string.
        this.database.delete("blocked_items", "block_date<?", new String[]{
                String.valueOf(date)
        });
    }

    @Override
    public String getCategory(String domain) {

        String categoryKey = "category";
        String query = QueryBuilder.buildQuery("blacklist", new String[]{
                categoryKey
        }, "domain=?", AccountQueryParams.groupBy, AccountQueryParams.having, AccountQueryParams.orderBy, AccountQueryParams.limit);

        // The domain is normalized here, as in containsDomain, so a lookup in mixed case matches
        // rows that were stored in lowercase.
        return (String) this.database.queryForObject(query, new String[]{
                normalizeDomain(domain)
        }, new RowMapper() {
            @Override
            public String mapRow(RowCursor cursor) {
                return cursor.getString(categoryKey);
            }
        }, false);
    }

    @Override
    public void setWorkingFilePosition(long position) throws SQLException {
        LOGGER.debug("Setting working file position to " + position);

        ContentValues2 values = new ContentValues2();
        // Stored as a decimal string, which getWorkingFilePosition parses back; for 1024 the value
        // column holds "1024".
        values.putString("value", String.valueOf(position));
        this.database.update("blacklist_settings", values, "name= ?", new String[]{
                "working_file_position"
        });
    }

    @Override
    public void addDomains(Set domains, String category) throws SQLException {
        final Logger logger = LOGGER;
        if (logger.isDebugEnabled()) {
            logger.debug("add: category=" + category + " domains=" + Arrays.toString(domains.toArray(new String[0])));
        }

        long rowId;
        // Each domain is inserted on its own and lowercased, while the category is stored as
        // given.
        for (String domain : (Set<String>) domains) {
            ContentValues2 values = new ContentValues2();
            values.putString("domain", normalizeDomain(domain));
            values.putString("category", category);

            // A duplicate is recognized by the words "unique constraint" in the SQLException
            // message, so an already listed domain is skipped and the rest of the set is still
            // inserted; any other failure stops the loop and propagates.
            try {
                rowId = this.database.insert("blacklist", values);
                if (logger.isTraceEnabled()) {
                    // An insert result of -1 is logged as not inserted, and the loop moves on.
                    if (rowId == -1) {
                        logger.trace("Didn't insert domain=" + domain);
                    } else {
                        logger.trace("Inserted domain=" + domain);
                    }
                }
            } catch (Exception e) {
                // the insert may throw SQLException without declaring it;
                // if unique constraint error, nothing to do
                if (e instanceof SQLException && e.getMessage().toLowerCase().contains("unique constraint")) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("add: already exists (domain=" + domain + ")");
                    }
                } else {
                    throw e;
                }
            }
        }
    }

    @Override
    public void recordSeenDomain(String domain, boolean isBlocked) throws SQLException {
        // Normalizes once so the count lookup and the fallback insert both use the lowercase key.
        domain = normalizeDomain(domain);
        if (!incrementSeenCount(domain, isBlocked)) {
            insertSeenDomain(domain, isBlocked);
        }
    }
}
