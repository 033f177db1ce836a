/*
 * Describes the domain blacklist database: it passes the name "DomainBlacklist",
 * "domainblacklist.db" and the number 5, which matches the last upgrade step, together with four
 * tables to the superclass. Older schemas are upgraded inside one transaction. Schemas older than
 * version 3 are dropped and rebuilt, while versions 3 and 4 gain only the tables they lack.
 * Exceptions from the upgrade are rethrown unchanged through a helper, checked ones included.
 */
package com.velledex.common.database.datasources.impl;

import blacklisttables.FirstBlacklistTable;
import blacklisttables.SecondBlacklistTable;
import blacklisttables.VersionFiveTable;
import blacklisttables.VersionFourTable;
import com.velledex.common.database.tables.DatabaseTable;
import database.DataSource;
import datasources.DatabaseTask;

import java.sql.SQLException;

public class DomainBlacklistDatabase extends AbstractDatabaseSource {

    public static final DatabaseTable[] TABLES = new DatabaseTable[] {
            new FirstBlacklistTable(),
            new SecondBlacklistTable(),
            new VersionFourTable(),
            new VersionFiveTable()
    };

    public DomainBlacklistDatabase() {
        super("DomainBlacklist", "domainblacklist.db", 5, TABLES);
    }

    public static DatabaseTable[] getTables() {
        return TABLES;
    }

    @Override
    public void upgrade(final DataSource database, final int oldVersion, final int newVersion) {

        database.runInTransaction(new DatabaseTask() {
            @Override
            public void execute() {
                try {
                    // Before version 3, every table in TABLES is dropped and recreated, and the
                    // return skips the later steps.
                    if (oldVersion < 2) {
                        LOGGER.warn("Applying DB version 2 upgrade");
                        for (DatabaseTable table : getTables()) {
                            try {
                                database.execSQL("drop table if exists " + table.getTableName());
                            } catch (Exception e) {
                                // the database may throw SQLException without declaring it
                                if (e instanceof SQLException) {
                                    // Logged only when it is an SQLException; every failed drop is
                                    // rethrown, which ends the upgrade.
                                    LOGGER.error("Error executing statement: " + table.toString(), e);
                                }
                                throw e;
                            }
                        }

                        createTables(database);
                        return;
                    } else if (oldVersion < 3) {
                        LOGGER.warn("Applying DB version 3 upgrade");
                        for (DatabaseTable table : getTables()) {
                            try {
                                database.execSQL("drop table if exists " + table.getTableName());
                            } catch (Exception e) {
                                // the database may throw SQLException without declaring it
                                if (e instanceof SQLException) {
                                    LOGGER.error("Error executing statement: " + table.toString(), e);
                                }
                                throw e;
                            }
                        }

                        createTables(database);
                        return;
                    } else if (oldVersion < 4) {
                        // There is no return here, so an upgrade from 3 creates the version four
                        // table and then falls through to create the version five table too; from
                        // 4, only that second step runs.
                        LOGGER.warn("Applying DB version 4 upgrade");
                        createTable(database, new VersionFourTable());
                    }

                    if (oldVersion < 5) {
                        LOGGER.warn("Applying DB version 5 upgrade");
                        createTable(database, new VersionFiveTable());
                    }
                } catch (Throwable t) {
                    // execute declares no checked exceptions, so sneakyThrow throws the caught
                    // Throwable as it is. Its return value is never produced, and the outer throw
                    // exists only for the compiler.
                    throw sneakyThrow(t);
                }
            }

            // rethrows checked exceptions without declaring them
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        });
    }
}
