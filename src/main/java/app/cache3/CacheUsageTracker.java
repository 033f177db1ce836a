/*
 * Tracks how many bytes each account's file cache holds on disk, mirrors per-file records in a
 * cache usage database, and deletes files when an account grows past its limit or when asked to
 * flush or purge. Updates, flushes, purges and consistency rebuilds are handed to the subclass's
 * runAsync, and each task can be held between the optional startSignal and doneSignal barriers.
 * Every task reads and writes the shared accountSizes map and the shared database wrapper, whose
 * open and close calls bracket each batch of record work. A full rescan through analyzeAccount
 * stores the scanned account's uid as in progress first and clears it afterwards, so a later scan
 * can find and purge an account whose rescan never finished.
 */
package app.cache3;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.account.Account2;
import managers.AccountManager;
import app.cache.AccountDataFile;
import app.cache.CacheDataFile;
import app.cache.CacheDirectory;
import app.cache.CacheMapFile;
import app.core.FileMetadata;
import database.CursorCallback;
import database.DataSource;
import database.RowCursor;
import app.files.io.DirectoryLister;
import app.files.io.DirectoryReaderFactory;
import app.filecache.FileCacheEntry;
import app.identity.ResponseHeaderFilter;
import app.netstats.AccountFileCacheUsageRow;
import app.netstats.AccountFileCacheUsageRowReader;
import objectstore.ObjectStoreException;
import datasource.DataUsageCounter;

import com.velledex.apache.commons.StringUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

import org.slf4j.Logger;

/**
 * Subclasses supply runAsync, which runs every background task, and purgeDirectory, which
 * purgeAccountDirectory calls while holding this object's lock.
 */
public abstract class CacheUsageTracker implements CacheUsage {

    private static final Logger LOG = MoboLogger.INSTANCE.getLogger(CacheUsageTracker.class.getName());
    
    /**
     * Suffixes of metadata files; a file whose name ends with none of them counts as a data file,
     * and only data file bytes are counted toward an account's size or reported as freed.
     */
    private static final String[] CACHE_FILE_SUFFIXES = new String[] {
        ".responseheaders",
        ".bdy",
        ".hdr",
        ".requestheaders",
        ".reqhdr",
        ".responsemapfile"
    };
    
    //  uid -> size
    private final Map accountSizes = Collections.synchronizedMap(new HashMap());

    // Persisted per-file cache usage records
    private final CacheUsageWrapper database = new CacheUsageWrapper();

    /**
     * Both barriers are null by default, so tasks run without waiting; once set, each async task
     * waits on startSignal before its work and on doneSignal after it, letting a caller release
     * tasks together and then wait until they have finished.
     */
    public CyclicBarrier startSignal = null;
    public CyclicBarrier doneSignal = null;
    public final DirectoryReaderFactory storage;

    /**
     * The counter is handed to the database wrapper as its data source before any task can open
     * it.
     */
    public CacheUsageTracker(DirectoryReaderFactory storage, DataUsageCounter counter) {
        this.storage = storage;
        database.setDataSource(counter);
    }
    
    /**
     * Warns only when the size crosses the warning line between the two readings. Example: chunk
     * size 100 gives a limit of 104857600 bytes; at 80 percent the line is 83886080, so going from
     * 80000000 to 90000000 warns, but 90000000 to 95000000 does not. A configured percent of 100
     * or more turns the warning off.
     */
    private static void warnIfNearLimit(Account2 acct, long previousSize, long newSize) {
        
        long maxCacheLimit = acct.getChunkSize() * 1024L * 1024;
        int warnCacheLimitPercent = MoboConfigInstance.get().getGlobal().getCacheWarnPercent();
        if ( warnCacheLimitPercent < 100 ) {
            // maxCacheLimit is a long, so the multiplication is done in long arithmetic before the
            // division.
            long warnLimit = (warnCacheLimitPercent * maxCacheLimit) / 100;
            if ( previousSize < warnLimit && newSize > warnLimit)
                LOG.warn("Cache size nearing limit: acct="+acct+" cacheSize="+newSize+" limit="+maxCacheLimit);
        }
    }

    /**
     * Linear scan by equals; a null list holds no name.
     */
    private static boolean containsName(List names, String name) {
        if ( names != null ) {
            Iterator iter = names.iterator();
            while (iter.hasNext()) {
                String tmpName = (String) iter.next();
                if ( tmpName.equals(name))
                    return true;
            }
        }
        return false;
    }

