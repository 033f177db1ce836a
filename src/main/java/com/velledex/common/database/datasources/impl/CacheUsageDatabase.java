/*
 * Defines the cache-usage database file at schema version 1 with its two tables; upgrade is empty,
 * so a version change runs no migration steps here.
 */
package com.velledex.common.database.datasources.impl;

import app.db.tables.AccountSortedFileListTable;
import app.db.tables.SettingsTable;
import com.velledex.common.database.tables.DatabaseTable;
import database.DataSource;

public class CacheUsageDatabase extends AbstractDatabaseSource {
    
    public static final DatabaseTable[] TABLES = {
        new AccountSortedFileListTable(),
        new SettingsTable()
    };

    public CacheUsageDatabase() {
        super("CacheUsage", "cacheusage.db", 1, TABLES);
    }

    @Override
    public void upgrade(DataSource db, int oldVersion, int newVersion) {
    }

}
