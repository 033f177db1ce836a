/*
 * Implements AccountStoreFactory for the SQL account store; create begins by building an
 * AccountManagerDatabaseDefinition.
 */
package com.velledex.common.objectstore;

import managers.AccountManager;

import datasource.DataSourceFactoryProvider;

import java.io.IOException;

public class AccountStoreFactorySql implements AccountStoreFactory {
    private DataSourceFactoryProvider factoryFactory;

    public AccountStoreFactorySql(DataSourceFactoryProvider factoryFactory) {

    }

    @Override
    public AccountManager create(String dataDir) throws IOException {

        AccountManagerDatabaseDefinition dbDef = new AccountManagerDatabaseDefinition();

        throw null;
    }
}
