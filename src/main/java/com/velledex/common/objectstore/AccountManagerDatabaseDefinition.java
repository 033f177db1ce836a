package com.velledex.common.objectstore;

import com.velledex.common.database.datasources.impl.AbstractDatabaseSource;
import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.ColumnDefinition.DataType;
import com.velledex.common.database.tables.DatabaseTable;

import database.DataSource;

/**
 * The accounts database of the object store: one "account" table with the columns that
 * AccountManagerSql reads and writes (oid is the row id).
 */
public class AccountManagerDatabaseDefinition extends AbstractDatabaseSource {

    public static final DatabaseTable ACCOUNT_TABLE = new DatabaseTable("account", new ColumnDefinition[] {
            new ColumnDefinition("oid", DataType.INTEGER, "primary key autoincrement"),
            new ColumnDefinition("url", DataType.TEXT, "not null"),
            new ColumnDefinition("cache_max", DataType.INTEGER, "not null"),
            new ColumnDefinition("enabled", DataType.INTEGER, "not null"),
            new ColumnDefinition("uid", DataType.INTEGER, "not null unique"),
            new ColumnDefinition("app_type", DataType.TEXT, "null"),
            new ColumnDefinition("app_type_force", DataType.TEXT, "null"),
            new ColumnDefinition("site_config_oid", DataType.INTEGER, "not null"),
            new ColumnDefinition("server_oid", DataType.INTEGER, "not null"),
            new ColumnDefinition("cache_size", DataType.INTEGER, "not null"),
            new ColumnDefinition("mmc_confirmed", DataType.INTEGER, "not null"),
            new ColumnDefinition("site_config_url", DataType.TEXT, "null"),
            new ColumnDefinition("is_template", DataType.INTEGER, "not null default 0"),
            new ColumnDefinition("template_uid", DataType.INTEGER, "null"),
            new ColumnDefinition("is_url_regex", DataType.INTEGER, "not null default 0")
    }) {
        @Override
        public String[] getIndexes() {
            return new String[] { "create index idx_account_url on account(url)" };
        }
    };

    public AccountManagerDatabaseDefinition() {
        super("AccountManager", "accountmanager.db", 1, new DatabaseTable[] { ACCOUNT_TABLE });
    }

    /** Version 1 is the first version, so there is nothing to upgrade from yet. */
    @Override
    public void upgrade(DataSource dataSource, int oldVersion, int newVersion) {
    }
}
