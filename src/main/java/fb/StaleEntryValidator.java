package fb;

import java.io.File;

import app.account.Account2;
import app.cache2.DcpCacheState;
import app.cache2.FreshnessInfo;
import app.model.Preferences;

/**
 * Decides whether a cached entry that would otherwise be refreshed may be served as it is.
 */
public abstract class StaleEntryValidator {

    /**
     * True for an entry whose response was marked immutable (Cache-Control: immutable, RFC 8246),
     * whose headers are on disk, and when the origin does not have to authenticate the request.
     */
    public static boolean validate(DcpCacheState context, Account2 account, File headerFile, FreshnessInfo freshness,
            Preferences pref, boolean requireServerAuth) {
        if (requireServerAuth || headerFile == null || !headerFile.exists() || freshness == null) {
            return false;
        }
        return freshness.cacheControl != null && freshness.cacheControl.isImmutable();
    }
}
