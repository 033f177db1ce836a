/*
 * Creates an AccountManager for a given data directory and may fail with IOException.
 */
package com.velledex.common.objectstore;

import managers.AccountManager;

import java.io.IOException;

public interface AccountStoreFactory {
    public AccountManager create(String dataDir) throws IOException;
}
