/*
 * Lays out the cache under MoboPaths.CACHE_DIR plus "Cache", with one "acct<index>" directory per
 * account. A purge first renames a directory aside, then deletes it recursively through
 * FileMetadata.deleteRecursive, either inline or as a TaskScheduler task. When the rename fails,
 * the files are deleted in place instead.
 */
package app.cache;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;

import app.account.Account2;
import app.core.FileMetadata;
import app.core.Preconditions2;
import app.core.TaskScheduler;
import app.files.io.DirectoryReaderFactory;

/**
 * Cache Directory
 */
public abstract class CacheDirectory {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(CacheDirectory.class.getName());
    /**
     * Supplies the random suffix that keeps names from repeated purges of the same account apart.
     */
    public static final Random RANDOM = new Random();

    public static Logger getLogger() {
        return LOG;
    }

    /**
     * Synchronized on the class, so two callers here don't try to create the root at once.
     */
    public static synchronized void ensureCacheDir() throws FileNotFoundException {
        File cacheDir = new File(getCacheRoot());
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            throw new FileNotFoundException("Unable to create directory " + cacheDir);
        }
    }

    /**
     * Example: index 3 gives the root plus "/acct3", with no trailing separator.
     */
    public static String accountDirPath(int accountIndex) {
        return getCacheRoot() + "/acct" + accountIndex;
    }
    
    public static String accountDirPathOf(Account2 account) {
        return accountDirPath(account.getUid());
    }

    public static String getCacheRoot() {
        return MoboPaths.CACHE_DIR + "Cache";
    }

    public static File getCacheDir() {
        return new File(getCacheRoot());
    }
    
    public static int purgeAccount(int accountIndex, boolean sync, DirectoryReaderFactory dirFactory) throws IllegalAccessException {
        File cacheDir = new File(accountDirPath(accountIndex));
        return purgeDir(cacheDir, accountIndex, sync, dirFactory);
    }

    /**
     * Moves the directory aside and deletes it, either now or in the background.
     * Returns -1 when the deletion was scheduled.
     */
    public static int purgeDir(File dir, int accountIndex, boolean sync, DirectoryReaderFactory dirFactory) throws IllegalAccessException {
        try {
            // The one-element array lets the Runnable store its count while the variable stays
            // final; a missing directory returns 0.
            final int[] result = {0};
            if (dir.exists()) {
                // Example: account 3 gives "_purge3-1234", or "_purge3--42" when nextInt is
                // negative.
                File tmpDir = new File(getCacheRoot() + "/_purge" + accountIndex + "-" + RANDOM.nextInt());
                final boolean renamed;
                if (!dir.renameTo(tmpDir)) {
                    getLogger().error("Can't rename cache dir, deleting files directly: from=" + dir + " to=" + tmpDir);
                    tmpDir = dir;
                }
                // Passed to deleteRecursive as its second argument; true only when the move aside
                // succeeded.
                renamed = !tmpDir.equals(dir);
                final File target = tmpDir;
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            result[0] = FileMetadata.deleteRecursive(target.getAbsolutePath(), renamed, dirFactory);
                        } catch (NotFoundException e) {
                            // do nothing
                        }
                    }
                };
                // A sync purge runs on the caller's thread and returns deleteRecursive's result,
                // or 0 after NotFoundException; otherwise it returns -1 at once.
                if (sync) {
                    task.run();
                } else {
                    result[0] = -1;
                    TaskScheduler.INSTANCE.scheduleNow(task);
                }
            }
            return result[0];
        } catch (Exception e) {
            // Any failure, scheduling included, is rethrown as IllegalAccessException carrying
            // only the message.
            throw new IllegalAccessException(e.getMessage());
        }
    }

    /**
     * Moves every entry of the cache root aside and deletes them in the background.
     */
    public static void purgeAllDirs(DirectoryReaderFactory dirFactory) {
        File dir = new File(getCacheRoot());
        // listFiles returns null when the root is missing or unreadable, and then nothing is
        // scheduled.
        File[] dirs = dir.listFiles();
        if (dirs != null) {
            final List<File> toPurge = new ArrayList<>(dirs.length);
            for (File f : dirs) {
                // Each entry gets a "_purge-" prefix, so an earlier "_purge3-7" becomes
                // "_purge-_purge3-7"; entries that can't be renamed are deleted in place.
                File tmpDir = new File(getCacheRoot() + File.separator + "_purge-" + f.getName());
                if (!f.renameTo(tmpDir)) {
                    toPurge.add(f);
                } else {
                    toPurge.add(tmpDir);
                }
            }
            // One background task deletes every entry in turn; a NotFoundException is logged, then
            // passed to Preconditions2.check(false).
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    for (File f : toPurge) {
                        try {
                            FileMetadata.deleteRecursive(f.getAbsolutePath(), true, dirFactory);
                        } catch (NotFoundException e) {
                            getLogger().error("purgeCacheDir Failed:", e);
                            Preconditions2.check(false);
                        }
                    }
                }
            };
            TaskScheduler.INSTANCE.scheduleNow(task);
        }
    }
}
