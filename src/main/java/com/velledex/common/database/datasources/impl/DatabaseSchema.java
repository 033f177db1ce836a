package com.velledex.common.database.datasources.impl;

import com.velledex.common.database.tables.DatabaseTable;
import database.DataSource;

import java.sql.SQLException;
import java.util.List;

/**
 * Defines methods that provide access to database schema information. Instances
 * of this class are used to create new database objects, to update existing
 * ones, and so on.
 *
 */
public interface DatabaseSchema {

    /**
     * The filename to use when creating the database on disk.
     *
     * @return The filename
     */
    String getDatabaseFilename();

    /**
     * The database name.
     *
     * @return The database name
     */
    String getDatabaseName();

    /**
     * The database version, used to determine if the database version matches
     * the schema.
     *
     * @return The database version
     */
    int getDatabaseVersion();

    /**
     * Creates the database tables using the given data source.
     *
     * The implementation should create all tables using the given data source.
     *
     * @param dataSource
     *            The data source
     */
    void createTables(DataSource dataSource) throws SQLException;

    /**
     * Drops existing tables using the given data source (if necessary).
     *
     * The implementation should drop all tables using the given data source.
     *
     * @param dataSource
     *            The data source
     */
    void dropTables(DataSource dataSource);

    /**
     * Drops only the given table, unlike dropTables.
     */
    void dropTable(DataSource dataSource, DatabaseTable databaseTable) throws SQLException;

    /**
     * Returns true if the database version matches the expected schema
     * version.
     *
     * The implementation should verify all database objects match the
     * expectations of the schema.
     *
     * @param dataSource
     *            The data source
     * @return True if valid
     */
    boolean isValid(DataSource dataSource);

    /**
     * Return a list of tables which correspond to this database
     *
     * @return The table definitions
     */
    List getTableDefinitions();

    /**
     * Upgrades the database objects, either via ALTER TABLE calls on the
     * database or by updating table contents.
     *
     * The implementation should update all tables as needed to match the
     * expectations of the schema.
     *
     * @param dataSource
     *            The data source
     * @param oldVersion
     *            The old database version
     * @param newVersion
     *            The new database version
     */
    void upgrade(DataSource dataSource, int oldVersion, int newVersion);

}
