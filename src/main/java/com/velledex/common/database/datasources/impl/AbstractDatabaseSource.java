/*
 * Defines a schema base that holds a database name, filename, version and a fixed list of table
 * definitions, and creates, drops and checks those tables through a DataSource. createTables and
 * dropTables walk the table list in order, each table in its own transaction. isValid checks every
 * column through doesColumnExist2, which probes a table with a one-row select. When that probe
 * reports no result, it adds the column through addMissingColumn or addMissingForeignKey, so a
 * validity check can change the schema.
 */
package com.velledex.common.database.datasources.impl;

import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.DatabaseTable;
import com.velledex.common.database.tables.ForeignKeyColumnDefinition;
import com.velledex.utilities.logging.MoboLogger;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

import datasources.DatabaseTask;
import database.DataSource;
import database.RowCursor;
import database.RowMapper;

public abstract class AbstractDatabaseSource implements DatabaseSchema {

    protected static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(AbstractDatabaseSource.class.getSimpleName());

    private final String databaseName;
    private final String databaseFilename;
    private final int databaseVersion;
    private final List<DatabaseTable> databaseTables;


    public AbstractDatabaseSource(String databaseName, String databaseFilename, int databaseVersion, DatabaseTable[] tables) {
        this.databaseName = databaseName;
        this.databaseFilename = databaseFilename;
        this.databaseVersion = databaseVersion;
        // Cloning first keeps later writes to the caller's array out of this list; a null array
        // throws NullPointerException here.
        this.databaseTables = Collections.unmodifiableList(Arrays.asList(tables.clone()));
    }


    /**
     * Selects at most one row and asks the cursor for the column's index, with -1 taken as absent.
     * For a ForeignKeyColumnDefinition the probe targets the foreign table and its key column
     * rather than this table. A "no such column" error gives false. A "No result from query" error
     * adds the column and returns whether that add worked. Any other SQLException is logged and
     * gives false.
     */
    public final boolean doesColumnExist2(DataSource dataSource, final DatabaseTable table, final ColumnDefinition column) {
        final String tableName = table.getTableName();
        final String columnName = column.getColumnName();

        if (column instanceof ForeignKeyColumnDefinition) {
            ForeignKeyColumnDefinition foreignKeyColumn = (ForeignKeyColumnDefinition) column;

            final String foreignKeyTable = foreignKeyColumn.getForeignKeyTable();
            // check using the key column within the foreign table
            final String foreignKey = foreignKeyColumn.getForeignKey();

            try {
                // query up the table
                return (Boolean) dataSource.queryForValue("SELECT * FROM " + foreignKeyTable + " LIMIT 0,1", new RowMapper() {

                    @Override
                    public Boolean mapRow(RowCursor cursor) {
                        // True only when the foreign key name is among the selected columns.
                        return cursor.getColumnIndex(foreignKey) != -1;
                    }


                });
            } catch (SQLException sqlException) {

                // The error is matched on message text, so differently worded errors fall through
                // to the logged branch.
                if (sqlException.getMessage() != null && sqlException.getMessage().contains("no such column")) {
                    return false;

                } else if (sqlException.getMessage() != null &&
                        sqlException.getMessage().contains("No result from query")) {

                    // an empty table gives no columns to check, so the column is added if missing
                    return addMissingForeignKey(dataSource, foreignKeyTable, foreignKey);
                }

                LOGGER.error("doesColumnExist() " + tableName + " error querying for Foreign Key column: " +
                        columnName, sqlException);
                return false;
            }

        } else {

            try {
                // Same probe as the foreign key branch, but on this table with the column's own
                // name.
                return (Boolean) dataSource.queryForValue("SELECT * FROM " + tableName + " LIMIT 0,1", new RowMapper() {
                    @Override
                    public Boolean mapRow(RowCursor cursor) {

                        return cursor.getColumnIndex(columnName) != -1;
                    }
                });

            } catch (SQLException sqlException) {

                if (sqlException.getMessage() != null && sqlException.getMessage().contains("no such column")) {

                    return false;

                } else if (sqlException.getMessage() != null &&
                        sqlException.getMessage().contains("No result from query")) {

                    // an empty table gives no columns to check, so the column is added if missing
                    return addMissingColumn(dataSource, column, tableName, columnName);
                }

                LOGGER.error("doesColumnExist() " + tableName + " error querying for column: " + columnName, sqlException);
                return false;
            }
        }
    }


