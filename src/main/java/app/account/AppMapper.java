package app.account;

import database.RowCursor;
import database.RowMapper;

/**
 * Maps a row of the "account" table back to an {@link Account2}; the columns are those that
 * AccountManagerSql writes, read only where the query selected them.
 */
public class AppMapper implements RowMapper<Account2> {

    @Override
    public Account2 mapRow(RowCursor cursor) {
        Account2 ac = new Account2(cursor.getInt("uid"));
        if (cursor.hasColumn("url") && !cursor.isNull("url")) {
            ac.setUrlRaw(cursor.getString("url"));
        }
        if (cursor.hasColumn("cache_max") && !cursor.isNull("cache_max")) {
            ac.setChunkSize(cursor.getInt("cache_max"));
        }
        if (cursor.hasColumn("enabled") && !cursor.isNull("enabled")) {
            ac.setPreferSecure(cursor.getInt("enabled") == 1);
        }
        if (cursor.hasColumn("app_type") && !cursor.isNull("app_type")) {
            ac.setAppType(cursor.getString("app_type"));
        }
        if (cursor.hasColumn("app_type_force") && !cursor.isNull("app_type_force")) {
            ac.setAppVersion(cursor.getString("app_type_force"));
        }
        if (cursor.hasColumn("site_config_oid") && !cursor.isNull("site_config_oid")) {
            ac.setLastSuccessTime(cursor.getLong("site_config_oid"));
        }
        if (cursor.hasColumn("server_oid") && !cursor.isNull("server_oid")) {
            ac.setLastFailureTime(cursor.getLong("server_oid"));
        }
        if (cursor.hasColumn("cache_size") && !cursor.isNull("cache_size")) {
            ac.setLastSyncTime(cursor.getLong("cache_size"));
        }
        // set after the two times above, which mark the time as set themselves
        if (cursor.hasColumn("mmc_confirmed") && !cursor.isNull("mmc_confirmed")) {
            ac.setTimeSetFlag(cursor.getInt("mmc_confirmed") == 1);
        }
        if (cursor.hasColumn("site_config_url") && !cursor.isNull("site_config_url")) {
            ac.setComment(cursor.getString("site_config_url"));
        }
        if (cursor.hasColumn("is_template") && !cursor.isNull("is_template")) {
            ac.setTemplate(cursor.getInt("is_template") == 1);
        }
        if (cursor.hasColumn("template_uid") && !cursor.isNull("template_uid")) {
            ac.setTemplateUid(cursor.getInt("template_uid"));
        }
        if (cursor.hasColumn("is_url_regex") && !cursor.isNull("is_url_regex")) {
            ac.setUseRegex(cursor.getInt("is_url_regex") == 1);
        }
        return ac;
    }
}
