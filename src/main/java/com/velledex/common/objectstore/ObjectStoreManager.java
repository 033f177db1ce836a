/*
 * Bundles a preferences manager built over a PreferencesStoreAPI with an AccountManager supplied
 * from outside, and exposes both through ObjectStoreManager2. initialize must run before
 * preferences are used, since it calls init on the preferences manager, and onMultiUserChange is
 * passed through to the account manager. clearBackups, getSize and getHandle return an empty
 * string, zero and null.
 */
package com.velledex.common.objectstore;

import com.velledex.common.config.GlobalConfig;

import objectstore.ObjectStoreException;
import managed.ObjectStoreHandle;
import objectstore.ObjectStoreManager2;

import managers.AccountManager;
import managers.PreferencesManager;

import java.io.IOException;

public class ObjectStoreManager implements ObjectStoreManager2 {
    private final SimplePreferencesManager preferencesManager;
    private final AccountManager accountManager;
    private ObjectStoreHandle handle;

    /**
     * Leaves both managers null; initialize and onMultiUserChange need the two-argument
     * constructor.
     */
    public ObjectStoreManager() {
        this.preferencesManager = null;
        this.accountManager = null;
    }

    public ObjectStoreManager(PreferencesStoreAPI storeApi, AccountManager accountManager) {
        this.preferencesManager = new SimplePreferencesManager(storeApi);
        this.accountManager = accountManager;
    }

    @Override
    public String clearBackups() {
        return "";
    }

    @Override
    public void deinitialize() {

    }

    @Override
    public AccountManager getAccountManager() {
        return this.accountManager;
    }

    @Override
    public long getSize() {
        return 0;
    }

    @Override
    public ObjectStoreHandle getHandle() throws ObjectStoreException {
        return null;
    }

    @Override
    public PreferencesManager getPreferencesManager() {
        return this.preferencesManager;
    }

    /**
     * The flags and default config are not used; checked failures from init are rethrown unchecked
     * as IllegalStateException, so callers need no handler.
     */
    @Override
    public void initialize(boolean enableNvStore, boolean fallbackToTempDir, GlobalConfig defCfg) {
        try {
            this.preferencesManager.init();
        } catch (ObjectStoreException oe) {
            throw new IllegalStateException(oe);
        } catch (IOException t) {
            throw new IllegalStateException(t);
        }
    }

    @Override
    public void onMultiUserChange() {
        this.accountManager.onMultiUserChange();
    }

    public void putHandle(ObjectStoreHandle handle) throws ObjectStoreException {

    }
}