    private static boolean isDataFile(File fl) {
        for ( int i = 0; i < CACHE_FILE_SUFFIXES.length; i++ )
            if ( fl.getName().endsWith(CACHE_FILE_SUFFIXES[i]))
                return false;
        return true;
    }
    
    /**
     * Builds a map from cache key to the list of files whose base name is that key, for keys in
     * cacheKeys only. The filter always answers false, so listFiles is used only to visit each
     * entry, and its result is not used. A null account or directory gives an empty map.
     */
    private Map groupFilesByKey(final Account2 acct, final File cacheDirectory, final List cacheKeys) {
        final Map cacheGroups = new HashMap();
        if ( acct != null && cacheDirectory != null ) {
            DirectoryLister lister = new DirectoryLister(cacheDirectory, storage);
            lister.listFiles(new FileFilter() {
                public boolean accept(File fl) {
                    if ( fl.isFile() ) {
                        String cacheKey = FileMetadata.baseName(fl);
                        if ( containsName(cacheKeys, cacheKey ) ) {
                            // Several files share one key, so a key's list is created on its first
                            // file and extended on later ones.
                            List cacheGroup = (List)cacheGroups.get(cacheKey);
                            if ( cacheGroup == null )
                                cacheGroup = new LinkedList();
                            cacheGroup.add(fl);
                            // Look for matching responsemapfile
                            try {
                                // Attempt to get encoded suffix
                                String suffix = FileMetadata.suffixOf(fl.getName());
                                // A response map file names another file in the same directory;
                                // that file joins the group if it exists. If suffixOf or
                                // readReference raises NotFoundException, the file still stays in
                                // its group, because the put comes after the catch.
                                if ( suffix.equalsIgnoreCase("responsemapfile") ) {
                                    // Create map file wrapper that wraps given cache key with
                                    // cache directory
                                    CacheMapFile mapFile = new CacheMapFile(cacheKey, cacheDirectory.toString());
                                    // read reference path from map file
                                    String reference = mapFile.readReference();
                                    // add referenced file to cluster (don't throw exception if you can't find it)
                                    File referencedFl = new File(cacheDirectory, reference);
                                    if ( referencedFl.exists() )
                                        cacheGroup.add(referencedFl);
                                }
                            }
                            catch (NotFoundException ignore) {}
                            cacheGroups.put(cacheKey, cacheGroup);
                        }
                    }
                    return false;
                }
            });
        }
        return cacheGroups;
    }

    /**
     * Resolves the account and queues the size update; a lookup failure is logged and nothing is
     * queued.
     */
    @Override
    public void updateCacheUsage(AccountManager mgr, int uid, final Set files) { 
        if ( LOG.isDebugEnabled() )
            LOG.debug("Cache usage: acct=" + uid + " files=" + files);
        try {
            Account2 acct = mgr.getByUid(uid);
            updateAsync(acct, files);
        }
        catch (NotFoundException e) {
            LOG.warn("BaseCacheUsage.updateCacheUsage", e);
        }
        catch (ObjectStoreException e) {
            LOG.warn("BaseCacheUsage.updateCacheUsage", e);
        }
    }
    
    /**
     * Adds the size change of the given entries to the tracked total, stores the entries, then
     * trims the account if the total reaches its limit plus 5 percent.
     */
    private void updateUsage(Account2 acct, Set files) {

        try {
            File acctCacheDirectory = new File(CacheDirectory.accountDirPathOf(acct));
            long acctSize = 0;
            long previousSize = 0;
            Long t = (Long) accountSizes.get(acct.getUid());
            if (t != null)
                previousSize = t.longValue();
            acctSize = previousSize;
            // Must run before updateDatabase: it compares each entry's size with the stored
            // record, which updateDatabase then overwrites.
            long directorySize = sizeOfNewFiles(acct, files);
            acctSize += directorySize;

            accountSizes.put(acct.getUid(), acctSize);

            // update the cache database
            updateDatabase(acct.getUid(), files);
            // Example: chunk size 100 gives 104857600 bytes, 110100480 with the buffer; eviction
            // then aims below 110100480 minus 11010048, that is 99090432 bytes.
            long maxCacheLimit = acct.getChunkSize() * 1024L * 1024;
            // 5% buffer before we start looking to delete old cache
            maxCacheLimit += maxCacheLimit / 20;

            if (LOG.isDebugEnabled()) {
                LOG.debug("Cache update: max=" + maxCacheLimit + " acct=" + acct + " newBytes=" + directorySize + " newTotal=" + acctSize + " path="
                        + acctCacheDirectory);
            }
            if (acctSize >= maxCacheLimit) {

                long updatedAccountSize = 0;
                long maxCacheLimitIntervening = maxCacheLimit - maxCacheLimit / 10;
                // A one-element array lets the eviction callback lower the running total in place;
                // its value afterwards is the size left after eviction.
                long[] updatedAccountSizeTemp = new long[1];
                updatedAccountSizeTemp[0] = acctSize;
                List deletedCacheKeys = evictLeastRecent(acct, updatedAccountSizeTemp, maxCacheLimitIntervening, acctSize);
                // Records are removed only for keys the eviction pass actually handled.
                if (!deletedCacheKeys.isEmpty())
                    database.deleteFileRecords(acct.getUid(), deletedCacheKeys);
                updatedAccountSize = updatedAccountSizeTemp[0];
                LOG.warn("Cache update: updatedAccountSize=" + updatedAccountSize + " maxCacheLimit=" + maxCacheLimitIntervening);
            } else
                warnIfNearLimit(acct, previousSize, acctSize);
        }
        catch (Exception ex) {
            LOG.error("Error updating BaseCacheUsage", ex);
        }

    }
    
