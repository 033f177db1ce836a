package app.cache.engine;

import java.io.File;

import app.account.Account2;
import app.cache.CacheDataFile;
import app.cache2.CacheLocation;
import app.model.Preferences;

/**
 * The cache engine's file layout and mode rules: an entry of an account is the pair
 * {@code acct<uid>/<lookupKey>.responseheaders} and {@code acct<uid>/<lookupKey>.body} under the
 * cache root.
 */
public abstract class CacheEngineImpl {

    /** The account's cache directory under the cache root. */
    public static File accountDir(File cacheRoot, Account2 account) {
        return new File(cacheRoot, "acct" + account.getUid());
    }

    /**
     * Opens (without creating any file) the location of the entry for the lookup key; the account
     * directory is created when missing.
     */
    public static CacheLocation openEntry(File cacheRoot, Account2 account, String lookupKey, String url) {
        File dir = accountDir(cacheRoot, account);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        File headerFile = new File(dir, CacheDataFile.responseHeadersName(lookupKey));
        File bodyFile = new File(dir, CacheDataFile.appendSuffix(lookupKey, "body"));
        return new CacheLocation(headerFile, bodyFile);
    }

    /** True in measure-only mode (or with no preferences): nothing is served from the cache. */
    public static boolean isNeverCache(Preferences pref) {
        return pref == null || pref.getMode() == Preferences.CacheMode.MEASURE_ONLY;
    }
}
