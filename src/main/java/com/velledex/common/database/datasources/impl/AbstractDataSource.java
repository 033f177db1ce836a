/*
 * Wraps a DataSource handle taken from a DataSourceContext and gives subclasses a shared database
 * field that open() fills and close() releases. open() must run before runTransaction, which uses
 * the field without a null check. close() and rollback() do nothing while no handle is held.
 */
package com.velledex.common.database.datasources.impl;

import database.DataSource;
import database.DataSourceContext;
import datasources.DatabaseTask;
import datasource.DomainCachedBytesDataSource;

import java.sql.SQLException;

public abstract class AbstractDataSource implements DomainCachedBytesDataSource {

    public final DataSourceContext databaseProvider;
    /**
     * Null until the first open(); subclasses issue all their queries through it.
     */
    public DataSource database;

    public AbstractDataSource(DataSourceContext databaseProvider) {
        this.databaseProvider = databaseProvider;
    }

    @Override
    public void close() {
        if (this.database != null) {
            try {
                this.database.close();
            } catch (Exception e) {
                // the database may throw SQLException without declaring it
                if (e instanceof SQLException) {
                    // Wrapped so the checked SQLException can leave close(), which declares none;
                    // other exceptions propagate unchanged.
                    throw new RuntimeException(e);
                }
                throw e;
            }
        }
    }

    @Override
    public void open() {
        // Each open takes a fresh handle from the provider and replaces the previous one after
        // closing it.
        close();
        this.database = this.databaseProvider.get();
        this.database.open();
    }

    @Override
    public void runTransaction(DatabaseTask task) {
        this.database.runInTransaction(task);
    }

    @Override
    public void rollback() {
        if (this.database != null) {
            this.database.rollback();
        }
    }
}
