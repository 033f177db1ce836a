package managers;

import java.util.List;

import com.velledex.utilities.exceptions.AlreadyExistsException;
import com.velledex.utilities.exceptions.NotFoundException;

import app.account.Account2;
import model.ManagedObject;
import objectstore.ObjectManagerListener;
import objectstore.ObjectStoreException;

/**
 * The accounts of the object store: the site accounts the cache keeps data for, plus the reserved
 * built-in accounts (uids 0 up to the number of store.Category values) and account templates.
 */
public interface AccountManager {

    boolean backupAccounts();

    void addObjectManagerListener(ObjectManagerListener listener);

    void createObject(ManagedObject object) throws ObjectStoreException, AlreadyExistsException;

    void deleteObject(ManagedObject object) throws ObjectStoreException, NotFoundException;

    void updateObject(ManagedObject object) throws ObjectStoreException, NotFoundException;

    /** Accounts whose URL contains the host of the given domain or URL. */
    Account2[] findAllByDomain(String domain) throws ObjectStoreException;

    Account2[] findAllByUrl(String url) throws ObjectStoreException;

    List<Account2> findAllEnabled() throws ObjectStoreException;

    List<Account2> findAllIncludingReserved() throws ObjectStoreException;

    List<Account2> getAllIncludingTemplates() throws ObjectStoreException;

    /** The non-reserved, non-template accounts. */
    Account2[] getAll() throws ObjectStoreException;

    Account2 getBy(String url, String siteConfigUrl) throws ObjectStoreException, NotFoundException;

    Account2 getByUid(int uid) throws ObjectStoreException, NotFoundException;

    Account2 getByUidIncludingReserved(int uid) throws ObjectStoreException, NotFoundException;

    Account2 getNonMobolizedAccount() throws NotFoundException;

    Account2 getSyncPendingAccount();

    /** The Android user changed: the store switches to that user's data. */
    void onMultiUserChange();
}
