package database;

import android.database.sqlite.SQLiteQueryBuilder;

/**
 * Builds SELECT statements and releases data sources after use.
 */
public final class QueryBuilder {

    private QueryBuilder() {
    }

    /**
     * SELECT columns FROM table [WHERE where] [GROUP BY] [HAVING] [ORDER BY] [LIMIT]; null or empty
     * parts are left out, null columns select *.
     */
    public static String build(String table, String[] columns, String where, String groupBy, String having,
                               String orderBy, String limit) {
        return SQLiteQueryBuilder.buildQueryString(false, table, columns, where, groupBy, having, orderBy, limit);
    }

    public static String buildQuery(String table, String[] columns, String where, String groupBy, String having,
                                    String orderBy, String limit) {
        return build(table, columns, where, groupBy, having, orderBy, limit);
    }

    public static String buildSelect(String table, String[] columns, String where, String groupBy, String having,
                                     String orderBy, String limit) {
        return build(table, columns, where, groupBy, having, orderBy, limit);
    }

    /** Closes the data source; a failure to close is not passed on. */
    public static void release(DataSource dataSource) {
        if (dataSource == null) {
            return;
        }
        try {
            dataSource.close();
        } catch (RuntimeException e) {
            // nothing more can be done with it
        }
    }
}
