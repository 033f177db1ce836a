package com.velledex.common.database.datasources.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import app.filecache.FileCacheEntry;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import datasource.DatabaseHelper;

/**
 * The cache usage database as the program opens it (DatabaseHelper over CacheUsageDatabase) and
 * its file-record data source: the consistency-check setting is seeded, and file records are kept,
 * counted and removed per account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CacheUsageDatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void fileRecordsAreKeptPerAccountInTheSeededDatabase() throws Exception {
        AccountSortedFileDataSource files = new AccountSortedFileDataSource(new DatabaseHelper(context, new CacheUsageDatabase(), null));
        files.open();

        assertEquals(0L, files.getLastConsistencyCheckTime());
        files.updateLastConsistencyCheckTime(1500L);
        assertEquals(1500L, files.getLastConsistencyCheckTime());

        files.saveFileRecord(7, new FileCacheEntry("a", 100L, 1000L));
        files.saveFileRecord(7, new FileCacheEntry("b", 200L, 3000L));
        files.saveFileRecord(8, new FileCacheEntry("c", 300L, 2000L));
        // a record with only its time known keeps the stored size
        files.saveFileRecord(7, new FileCacheEntry("a", null, 4000L));

        assertEquals(2, files.countFileRecords(7));
        assertEquals(4000L, files.getAccountFileTimestamp(7));
        assertEquals(Long.valueOf(100L), files.getFileRecord(7, "a").getFileSize());

        files.deleteFileRecords(7, Arrays.asList("a"));
        assertEquals(1, files.countFileRecords(7));
        assertNull(files.getFileRecord(7, "a"));
        assertEquals(1, files.countFileRecords(8));

        files.deleteAccountFileRecords(8);
        assertEquals(0, files.countFileRecords(8));
        assertEquals(0L, files.getAccountFileTimestamp(8));
        files.close();
    }
}
