package datasource;

import database.CursorCallback;
import app.filecache.FileCacheEntry;
import java.sql.SQLException;
import java.util.List;

/**
 * Per-account file records of the cache and the cache consistency bookkeeping (table account_sorted_file_list and settings).
 */
public interface DataUsageCounter extends DomainCachedBytesDataSource {

    void updateLastConsistencyCheckTime(long time) throws SQLException;

    Integer getCurrentAccountAnalyze();

    void deleteAccountFileRecords(int acctUid);

    long getLastConsistencyCheckTime();

    long getAccountFileTimestamp(int acctUid);

    FileCacheEntry getFileRecord(int acctUid, String lookupKey);

    void setCurrentAccountAnalyze(Integer acctUid) throws SQLException;

    void listFileRecords(int acctUid, CursorCallback callback, int limit) throws SQLException;

    void saveFileRecord(int acctUid, FileCacheEntry fsc) throws SQLException;

    int countFileRecords(int acctUid);

    void deleteFileRecords(int acctUid, List keys);
}
