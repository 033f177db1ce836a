/*
 * Stores accounts as rows of an SQL account table and implements AccountManager on top of it.
 * Every public query and write takes the one lock, gets the data source lazily through
 * getDataSource, opens it, runs a QueryBuilder-built statement with the AppMapper row mapper, and
 * releases the source in a finally block; SQL failures surface as ObjectStoreException. WHERE
 * clauses drop rows in the reserved uid range and rows flagged as templates, unless the method
 * name says they are included. Creates, updates and deletes notify the registered listeners after
 * the database step succeeds, and three built-in accounts are cached in fields on first request.
 */
package com.velledex.common.objectstore;

import app.account.Account2;
import app.account.AppMapper;
import app.account.AppUtils;

import app.accounts.AccountManagerLookup;

import com.velledex.common.config.AppConfig;
import com.velledex.common.database.datasources.impl.AccountQueryParams;
import com.velledex.common.database.datasources.impl.IntegerRowMapper;
import com.velledex.utilities.exceptions.AlreadyExistsException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.net.UrlUtils;

import model.ManagedObject;
import objectstore.ObjectManagerListener;
import objectstore.ObjectStoreException;

import managers.AccountManager;
import store.Category;
import store.HostPortMatcher;

import database.ContentValues2;
import database.DataSource;
import database.DataSourceContext;
import database.QueryBuilder;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AccountManagerSql implements AccountManager {
    /**
     * Shared zero-length array, used as the toArray type argument and as the empty answer; because
     * List.toArray reuses a passed array that fits, an empty list comes back as this same
     * instance.
     */
    private static final Account2[] EMPTY_RESULT = new Account2[0];
    // uids 0..MAX_RESERVED_UID belong to the built-in reserved accounts
    private static final int MAX_RESERVED_UID = Category.values().length - 1;
    /**
     * For example, with four Category values MAX_RESERVED_UID is 3 and this becomes "(uid < 0 OR
     * uid > 3)", so uids 0 through 3 are excluded while negative uids pass.
     */
    private static final String NON_RESERVED = "(uid < 0 OR uid > " + MAX_RESERVED_UID + ")";
    /**
     * The parentheses in NON_RESERVED matter here: AND binds tighter than OR, so without them the
     * template test would apply only to the uid > branch.
     */
    private static final String NON_RESERVED_NO_TEMPLATES = NON_RESERVED + " and is_template=0";
    private static final String NON_RESERVED_WITH_TEMPLATES = NON_RESERVED + " and is_template=1";
    /**
     * Selected in this order by every query and turned into Account2 objects by AppMapper;
     * buildValueMap writes every column here except oid, which this class never writes.
     */
    private static final String[] ACCOUNT_COLUMNS = {
            "oid",
            "url",
            "cache_max",
            "enabled",
            "uid",
            "app_type",
            "app_type_force",
            "site_config_oid",
            "server_oid",
            "cache_size",
            "mmc_confirmed",
            "site_config_url",
            "is_template",
            "template_uid",
            "is_url_regex"
    };

    /**
     * Cached source from dbFactory; getDataSource fills it on first use, and onMultiUserChange
     * clears it so the next call fetches a new one.
     */
    private DataSource ds;
    /**
     * Built-in accounts, each filled in on first request by its getter and kept for later calls;
     * only the unmanaged one is read from or written to the table.
     */
    private Account2 internalUrlAccount;
    private Account2 nonMobolizedAccount;
    private Account2 syncPendingAccount;
    private final AppMapper rowMapper = new AppMapper();
    /**
     * Guards ds, the cached accounts and listeners, and serialises every database call; it is a
     * plain monitor, so a method holding it may call others that take it again.
     */
    private final Object lock = new Object();
    /**
     * Notified synchronously, in registration order and while lock is held, after each successful
     * create, update or delete.
     */
    private final List<ObjectManagerListener> listeners = new ArrayList();
    private final DataSourceContext dbFactory;

    @Override
    public boolean backupAccounts() {
        // Always returns false; no backup step runs.
        return false;
    }

    /**
     * Maps an account onto account-table columns for insert and update. Several columns carry
     * fields with other names: enabled holds preferSecure, cache_max the chunk size,
     * app_type_force the app version, site_config_oid, server_oid and cache_size the last success,
     * failure and sync times, mmc_confirmed the time-set flag and site_config_url the comment.
     * Booleans are stored as 1 or 0.
     */
    private ContentValues2 buildValueMap(Account2 ac) {
        ContentValues2 values = new ContentValues2();
        values.put("url", ac.getUrl());
        values.put("cache_max", ac.getChunkSize());
        values.put("enabled", ac.getPreferSecure()?1:0);
        values.put("uid", ac.getUid());
        String appType = ac.getAppType();
        // Omitted when null, so an update leaves the stored app_type as it was instead of clearing
        // it; template_uid below works the same way.
        if (appType != null) {
            values.put("app_type", appType);
        }

        values.put("app_type_force", ac.getAppVersion());
        values.put("site_config_oid", ac.getLastSuccessTime());
        values.put("server_oid", ac.getLastFailureTime());
        values.put("cache_size", ac.getLastSyncTime());
        values.put("mmc_confirmed", ac.isTimeSet() ? 1 : 0);
        values.put("site_config_url", ac.getComment());
        values.put("is_template", ac.isTemplate() ? 1 : 0);
        Integer templateUid = ac.getTemplateUid();
        if (templateUid != null) {
            values.put("template_uid", templateUid);
        }
         values.put("is_url_regex", ac.isUseRegex() ? 1 : 0);
        return values;
    }

    /**
     * Returns every non-reserved, non-template account in AccountQueryParams order. It takes no
     * lock itself; getAll and getBy call it while holding lock.
     */
    private List<Account2> getAllNormal() throws ObjectStoreException {
        String sql = QueryBuilder.buildSelect("account", ACCOUNT_COLUMNS, NON_RESERVED_NO_TEMPLATES, AccountQueryParams.groupBy, AccountQueryParams.having, AccountQueryParams.orderBy, AccountQueryParams.limit);
        DataSource ds = null;
        try {
            ds = this.getDataSource();
            ds.open();
            List accounts = ds.queryList(sql, AccountQueryParams.noArgs, this.rowMapper, false);
            return accounts;
        } catch (SQLException e) {
            throw new ObjectStoreException(e);
        } finally {
            if (ds != null) {
                QueryBuilder.release(ds);
            }
        }

    }

    /**
     * Creates the source from dbFactory on first use and returns the cached one afterwards;
     * callers still open and release it around each statement.
     */
    private DataSource getDataSource() throws SQLException {
        synchronized(this.lock) {
            if(this.ds == null) {
                this.ds = this.dbFactory.get();
            }

            return this.ds;
        }
    }

    /**
     * A null url skips the sub-path check. A null preferSecure accepts either value. The matcher
     * argument is not consulted.
     */
    private boolean isMatch(Account2 ac, String url, HostPortMatcher matcher, Boolean preferSecure) {
        if(url != null && !this.matchSubPath(ac, url)) {
            return false;
        } else {
            return preferSecure == null || preferSecure.equals(ac.getPreferSecure());
        }
    }

    private boolean matchHostPort(Account2 ac, HostPortMatcher matcher) {
        throw null;
    }

    /**
     * True when ref is null or the account URL is a regex; otherwise UrlUtils decides whether ref
     * is allowed relative to the account URL and its URL objects, using the case rule from the
     * account's app config.
     */
    private boolean matchSubPath(Account2 ac, String ref) {
        AppConfig app = AppUtils.getAppFor(ac);
        return ref == null || ac.isUseRegex() || UrlUtils.isAllowedRelativeUrl(ac.getUrl(), ac.getUrlObjects(), ref, app.isUrlIgnoreCase());
    }

    @Override
    public void addObjectManagerListener(ObjectManagerListener listener) {
        synchronized(this.lock) {
            // Duplicates are kept, so a listener added twice receives each event twice.
            this.listeners.add(listener);
        }
    }

    @Override
    public void createObject(ManagedObject object) throws ObjectStoreException, AlreadyExistsException {
        // Casts to Account2, so any other ManagedObject fails with ClassCastException before
        // anything is written.
        this.createObject((Account2)object);
    }

    @Override
    public void deleteObject(ManagedObject object) throws ObjectStoreException, NotFoundException {
        this.deleteObject((Account2)object);
    }

    @Override
    public Account2[] findAllByDomain(String domain) throws ObjectStoreException {
        // The argument is cut down to its host first; the query then looks for that host anywhere
        // in the stored URL.
        domain = AccountManagerLookup.SessionAccountMatcher.hostFromUrl(domain);
        synchronized(this.lock) {
            DataSource ds = null;

            Account2[] accounts;
            try {
                ds = this.getDataSource();
                ds.open();
                List rows = ds.queryList(QueryBuilder.buildSelect("account", ACCOUNT_COLUMNS, "URL LIKE ? AND " + NON_RESERVED_NO_TEMPLATES, AccountQueryParams.groupBy, AccountQueryParams.having, AccountQueryParams.orderBy, AccountQueryParams.limit), new String[]{"%" + domain + "%"}, this.rowMapper, false);
                accounts = (Account2[])rows.toArray(EMPTY_RESULT);
            } catch (SQLException e) {
                throw new ObjectStoreException(e);
            } finally {
                if (ds != null) {
                    QueryBuilder.release(ds);
                }
            }

            return accounts;
        }
    }

    @Override
    public Account2[] findAllByUrl(String url) throws ObjectStoreException {
        try {
            Account2[] accounts = this.findAllByDomain((new URL(url)).getHost());
            Account2[] ret;
            if(accounts.length == 0) {
                ret = accounts;
            } else if(accounts.length == 1) {
                if(url.startsWith(accounts[0].getUrl())) {
                    ret = accounts;
                } else {
                    ret = EMPTY_RESULT;
                }
            } else {
                LinkedList ls = new LinkedList();
                Account2[] candidates = accounts;
                int count = accounts.length;

                for(int index = 0; index < count; ++index) {
                    Account2 ac = candidates[index];
                    if(url.startsWith(ac.getUrl())) {
                        ls.add(ac);
                    }
                }

                ret = (Account2[])ls.toArray(new Account2[0]);
            }

            return ret;
        } catch (MalformedURLException e) {
            return EMPTY_RESULT;
        }
    }

    /**
     * Enabled here means preferSecure is exactly Boolean.TRUE, the value stored in the enabled
     * column; false and null are both dropped.
     */
    @Override
    public List<Account2> findAllEnabled() throws ObjectStoreException {
        String sql = QueryBuilder.buildSelect("account", ACCOUNT_COLUMNS, NON_RESERVED_NO_TEMPLATES, AccountQueryParams.groupBy, AccountQueryParams.having, AccountQueryParams.orderBy, AccountQueryParams.limit);
        synchronized(this.lock) {
            DataSource ds = null;

            List accounts;
            try {
                ds = this.getDataSource();
                ds.open();
                accounts = ds.queryList(sql, AccountQueryParams.noArgs, this.rowMapper, false);
                Iterator it = accounts.iterator();

                // The filtering happens in Java after the query and relies on the returned list
                // supporting Iterator.remove.
                while(it.hasNext()) {
                    Account2 ac = (Account2)it.next();
                    if(!Boolean.TRUE.equals(ac.getPreferSecure())) {
                        it.remove();
                    }
                }
            } catch (SQLException e) {
                throw new ObjectStoreException(e);
            } finally {
                if (ds != null) {
                    QueryBuilder.release(ds);
                }
            }

            return accounts;
        }
    }

    /**
     * Only templates are excluded, so unlike the other list methods this also returns the reserved
     * built-in rows.
     */
    @Override
    public List<Account2> findAllIncludingReserved() throws ObjectStoreException {
        String sql = QueryBuilder.buildSelect("account", ACCOUNT_COLUMNS, "is_template=0", AccountQueryParams.groupBy, AccountQueryParams.having, AccountQueryParams.orderBy, AccountQueryParams.limit);
        synchronized(this.lock) {
            DataSource ds = null;

            List accounts;
            try {
                ds = this.getDataSource();
                ds.open();
                accounts = ds.queryList(sql, AccountQueryParams.noArgs, this.rowMapper, false);
            } catch (SQLException e) {
                throw new ObjectStoreException(e);
            } finally {
                if (ds != null) {
                    QueryBuilder.release(ds);
                }
            }

            return accounts;
        }
    }

    /**
     * Same host lookup as findAllByUrl, but candidates are filtered with isMatch instead of a
     * prefix test. A malformed url yields an empty array.
     */
    public Account2[] findBy(String url, HostPortMatcher matcher, Boolean preferSecure) throws ObjectStoreException {
        try {
            Account2[] accounts = this.findAllByDomain((new URL(url)).getHost());
            Account2[] ret;
            if(accounts.length == 0) {
                ret = accounts;
            } else if(accounts.length == 1) {
                // Unlike the prefix test in findAllByUrl, isMatch passes a regex account whatever
                // its URL, as long as preferSecure agrees.
                if(this.isMatch(accounts[0], url, matcher, preferSecure)) {
                    ret = accounts;
                } else {
                    ret = EMPTY_RESULT;
                }
            } else {
                LinkedList ls = new LinkedList();
                Account2[] candidates = accounts;
                int count = accounts.length;

                for(int index = 0; index < count; ++index) {
                    Account2 ac = candidates[index];
                    if(this.isMatch(ac, url, matcher, preferSecure)) {
                        ls.add(ac);
                    }
                }

                ret = (Account2[])ls.toArray(new Account2[0]);
            }

            return ret;
        } catch (MalformedURLException e) {
            return EMPTY_RESULT;
        }
    }

    /**
     * Returns only template rows with non-reserved uids; getAll and the other normal lookups never
     * include these.
     */
    public List<Account2> findTemplates() throws ObjectStoreException {
        String sql = QueryBuilder.buildSelect("account", ACCOUNT_COLUMNS, NON_RESERVED_WITH_TEMPLATES, AccountQueryParams.groupBy, AccountQueryParams.having, AccountQueryParams.orderBy, AccountQueryParams.limit);
        synchronized(this.lock) {
            DataSource ds = null;

            List accounts;
            try {
                ds = this.getDataSource();
                ds.open();
                accounts = ds.queryList(sql, AccountQueryParams.noArgs, this.rowMapper, false);
            } catch (SQLException e) {
                throw new ObjectStoreException(e);
            } finally {
                if (ds != null) {
                    QueryBuilder.release(ds);
                }
            }

            return accounts;
        }
    }

    /**
     * Drops only the reserved uid range, so both ordinary accounts and templates are returned.
     */
    @Override
    public List<Account2> getAllIncludingTemplates() throws ObjectStoreException {
        String sql = QueryBuilder.buildSelect("account", ACCOUNT_COLUMNS, NON_RESERVED, AccountQueryParams.groupBy, AccountQueryParams.having, AccountQueryParams.orderBy, AccountQueryParams.limit);
        synchronized(this.lock) {
            DataSource ds = null;

            List accounts;
            try {
                ds = this.getDataSource();
                ds.open();
                accounts = ds.queryList(sql, AccountQueryParams.noArgs, this.rowMapper, false);
            } catch (SQLException e) {
                throw new ObjectStoreException(e);
            } finally {
                if (ds != null) {
                    QueryBuilder.release(ds);
                }
            }

            return accounts;
        }
    }

    /**
     * Returns the first normal account, in query order, for which both url and siteConfigUrl pass
     * matchSubPath; a null argument passes for every account, so getBy(null, null) returns the
     * first account. The list is loaded under lock but scanned after the lock is released.
     */
    @Override
    public Account2 getBy(String url, String siteConfigUrl) throws ObjectStoreException, NotFoundException {
        List<Account2> ls;
        synchronized(this.lock) {
            ls = this.getAllNormal();
        }

        Iterator it = ls.iterator();

        while(it.hasNext()) {
            Account2 ac = (Account2)it.next();
            if(this.matchSubPath(ac, url) && this.matchSubPath(ac, siteConfigUrl)) {
                return ac;
            }
        }

        throw new NotFoundException();
    }

    /**
     * Looks up one normal account by uid; a reserved uid, a template row or a missing row all give
     * NotFoundException.
     */
    @Override
    public Account2 getByUid(int uid) throws ObjectStoreException, NotFoundException {
        synchronized(this.lock) {
            DataSource ds = null;

            Account2 ac;
            try {
                ds = this.getDataSource();
                ds.open();
                String sql = QueryBuilder.buildSelect("account", ACCOUNT_COLUMNS, "UID = ? AND " + NON_RESERVED_NO_TEMPLATES, AccountQueryParams.groupBy, AccountQueryParams.having, AccountQueryParams.orderBy, AccountQueryParams.limit);
                ac = (Account2)ds.queryFirst(sql, new String[]{Integer.toString(uid)}, this.rowMapper, false);
                // NotFoundException is not an SQLException, so it passes the catch below unwrapped
                // while finally still releases the source.
                if(ac == null) {
                    throw new NotFoundException();
                }
            } catch (SQLException e) {
                throw new ObjectStoreException(e);
            } finally {
                if (ds != null) {
                    QueryBuilder.release(ds);
                }
            }

            return ac;
        }
    }

    /**
     * Same as getByUid without the reserved-range filter; getNonMobolizedAccount uses it to load
     * that reserved row.
     */
    @Override
    public Account2 getByUidIncludingReserved(int uid) throws ObjectStoreException, NotFoundException {
        synchronized(this.lock) {
            DataSource ds = null;

            Account2 ac;
            try {
                ds = this.getDataSource();
                ds.open();
                String sql = QueryBuilder.buildSelect("account", ACCOUNT_COLUMNS, "UID = ? AND is_template=0", AccountQueryParams.groupBy, AccountQueryParams.having, AccountQueryParams.orderBy, AccountQueryParams.limit);
                ac = (Account2)ds.queryFirst(sql, new String[]{Integer.toString(uid)}, this.rowMapper, false);
                if(ac == null) {
                    throw new NotFoundException();
                }
            } catch (SQLException e) {
                throw new ObjectStoreException(e);
            } finally {
                if (ds != null) {
                    QueryBuilder.release(ds);
                }
            }

            return ac;
        }
    }

    /**
     * Delegates to getFirstNonReserved, so the object returned is an Account2.
     */
    public ManagedObject getFirst() throws ObjectStoreException, NotFoundException {
        return this.getFirstNonReserved();
    }

    /**
     * Builds the internal-URL account in memory on first call, with the Category ordinal as uid,
     * and returns the same instance afterwards; this code never writes it to the table.
     */
    public Account2 getInternalUrlAccount() {
        synchronized(this.lock) {
            if(this.internalUrlAccount == null) {
                this.internalUrlAccount = new Account2(Category.INTERNAL_URL.ordinal());
            }

            return this.internalUrlAccount;
        }
    }

    /**
     * Loads the unmanaged account once and caches it. If no row exists, it builds one with its
     * reserved uid, a name and a placeholder URL, stores it with createObject, which also notifies
     * listeners, and caches it; failures to load or save become NotFoundException.
     */
    @Override
    public Account2 getNonMobolizedAccount() throws NotFoundException {
        synchronized(this.lock) {
            if(this.nonMobolizedAccount == null) {
                try {
                    // getByUidIncludingReserved and createObject take lock again, which a Java
                    // monitor allows from the thread that already holds it.
                    this.nonMobolizedAccount = this.getByUidIncludingReserved(Category.NON_MOBOLIZED.getUid());
                } catch (ObjectStoreException e) {
                    throw new NotFoundException("Unable to load Unmanaged Account: " + e.getMessage());
                } catch (NotFoundException e) {
                    // not stored yet; it is created below
                }
            }

            // Also reached when the field was already set on entry; this check skips creation in
            // that case.
            if(this.nonMobolizedAccount == null) {
                this.nonMobolizedAccount = new Account2(Category.NON_MOBOLIZED.getUid());
                this.nonMobolizedAccount.setName("Unmanaged");

                try {
                    this.nonMobolizedAccount.setUrl("http://Unmanaged.bogushost.example");
                } catch (MalformedURLException e) {
                    // setUrl declares MalformedURLException; a failure on this fixed URL is
                    // treated as a programming error, not a lookup failure.
                    throw new IllegalStateException("Invalid URL for Unmanaged Account.");
                }

                try {
                    this.createObject(this.nonMobolizedAccount);
                } catch (Exception e) {
                    throw new NotFoundException("Unable to save Unmanaged Account: " + e.getMessage());
                }
            }

            return this.nonMobolizedAccount;
        }
    }

    /**
     * Like getInternalUrlAccount: an in-memory account with the Category ordinal as uid, built
     * once and never stored here.
     */
    @Override
    public Account2 getSyncPendingAccount() {
        synchronized(this.lock) {
            if(this.syncPendingAccount == null) {
                this.syncPendingAccount = new Account2(Category.SYNC_PENDING.ordinal());
            }

            return this.syncPendingAccount;
        }
    }

    /**
     * Forwards the switch to dbFactory, then drops the cached source so getDataSource asks
     * dbFactory for a new one; the cached built-in accounts are kept.
     */
    @Override
    public void onMultiUserChange() {
        synchronized(this.lock) {
            this.dbFactory.onMultiUserChange();
            this.ds = null;
        }
    }

    @Override
    public void updateObject(ManagedObject object) throws ObjectStoreException, NotFoundException {
        this.updateObject((Account2)object);
    }

    public AccountManagerSql(DataSourceContext dbFactory) {
        this.dbFactory = dbFactory;
    }

    /**
     * Refuses a uid already in the table, counting every row including templates and reserved
     * ones, then inserts. Both steps run under lock, so no other call on this manager can insert
     * the same uid between them. Listeners get onAdded only after the insert succeeds and the
     * source has been released.
     */
    public void createObject(Account2 ac) throws ObjectStoreException, AlreadyExistsException {
        synchronized(this.lock) {
            DataSource ds = null;

            try {
                ds = this.getDataSource();
                ds.open();
                // The int uid is joined straight into the SQL text; the count is read back through
                // its alias row_count.
                int c = ds.queryScalar("select count(*) as row_count from account where uid = " + ac.getUid(), new IntegerRowMapper("row_count")).intValue();
                if(c > 0) {
                    throw new AlreadyExistsException();
                }

                ds.insert("account", this.buildValueMap(ac));
            } catch (SQLException e) {
                throw new ObjectStoreException(e);
            } finally {
                if (ds != null) {
                    QueryBuilder.release(ds);
                }
            }

            Iterator it = this.listeners.iterator();

            while(it.hasNext()) {
                ObjectManagerListener listener = (ObjectManagerListener)it.next();
                listener.onAdded(ac);
            }

        }
    }

    /**
     * Deletes every row with the account's uid, whatever its template flag or uid range; when no
     * row is deleted it throws NotFoundException and no listener is called.
     */
    public void deleteObject(Account2 ac) throws ObjectStoreException, NotFoundException {
        synchronized(this.lock) {
            DataSource ds = null;

            try {
                ds = this.getDataSource();
                ds.open();
                int count = ds.delete("account", "UID = ?", new String[]{Integer.toString(ac.getUid())});
                if(count == 0) {
                    throw new NotFoundException();
                }
            } catch (SQLException e) {
                throw new ObjectStoreException(e);
            } finally {
                if (ds != null) {
                    QueryBuilder.release(ds);
                }
            }

            Iterator it = this.listeners.iterator();

            while(it.hasNext()) {
                ObjectManagerListener listener = (ObjectManagerListener)it.next();
                listener.onRemoved(ac);
            }

        }
    }

    /**
     * Array form of getAllNormal; an empty table yields EMPTY_RESULT itself.
     */
    @Override
    public Account2[] getAll() throws ObjectStoreException {
        synchronized(this.lock) {
            List accounts = this.getAllNormal();
            return (Account2[])accounts.toArray(EMPTY_RESULT);
        }
    }

    /**
     * Returns the first non-reserved, non-template row in AccountQueryParams order, or throws
     * NotFoundException when there is none.
     */
    public Account2 getFirstNonReserved() throws ObjectStoreException, NotFoundException {
        String sql = QueryBuilder.buildSelect("account", ACCOUNT_COLUMNS, NON_RESERVED_NO_TEMPLATES, AccountQueryParams.groupBy, AccountQueryParams.having, AccountQueryParams.orderBy, AccountQueryParams.limit);
        synchronized(this.lock) {
            DataSource ds = null;

            Account2 ac;
            try {
                ds = this.getDataSource();
                ds.open();
                ac = (Account2)ds.queryFirst(sql, AccountQueryParams.noArgs, this.rowMapper, false);
                if(ac == null) {
                    throw new NotFoundException();
                }
            } catch (SQLException e) {
                throw new ObjectStoreException(e);
            } finally {
                if (ds != null) {
                    QueryBuilder.release(ds);
                }
            }

            return ac;
        }
    }

    /**
     * Rewrites the row with the account's uid from buildValueMap, so a null app_type or
     * template_uid leaves that column as stored. Zero rows updated means NotFoundException;
     * otherwise listeners get onUpdated after the source has been released.
     */
    public void updateObject(Account2 ac) throws ObjectStoreException, NotFoundException {
        synchronized(this.lock) {
            DataSource ds = null;

            try {
                ds = this.getDataSource();
                ds.open();
                ContentValues2 values = this.buildValueMap(ac);
                int count = ds.update("account", values, "UID = ?", new String[]{Integer.toString(ac.getUid())});
                if(count == 0) {
                    throw new NotFoundException();
                }
            } catch (SQLException e) {
                throw new ObjectStoreException(e);
            } finally {
                if (ds != null) {
                    QueryBuilder.release(ds);
                }
            }

            Iterator it = this.listeners.iterator();

            while(it.hasNext()) {
                ObjectManagerListener listener = (ObjectManagerListener)it.next();
                listener.onUpdated(ac);
            }

        }
    }
}