    /**
     * Adds the column as nullable with the definition's data type; for example, table "a", column
     * "b" and type "text" give "alter table a add column b text null". A "duplicate column" error
     * counts as success because the column then exists; other errors are logged and return false.
     */
    public final boolean addMissingColumn(DataSource dataSource, ColumnDefinition column,
                                          String tableName, String columnName) {

        final String sqlStatement = "alter table " + tableName + " add column " + columnName +
                " " + column.getDataType().getType() + " null";
        try {
            dataSource.execSQL(sqlStatement);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("fixMissingColumn() Altering table with new column was missing: " + sqlStatement);
            }
        } catch (SQLException sqlException) {
            if (sqlException.getMessage() != null && sqlException.getMessage().contains("duplicate column")) {
                return true;
            }

            LOGGER.error("fixMissingColumn() Error executing the following statement: " + sqlStatement, sqlException);
            return false;
        }

        return true;

    }


    /**
     * Same steps as addMissingColumn, but the type is fixed to integer instead of coming from a
     * column definition.
     */
    public final boolean addMissingForeignKey(DataSource dataSource, String tableName, String columnName) {

        final String sqlStatement = "alter table " + tableName + " add column " + columnName +
                " integer null";
        try {
            dataSource.execSQL(sqlStatement);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("fixMissingColumn() Altering table with new column was missing: " + sqlStatement);
            }
        } catch (SQLException sqlException) {
            if (sqlException.getMessage() != null && sqlException.getMessage().contains("duplicate column")) {
                return true;
            }

            LOGGER.error("fixMissingForeignKey() Error executing the following statement: " + sqlStatement, sqlException);
            return false;
        }

        return true;
    }


    /**
     * Inside one transaction, runs the table's toString as the create statement, then each index
     * statement, then each initialization statement, so indexes and seed rows run after the table
     * exists. A null index or initialization array is skipped.
     */
    public void createTable(DataSource dataSource, final DatabaseTable table) throws SQLException {
        dataSource.runTransaction(new DatabaseTask() {

            @Override
            public void execute() {
                dataSource.execute(table.toString());

                if (table.getIndexes() != null) {
                    for (String index : table.getIndexes()) {
                        dataSource.execute(index);
                    }
                }

                if (table.getInitializations() != null) {
                    for (String init : table.getInitializations()) {
                        dataSource.execute(init);
                    }
                }

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("createTable() Table created successfully {}", table.getTableName());
                }
            }

        });
    }


    /**
     * The first SQLException propagates and the remaining tables are not attempted.
     */
    @Override
    public void createTables(DataSource dataSource) throws SQLException {
        for (DatabaseTable table : getTableDefinitions()) {
            createTable(dataSource, table);
        }
    }


    /**
     * IF EXISTS makes dropping an absent table a no-op rather than an error.
     */
    @Override
    public void dropTable(DataSource dataSource, final DatabaseTable table) throws SQLException {
        dataSource.runTransaction(new DatabaseTask() {

            @Override
            public void execute() {
                dataSource.execute("DROP TABLE IF EXISTS " + table.getTableName());

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("dropTable() Table dropped successfully {}", table.getTableName());
                }
            }

        });
    }


    /**
     * Unlike createTables, a failure on one table is logged and the loop moves on to the next
     * table.
     */
    @Override
    public void dropTables(DataSource dataSource) {
        for (DatabaseTable table : getTableDefinitions()) {
            try {
                dropTable(dataSource, table);
            } catch (SQLException sqlException) {
                LOGGER.error("dropTables() table drop error", sqlException);
            }
        }
    }


    @Override
    public final String getDatabaseFilename() {
        return databaseFilename;
    }


    @Override
    public final String getDatabaseName() {
        return databaseName;
    }


    @Override
    public final int getDatabaseVersion() {
        return databaseVersion;
    }


    @Override
    public List<DatabaseTable> getTableDefinitions() {
        return databaseTables;
    }


    /**
     * Returns false at the first table that has no column definitions or has a column
     * doesColumnExist2 reports missing; the column scan stops at the first missing one. An empty
     * table list gives true.
     */
    @Override
    public boolean isValid(DataSource dataSource) {

        for (DatabaseTable table : getTableDefinitions()) {
            boolean valid = true;

            ColumnDefinition[] columnDefinitions = table.getColumnDefinitions();
            if (columnDefinitions != null && columnDefinitions.length > 0) {
                for (ColumnDefinition column : columnDefinitions) {
                    if (!doesColumnExist2(dataSource, table, column)) {
                        LOGGER.warn("isValid() {} table does NOT contain column: {} ",
                                table.getTableName(), column.getColumnName());
                        valid = false;
                        break;
                    }
                }
            } else {
                LOGGER.warn("isValid() {} table does NOT contain any columns", table.getTableName());
                valid = false;
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("isValid() Table: {} = {}", table.getTableName(), valid ? "Valid" : "Invalid");
            }

            if (!valid) {
                return false;
            }
        }


        return true;
    }

}
