package managers;

import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import app.cache3.CacheUsageTracker;
import app.core.TaskScheduler;
import app.files.io.DirectoryReaderFactory;
import datasource.DataUsageCounter;

/**
 * The app's cache usage tracker: its background work runs on the shared task scheduler, and an
 * account's directory is purged at once on the calling thread (its cache files and pending writes).
 */
public class CacheDirectoryMonitorImpl extends CacheUsageTracker {
    private static final Logger LOG = MoboLogger.INSTANCE.getLogger(CacheDirectoryMonitorImpl.class.getSimpleName());

    public CacheDirectoryMonitorImpl(DirectoryReaderFactory storage, DataUsageCounter counter) {
        super(storage, counter);
    }

    @Override
    public void purgeDirectory(int uid) {
        try {
            int purged = purgeAccount(uid);
            LOG.info("Purged cache directory of uid={}: {}", uid, purged);
        } catch (IllegalAccessException e) {
            LOG.error("Cache directory of uid={} not purged: {}", uid, e.getMessage());
        }
    }

    @Override
    public void runAsync(Runnable task) {
        TaskScheduler.INSTANCE.scheduleNow(task);
    }
}