    /**
     * Passing 0 as the previous size means any tracked total above the warning line logs a
     * warning.
     */
    public void checkLimit(Account2 acct) {
        
        Long size = (Long) accountSizes.get(acct.getUid());
        long totalSize = size != null ? size.longValue() : 0;
        warnIfNearLimit(acct, 0, totalSize);
    }

    /**
     * Replaces the tracked size with a full scan of the account directory, discarding any running
     * total.
     */
    private void computeUsage(Account2 acct) {
        
        File acctCacheDirectory = new File(CacheDirectory.accountDirPathOf(acct));
        long totalSize = analyzeAccount(acct, acctCacheDirectory);
        accountSizes.put(acct.getUid(), totalSize);
        if ( LOG.isDebugEnabled() )
            LOG.debug("Cache usage: " + acct + " bytes=" + totalSize);
        
    }

    /**
     * Delete the files of the specified cache key and get the total number of data bytes deleted. Metadata files are
     * deleted first; data files are deleted afterwards and their sizes summed.
     * 
     * @param cacheKey
     * @param databaseDirectory
     * @param sourceFiles
     * @return
     */
    private long deleteFiles(final String cacheKey, File databaseDirectory, final List sourceFiles) {

        // Metadata files are removed first and data files only after all of them are gone. If a
        // metadata file cannot be removed, the method returns at once with 0, since nothing has
        // been summed yet, and none of the data files are touched. A null key or list deletes
        // nothing and returns 0.
        long bytesDeleted = 0;
        if ( cacheKey != null && sourceFiles != null ) {
            List tobeDeleted = new ArrayList();
            Iterator iter = sourceFiles.iterator();
            while (iter.hasNext()) {
                File tmpFl = (File)iter.next();
                // store and delete after the metadata files
                if ( isDataFile(tmpFl)) {
                    tobeDeleted.add(tmpFl);
                }
                else {
                    // delete immediately if the metadata file
                    boolean deleted = tmpFl.delete();
                    if (deleted) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Deleted file " + StringUtils.defaultString(tmpFl.toString()));
                        }
                    } else {
                        LOG.error("Failure deleting " + StringUtils.defaultString(tmpFl.toString()));
                        return bytesDeleted;
                    }
                }
            }
            iter = tobeDeleted.iterator();
            while (iter.hasNext()) {
                File tmpFl = (File)iter.next();
                // The length is read before delete, because a deleted file reports length 0.
                long dataFileLength = tmpFl.length();
                boolean deleted = tmpFl.delete();
                if (deleted) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Deleted file " + StringUtils.defaultString(tmpFl.toString()));
                    }
                    bytesDeleted += dataFileLength;
                } else 
                    LOG.error("Failure deleting " + StringUtils.defaultString(tmpFl.toString()));
            } 
        }
        return bytesDeleted;
    }

    /**
     * Walks the account's stored file records through a cursor callback, deleting each record's
     * sibling files and subtracting the freed bytes, until the total falls below maxCacheLimit. At
     * most three passes are made, each passing 50 to listFileRecords. It returns every key it
     * visited, even ones whose files freed no bytes, so the caller can drop those records.
     */
    private List evictLeastRecent(Account2 acct, final long[] updatedAccountSize, final long maxCacheLimit, long prevAccountSize) {
        final File dir = new File(CacheDirectory.accountDirPathOf(acct));
        final List deletedFileList = new LinkedList();
        int purgeIterations = 0;
        
        try {
            // limit to 3 purge iterations
            while ( purgeIterations < 3 && updatedAccountSize[0] > maxCacheLimit ) {
                database.listFileRecords(acct.getUid(), new CursorCallback() {
                    @Override
                    public boolean onRow(DataSource dataSource, RowCursor cursor) {
                        AccountFileCacheUsageRow fileRow = new AccountFileCacheUsageRowReader(cursor).read();
                        // Once the running total is under the target, the callback answers false
                        // and deletes nothing more.
                        if ( updatedAccountSize[0] < maxCacheLimit )
                            return false;
                        deletedFileList.add(fileRow.getLookupKey());
                        // get list of matching files and delete
                        CacheDataFile dataFile = new CacheDataFile(dir.getPath(), fileRow.getLookupKey());
                        long bytesDeleted = deleteFiles(fileRow.getLookupKey(), dir, dataFile.listSiblings());
                        long updatedTotal = updatedAccountSize[0] - bytesDeleted;
                        updatedAccountSize[0] = updatedTotal;
                        return true;
                    }
                }, 50);
                purgeIterations++;
            }
        }
        catch(Exception ex) {
            LOG.error("DB error deleting keys for account "+acct, ex);
        }
        // The map is written only when something was subtracted; an exception mid-pass still
        // leaves the partly lowered total stored here.
        if (prevAccountSize != updatedAccountSize[0]) {
            accountSizes.put(acct.getUid(), updatedAccountSize[0]);
            LOG.warn("Cache cleanup: prev=" + prevAccountSize + " new=" + updatedAccountSize[0] + " max=" + maxCacheLimit);

           
        }
        LOG.warn("Cache update: updatedAccountSize=" + updatedAccountSize[0] + " maxCacheLimit=" + maxCacheLimit);
        return deletedFileList;
    }

    /**
     * Runs updateUsage on the subclass's executor; updateUsage catches its own exceptions, so
     * awaitDone is still reached when the update fails.
     */
    private void updateAsync(final Account2 acct, Set files) {
        
        final Set myFiles = files;
        runAsync(new Runnable() {
            public void run() {
                awaitStartSignal();
                updateUsage(acct, myFiles);
                awaitDone();
            }
        });
    }

    /**
     * Delete the cache files whose response headers match the supplied pattern
     * 
     * @param acct
     * @param pattern
     * @return List of deleted lookup keys
     */
    private List listKeys(Account2 acct, String pattern) {

        // Lists the account's response header files that ResponseHeaderFilter accepts for the
        // pattern, deletes every file grouped under each of their keys, and lowers the tracked
        // size by the data bytes freed. It returns the keys handled.
        File acctCacheDirectory = new File(CacheDirectory.accountDirPathOf(acct));
        long bytesDeleted = 0;
        long updatedAccountSize = 0;
        long previousAccountSize = 0;
        Long t = (Long) this.accountSizes.get(acct.getUid());
        // An untracked account is treated as size 0, so the stored size after a purge may go
        // negative.
        if (t == null) {
            t = new Long(0);
        }
        previousAccountSize = t;
        List deletedFileList = new LinkedList();
        DirectoryLister lister = new DirectoryLister(acctCacheDirectory, storage);
        ResponseHeaderFilter filter = new ResponseHeaderFilter(pattern, acctCacheDirectory, storage);
        List responsefiles = lister.listNames(filter);
        List keys = extractKeys(responsefiles);

        if (responsefiles != null && responsefiles.size() > 0) {

            // Files are grouped once up front, so each key's group is looked up rather than
            // rescanned per header file.
            Map keyFileMap = groupFilesByKey(acct, acctCacheDirectory, keys);
            Iterator iter = responsefiles.iterator();
            File resFl = null;
            while (iter.hasNext()) {
                resFl = (File) iter.next();
                String key = FileMetadata.keyOf(resFl);
                // have we already processed this group
                if (!deletedFileList.contains(key)) {
                    List sourceFiles = (List) keyFileMap.get(key);
                    // A key with no group gets null here, which deleteFiles turns into 0 bytes.
                    long accountBytesDeleted = this.deleteFiles(key, acctCacheDirectory, sourceFiles);
                    if (accountBytesDeleted > 0)
                        bytesDeleted += accountBytesDeleted;
                    deletedFileList.add(key);
                }
            }
            updatedAccountSize = previousAccountSize - bytesDeleted;
            if (updatedAccountSize != previousAccountSize) {
                accountSizes.put(acct.getUid(), updatedAccountSize);
                LOG.warn("Purged acct" + acct.getUid() + " files matching pattern" + pattern + " prev=" + previousAccountSize + " new="
                        + updatedAccountSize);

               
            }
        }
        return deletedFileList;
    }

    /**
     * Maps each file to its key in list order, so duplicates stay; a null list gives an empty
     * list.
     */
    private List extractKeys(List responsefiles) {

        List keys = new LinkedList();
        if (responsefiles == null)
            return keys;
        Iterator iter = responsefiles.iterator();
        while (iter.hasNext()) {
            File resFl = (File) iter.next();
            keys.add(FileMetadata.keyOf(resFl));
        }
        return keys;
    }

    /**
     * flush cached items that match a certain pattern.
     * 
     * @param acct
     * @param pattern
     */
    private void flushByPattern(Account2 acct, String pattern) {

        // A null pattern or account does nothing.
        if (pattern == null || acct == null)
            return;
        try {
            List deletedCacheKeys = listKeys(acct, pattern);
                // record the deleted cache keys
                database.deleteFileRecords(acct.getUid(), deletedCacheKeys);
        }
        catch (Exception ex) {
            LOG.error("Error flushing cache with pattern" + pattern, ex);
        }
    }

    /**
     * Count the response header files in an account cache directory.
     * 
     * @param uid
     * @return
     */
    private int countDiskFiles(final int uid) {

        // The count is kept in a one-element array so the anonymous filter can change it; the
        // filter answers false, so no names are collected and only the count comes back.
        if ( LOG.isDebugEnabled() )
            LOG.debug("getDiskFileCount entered: acctUid={} {}",uid, CacheUtils.describeMemory());
        File cacheDir = new File(CacheDirectory.accountDirPath(uid));
        final int[] files = new int[1];
        files[0] = 0;
        DirectoryLister lister = new DirectoryLister(cacheDir, storage);
        lister.listNames( new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // Only response header files are counted, one per cached item, which is what
                // checkConsistency compares with the database record count.
                if (isResponseHeadersName(name)) {
                    files[0] = ++files[0];
                }
                return false;
            }
        });
        int fileCount = files[0];
        if ( LOG.isInfoEnabled() )
            LOG.info("getDiskFileCount exited: acctUid={} count={} {}", uid, fileCount, CacheUtils.describeMemory());
        return files[0];
    }

    /**
     * Compares the suffix case-insensitively; a name with no readable suffix is not a response
     * header name.
     */
    private boolean isResponseHeadersName(String name) {

        try {
            String suffix = FileMetadata.suffixOf(name);
            if (suffix.equalsIgnoreCase("responseheaders"))
                return true;
        }
        catch (NotFoundException ex) {
        }
        return false;
    }
    
    /**
     * Returns -1 for an account with no tracked size, so callers can tell "unknown" from an empty
     * cache of 0.
     */
    @Override
    public long getCacheSize(Account2 acct) {
        Long size = (Long) this.accountSizes.get(acct.getUid());
        if ( size == null )
            return -1;
        return size.longValue();
    }
    
    /**
     * Builds the response header file beside the given file, from its base name plus
     * ".responseheaders"; a file with no parent gives a relative path. The file need not exist.
     */
    public File headerFileFor(File fl) {
        String headerFname = FileMetadata.baseName(fl) + ".responseheaders";
        File cacheDirectory = null;
        String parent = fl.getParent();
        if (parent != null)
            cacheDirectory = new File(parent, headerFname);
        else
            cacheDirectory = new File(headerFname);
        return cacheDirectory;
    }
    
    /**
     * Counts accounts with a tracked size, including those stored with 0.
     */
    @Override
    public int getTrackedAccountCount() {
        return accountSizes.size();
    }
    
    /**
     * Sums the change each entry brings: with a stored size the difference, otherwise the full new
     * size. Example: stored 300, new 500 adds 200; stored 500, new 300 adds -200. Entries with no
     * size are skipped, and a failed lookup counts the full new size.
     */
    private long sizeOfNewFiles(Account2 acct, Set files) {
        long newSize = 0;
        try {
            database.open();
            Iterator iter = files.iterator();
            while (iter.hasNext()) {

                FileCacheEntry newEntry = (FileCacheEntry) iter.next();
                FileCacheEntry oldEntry = null;
                if (newEntry.getSize() != null) {
                    try {
                        oldEntry = database.getEntry(acct.getUid(), newEntry.getKey());
                    }
                    catch (SQLException ex) {
                        LOG.error("Error looking up file " + newEntry.getKey() + " for account " + acct, ex);
                    }
                    if (oldEntry != null && oldEntry.getSize() != null)
                        newSize += newEntry.getSize() - oldEntry.getSize();
                    else
                        newSize += newEntry.getSize();
                }
            }
        }
        catch (SQLException ex1) {
            LOG.error("Error opening database", ex1);
        }
        finally {
           // Closed in finally so a failed open or lookup does not leave the database open for the
           // next task.
           database.close();
        }
        return newSize;
    }

    /**
     * Store the given file entries in the cache database
     * 
     * @param uid
     * @param files
     */
    private void updateDatabase(final int uid, Set files) {
        // Each entry is stored on its own; one failing record is logged and the rest are still
        // written.
        try {
            database.open();
            // update the cache database
            Iterator iter = files.iterator();
            while (iter.hasNext()) {
                FileCacheEntry entry = (FileCacheEntry) iter.next();
                try {
                    database.putEntry(uid, entry);
                }
                catch (SQLException ex2) {
                    LOG.error("Error updating record " + entry, ex2);
                }
            }

        }
        catch (SQLException ex1) {
            LOG.error("Error opening database", ex1);
        }
        finally {
            database.close();
        }
    }
    @Override
    public CacheUsageWrapper getDatabase() {
        return database;
    }

    /**
     * Synchronized with checkConsistency so a directory purge and a consistency check on this
     * object never overlap.
     */
    @Override
    public synchronized void purgeAccountDirectory(int acctUid) {
        
        purgeDirectory(acctUid);
    }

    /**
     * Compares, per account, the database record count with the count of response header files on
     * disk. A mismatch queues a full rescan; a match queues a reload of the stored value into
     * accountSizes. It returns true when at least one rescan was queued; it returns false at once
     * when a non-inline check ran within the configured interval.
     */
    @Override
    public synchronized boolean checkConsistency(Account2[] accounts, boolean inline) {
        
        boolean asyncChecking = false;
        
        if ( ! inline ) {
            try {
                long nowTime = System.currentTimeMillis();
                // The check time is stored before the accounts are scanned, so a check that fails
                // part way is still counted for the interval; an error reading or writing it is
                // logged and the check goes on.
                long previousUpdate = database.getLastConsistencyCheckTime();
                // skip the consistency check if it was performed within the configured interval
                if (previousUpdate >= nowTime - MoboConfigInstance.get().getGlobal().getCacheUsageConsistencyCheckIntervalMS()) {
                    if (LOG.isDebugEnabled())
                        LOG.debug("Skipping BaseCacheUsage consistency check, last check time=" + database.getLastConsistencyCheckTime() + " now=" + nowTime);
                    return asyncChecking;
                } else if (LOG.isDebugEnabled())
                    LOG.debug("Performing BaseCacheUsage consistency check, last check time=" + previousUpdate + " now=" + nowTime);
                database.updateLastConsistencyCheckTime(nowTime);
            }
            catch (Exception e) {
                LOG.warn("Error checking DB for last BaseCacheUsage consistency check time", e);
            }
        }

        for (int i = 0; i < accounts.length; i++) {
            final Account2 acct = accounts[i];
            final int[] dbCount = new int[] { 0 };
            try {
                // If the count cannot be read it stays 0, which forces a rescan for any account
                // with files on disk.
                dbCount[0] = database.countFileRecords(acct.getUid());
            }
            catch (SQLException ex1) {
                LOG.error("Unable to get file count for account=" + acct + ", rebuilding sorted list", ex1);
            }
            
            final int[] diskCount = new int[1];
            diskCount[0] = countDiskFiles(acct.getUid());
            if ( LOG.isDebugEnabled() ) {
                LOG.debug("Account: " + acct + " db filecount=" + dbCount[0] + " disk filecount=" + diskCount[0]);
            }
            // With no files on disk nothing is rebuilt, even if stale records remain.
            if ( diskCount[0] > 0 && (dbCount[0] == 0 || dbCount[0] != diskCount[0] )) {
                asyncChecking = true;
                
                runAsync(new Runnable() {
                    public void run() {

                        awaitStartSignal();
                        try {
                            // need to wipe all of the old entries that are no longer associated with an entry in disk
                            if ( dbCount[0] > diskCount[0] )
                                database.remove(acct.getUid());
                            if ( LOG.isDebugEnabled() ) {
                                LOG.debug("Analyzing cache usage: " + acct);
                            }
                            computeUsage(acct);
                            checkLimit(acct);
                        }
                        catch (Throwable t) {
                            LOG.error("Error analyzing cache usage for account " + acct, t);
                        }
                        finally {
                            awaitDone();
                        }
                    }
                });
            }
            else {
                // reload the stored usage for this account
                this.accountSizes.remove(acct.getUid());
                runAsync(new Runnable() {
                    public void run() {
                        
                        awaitStartSignal();
                        try {
                            long lastAccessed = database.getAccountFileTimestamp(acct.getUid());
                            accountSizes.put(acct.getUid(), lastAccessed);
                        }
                        catch (Throwable t) {
                            LOG.error("Error getting cache usage for account " + acct, t);
                        }
                        finally {
                            awaitDone();
                        }
                    }
                });
            }
        }
        return asyncChecking;
    }

    /**
     * Queues flushByPattern behind the barriers; the caller does not wait for it.
     */
    @Override
    public void flushCache(final Account2 acct, final String pattern) {
        
       runAsync(new Runnable() {
           public void run() {
               awaitStartSignal();
               flushByPattern(acct, pattern);
               awaitDone();
           }
       });
        
    }

    /**
     * Queues a purge and rescan of the account. With inline true the caller blocks until the task
     * ends and gets the purge result; otherwise the value returned is usually still -1.
     */
    @Override
    public int purgeCache(final Account2 acct, boolean inline) {
        
        if ( LOG.isDebugEnabled() ) {
            LOG.debug("PurgeCache: acct="+acct);
        }
        
        // -1 marks "not finished"; the finally block raises any negative result to 0, so a waiter
        // is always released, even after an exception.
        final Integer[] results = new Integer[] { -1 };
        Runnable purgeTask = new Runnable() {
            public void run() {
                // Inside the anonymous class this is the Runnable itself, the same object the
                // caller waits on, so notify here wakes that wait.
                synchronized (this) {
                    try {
                        results[0] = purgeAccount(acct.getUid());
                        // recompute usage
                        computeUsage(acct);
                    } catch (IllegalAccessException ex) {
                        LOG.error("Error purging cache", ex);
                    }
                    finally {
                        
                        if ( results[0].intValue() < 0 )
                            results[0] = 0;
                        notify();
                    }
                }
            }
        };
        
        runAsync(purgeTask);
        if ( inline ) {
            try {
                synchronized (purgeTask) {
                    // Looping on the result guards against a spurious wakeup and against the task
                    // finishing before the caller starts waiting.
                    while (results[0].intValue() < 0) {
                        purgeTask.wait();
                    }
                }
            }
            catch (InterruptedException ex) {
                LOG.error("Interrupted waiting for cache purge: " + acct);
            }
        }
        return results[0].intValue();
    }

    /**
     * Interruption and a broken barrier are only logged, and the task goes ahead with its work
     * anyway.
     */
    private void awaitStartSignal() {
        if ( startSignal != null ) {
            try {
                startSignal.await();
            }
            catch (InterruptedException ex) {
                LOG.warn("startSignal interrupted", ex);
            }
            catch (BrokenBarrierException ex) {
                LOG.warn("startSignal BrokenBarrier", ex);
            }
        }
    }
    
    /**
     * Same handling as the start barrier: failures are logged and the task ends normally.
     */
    private void awaitDone() {
        if ( doneSignal != null ) {
            try {
                doneSignal.await();
            }
            catch (InterruptedException ex) {
                LOG.warn("doneSignal interrupted", ex);
            }
            catch (BrokenBarrierException ex) {
                LOG.warn("doneSignal BrokenBarrier", ex);
            }
        }
    }
    
    public void start() {
        
    }

    /**
     * Update the database that an analysis is in progress
     * 
     * @param acct
     */
    private void markAnalyzing(Account2 acct) {

        try {
            database.open();
            database.setCurrentAccountAnalyze(acct.getUid());
            
        }
        catch (SQLException ex) {
            LOG.warn("Error setting current analyzing account", ex);
        }
    }

    /**
     * Reset the database to indicate no analysis is in progress
     */
    private void clearAnalyzing(Account2 acct) {
        
        // The close sits in finally so the connection opened by markAnalyzing is released even if
        // clearing fails.
        try {
            database.clearCurrentAccountAnalyze();
        }
        catch (SQLException ex) {
            LOG.warn("Error clearing current analyzing account", ex);
        }
        finally {
            database.close();
        }
    }
    
    /**
     * Delete the account's cache directory and pending writes
     * 
     * @param uid
     * @return combined result of both purges
     * @throws IllegalAccessException
     */
    public int purgeAccount(final int uid) throws IllegalAccessException {

        return CacheDirectory.purgeAccount(uid, true, storage) + AccountDataFile.purgePendingWrite(uid, true, storage);
    }

    public abstract void purgeDirectory(final int uid);

    public abstract void runAsync(Runnable task);
    
    /**
     * Iterate all cache header files to get associated set of data files and sum total
     * 
     * @param acct
     * @param dataFile
     * @return
     */
    private long analyzeAccount(final Account2 acct, File dataFile) {
        
        LOG.warn("Analyze acct: " + acct);
        long returnValue = 0;
        purgeInterruptedAccount();
        try {
        
            markAnalyzing(acct);
            
            
            final long[] total = new long[1];
            // The lister gets the configured maximum last access age in seconds and the flag true,
            // for both the top directory and every nested one.
            DirectoryLister lister = new DirectoryLister(dataFile, storage, Long.valueOf(MoboConfigInstance.get().getGlobal()
                    .getCacheUsageMaxLastAccessTimeAgeSeconds()), true);
            lister.listFiles(new FileFilter() {
                @Override
                public boolean accept(File fl) {
                    
                    // Nested directories are walked by recursing with this same filter, which adds
                    // their bytes to the same total and their records to the same account.
                    if ( fl.isDirectory() ) {
                        // Nested directories are listed with this same filter, so the analysis
                        // state is marked and cleared only once.
                        new DirectoryLister(fl, storage, Long.valueOf(MoboConfigInstance.get().getGlobal()
                                .getCacheUsageMaxLastAccessTimeAgeSeconds()), true).listFiles(this);
                    }
                    else if ( isDataFile(fl)  ) {
                        long length = fl.length();
                        total[0] += length;
                        // Lookup header file if it exists
                        File headerFl = headerFileFor(fl);
                        if ( headerFl != null && headerFl.exists() ) {
                            try {
                                // A data file's record is keyed by its header file's base name and
                                // carries the data length with the header's modification time.
                                database.putEntry(acct.getUid(), new FileCacheEntry(FileMetadata.baseName(headerFl), length, headerFl.lastModified()));
                            }
                            catch (SQLException ex1) {
                                LOG.error("Error creating entry, acct="+acct+" file="+FileMetadata.baseName(fl), ex1);
                            }
                        }
                    }
                    else if ( isHeaderFile(fl) ) {
                        try {
                            // A header file alone gives a record with no size; sizeOfNewFiles
                            // skips entries whose size is null.
                            database.putEntry(acct.getUid(), new FileCacheEntry(FileMetadata.baseName(fl), null, fl.lastModified()));
                        }
                        catch (SQLException ex1) {
                            LOG.error("Error creating entry, acct="+acct+" file="+FileMetadata.baseName(fl), ex1);
                        }
                    }
                    // Always false: the filter is used only for its side effects on the total and
                    // the database.
                    return false;
                }
            });
            returnValue = total[0];
        }
        finally {
            
            clearAnalyzing(acct);
        }
        LOG.warn("Done analyze acct: " + acct);
        
        return returnValue;
    }
    
    /**
     * If a previous scan recorded an account as in progress and never cleared it, that account's
     * cache is purged, since its records may be partial. The marker is cleared before the purge,
     * so a failing purge is logged once and not retried by the next scan.
     */
    private void purgeInterruptedAccount() {
        
        Integer interruptedAcct = null;
        try {

            interruptedAcct = database.getCurrentAccountAnalyze();
            if ( interruptedAcct != null ) {
                LOG.warn("Previously analyzing " + interruptedAcct + ", unable to complete. Purging account");
                database.clearCurrentAccountAnalyze();
                try {
                    purgeAccount(interruptedAcct);
                    LOG.warn("Purged acct " + interruptedAcct);
                } catch (IllegalAccessException ex) {
                    LOG.error("Error deleting cache directory", ex);
                }

            }
        }
        catch (SQLException ex) {
            LOG.warn("Error getting account being analyzed", ex);
        }
    }

    /**
     * A header file here is one whose name ends in the response headers suffix, in any letter
     * case.
     */
    private boolean isHeaderFile(File fl) {
        return isResponseHeadersName(fl.getName());
    }
    

}
