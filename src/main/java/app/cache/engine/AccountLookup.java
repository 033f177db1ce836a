package app.cache.engine;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import app.account.Account2;
import com.velledex.utilities.exceptions.NotFoundException;
import managers.AccountManager;
import objectstore.ObjectStoreException;

/**
 * Which accounts the engine serves offline. An account registered here is answered from its cache
 * (or with a canned answer) while its origin cannot be reached; every other account is excluded
 * from offline serving and its requests go to the network.
 */
public class AccountLookup {
    public final Set<Integer> offlineAccounts = Collections.synchronizedSet(new HashSet<Integer>());
    /** Where changed accounts are stored; null while the engine runs without the account store. */
    public volatile AccountManager accounts;

    public void setAccounts(AccountManager accounts) {
        this.accounts = accounts;
    }

    /** Stores a changed account (a new account is created). */
    public void save(Account2 account) throws ObjectStoreException {
        AccountManager store = accounts;
        if (store == null) {
            return;
        }
        try {
            store.updateObject(account);
        } catch (NotFoundException e) {
            try {
                store.createObject(account);
            } catch (com.velledex.utilities.exceptions.AlreadyExistsException e2) {
                throw new ObjectStoreException(e2.getMessage());
            }
        }
    }

    /**
     * True when the request of the account goes to the network: the origin is reachable, or the
     * account is not one the engine serves offline.
     */
    public boolean isAccountExcluded(Account2 account, boolean online) {
        return online || account == null || !offlineAccounts.contains(account.getUid());
    }
}
