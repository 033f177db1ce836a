package objectstore;

import com.velledex.common.config.GlobalConfig;

import managed.ObjectStoreHandle;
import managers.AccountManager;
import managers.PreferencesManager;

/**
 * The object store: the preferences and account managers behind one store, opened on start
 * (initialize), closed on shutdown (deinitialize) and switched when the Android user changes.
 */
public interface ObjectStoreManager2 {

    /** Removes backup copies of the store; returns a report for the developer options. */
    String clearBackups();

    void deinitialize();

    AccountManager getAccountManager();

    /** Size of the store in bytes, as reported to the management console. */
    long getSize();

    ObjectStoreHandle getHandle() throws ObjectStoreException;

    PreferencesManager getPreferencesManager();

    /** With no defCfg the store reads the loaded configuration's global section, which may be missing. */
    void initialize(boolean enableNvStore, boolean fallbackToTempDir, GlobalConfig defCfg)
            throws com.velledex.utilities.exceptions.NotFoundException;

    void onMultiUserChange();
}
