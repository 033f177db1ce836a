package app.cache3;

import java.util.Set;

import app.account.Account2;
import managers.AccountManager;

/**
 * How much the HTTP cache holds per account on disk, and the purges that keep it within each
 * account's limit. {@link CacheUsageTracker} keeps the counts.
 */
public interface CacheUsage {

    /** Recounts the account's cache files; the given files are the ones known to be in use. */
    void updateCacheUsage(AccountManager mgr, int uid, Set files);

    /** Bytes the account's cache holds. */
    long getCacheSize(Account2 acct);

    int getTrackedAccountCount();

    CacheUsageWrapper getDatabase();

    void purgeAccountDirectory(int acctUid);

    boolean checkConsistency(Account2[] accounts, boolean inline);

    /** Deletes the account's cached files whose names match the pattern. */
    void flushCache(Account2 acct, String pattern);

    /** Deletes the account's cached files until it is within its limit; returns how many went. */
    int purgeCache(Account2 acct, boolean inline);

    /** Starts the tracking (the background counting of the accounts' cache files). */
    void start();
}
