/*
 * Resolves two file names for a cache key through CacheDataFile, places both in the cache
 * directory, creating it if needed, and wraps them in a CacheEntry. The second name becomes the
 * primary file and the first the secondary.
 */
package app.cache2;

import com.velledex.utilities.logging.MoboLogger;

import java.io.File;

import org.slf4j.Logger;

import app.account.Account2;
import app.cache.CacheDataFile;
import app.cache.CacheDirectory;

public class CacheFileFactory implements CacheEntryFactory {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(CacheFileFactory.class
            .getName());

    @Override
    public CacheEntry create(Account2 account, String cacheKey, String url, String cacheDir) {
        File dataFile = null;
        File metaFile = null;
        // One-element array used as an out-parameter that resolveBodyName may set; it becomes the
        // entry's complete flag and stays false when there is no key.
        boolean[] pdbAvail = new boolean[1];
        String acctDir = null;

        // A null key yields an entry with both files null and complete false.
        if (cacheKey != null) {
            if (account != null) {
                acctDir = CacheDirectory.accountDirPathOf(account);
            }
            String dataFileName = CacheDataFile.resolveBodyName(cacheKey, url, acctDir, pdbAvail);
            String metaFileName = CacheDataFile.responseHeadersName(cacheKey);

            try {
                File dataDir = new File(cacheDir);
                // mkdirs also returns false when the directory already exists, so the exists()
                // check lets an existing directory through.
                if (!dataDir.mkdirs() && !dataDir.exists()) {
                    throw new IllegalStateException("Unable to create cache dir: "
                            + dataDir.getAbsolutePath());
                }
                dataFile = new File(cacheDir, dataFileName);
                metaFile = new File(cacheDir, metaFileName);
            } catch (Exception e) {
                LOG.warn(e.getMessage());
                metaFile = null;
            }

            if (LOG.isDebugEnabled()) {
                // CR and LF are stripped so each name pair stays on one log line.
                LOG.debug("{} {}", dataFileName.replaceAll("[\r\n]", ""),
                        metaFileName.replaceAll("[\r\n]", ""));
            }
        }
        return new CacheEntry(metaFile, dataFile, pdbAvail[0]);
    }
}
