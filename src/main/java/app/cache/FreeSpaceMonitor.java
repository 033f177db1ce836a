/*
 * Tracks the free space of the cache root through a TimestampProvider. The constructor takes a
 * baseline, and each getFreeSpaceChange call returns the change since the last reading, then makes
 * the current reading the new baseline.
 */
package app.cache;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.io.File;

import org.slf4j.Logger;

import app.files.io.TimestampProvider;

public class FreeSpaceMonitor {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(FreeSpaceMonitor.class.getSimpleName());

    public final TimestampProvider storage;
    public final File cacheDir;

    public long lastFreeSpace;

    public FreeSpaceMonitor(TimestampProvider storage) {
        this.storage = storage;
        this.cacheDir = CacheDirectory.getCacheDir();
        this.lastFreeSpace = queryFreeSpace();
    }

    public long getFreeSpaceChange() {
        long lastFreeSpace = this.lastFreeSpace;
        this.lastFreeSpace = queryFreeSpace();
        LOG.debug("lastFreeSpace={}, currentFreeSpace={}", lastFreeSpace, this.lastFreeSpace);
        // Example: baseline 500 and now 450 give -50, and 450 becomes the baseline; a failed read
        // counts as 0.
        return this.lastFreeSpace - lastFreeSpace;
    }

    /** Returns the free space of the cache directory, or 0 if it can't be read. */
    public final long queryFreeSpace() {
        try {
            return storage.readTimestamp(cacheDir).getFreeSpace();
        } catch (NotFoundException e) {
            return 0;
        }
    }

    public long getLastFreeSpace() {
        return lastFreeSpace;
    }    
}
