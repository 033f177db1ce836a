package filecache;

import java.util.List;

/**
 * SQL pieces for the cache usage tables: the settings lookup, the newest file time and file count
 * of an account in account_sorted_file_list, and the where clause for deleting some of an
 * account's files. Values are bound as parameters.
 */
public final class FileCacheSql {

    private static final String MAX_TIMESTAMP = "max_file_timestamp";
    private static final String COUNT = "file_count";

    private FileCacheSql() {
    }

    /** The value of one setting; the one parameter is the setting name. */
    public static String settingValueSql() {
        return "select value from settings where setting = ?";
    }

    /** The newest file time of an account, in column {@link #maxTimestampColumn()}. */
    public static String maxTimestampSql() {
        return "select max(file_timestamp) as " + MAX_TIMESTAMP + " from account_sorted_file_list where acct_uid = ?";
    }

    public static String maxTimestampColumn() {
        return MAX_TIMESTAMP;
    }

    /** Columns of the file count query; the count is in column {@link #countAlias()}. */
    public static String[] countColumns() {
        return new String[] { "count(*) as " + COUNT };
    }

    public static String countAlias() {
        return COUNT;
    }

    /**
     * "acct_uid = ? and lookup_key in ('k1','k2',...)": the account uid is the one parameter, the
     * keys are written as quoted SQL literals.
     */
    public static String buildDeleteWhereClause(List keys) {
        StringBuilder sb = new StringBuilder("acct_uid = ? and lookup_key in (");
        for (int i = 0; i < keys.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('\'').append(String.valueOf(keys.get(i)).replace("'", "''")).append('\'');
        }
        return sb.append(')').toString();
    }
}
