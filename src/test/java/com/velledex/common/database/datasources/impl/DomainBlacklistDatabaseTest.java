package com.velledex.common.database.datasources.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import blacklisttables.FirstBlacklistTable;
import blacklisttables.SecondBlacklistTable;
import database.DataSource;
import datasource.DatabaseHelper;

/**
 * The blacklist database as the program opens it (DatabaseHelper over DomainBlacklistDatabase):
 * a new database gets every table, an older one the upgrade steps of its version, and the data
 * source on top of it reads and writes those tables.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DomainBlacklistDatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aNewDatabaseGetsEveryTableAndTheSeededSettings() throws Exception {
        BlacklistDataSource blacklist = new BlacklistDataSource(new DatabaseHelper(context, new DomainBlacklistDatabase(), null));
        blacklist.open();

        assertEquals(5, blacklist.database.getVersion());
        for (String table : new String[] {"blacklist", "blacklist_settings", "blacklisted_domains_seen", "blocked_items"}) {
            assertTrue(table, tableExists(table));
        }
        // the settings rows exist from the start, so the data source's updates find them
        assertEquals(0L, blacklist.getWorkingFilePosition());
        blacklist.setWorkingFilePosition(1234L);
        assertEquals(1234L, blacklist.getWorkingFilePosition());
        assertNull(blacklist.getInstalledVersion());
        blacklist.close();
    }

    @Test
    public void aVersionThreeDatabaseKeepsItsRowsAndGainsTheVersionFourAndFiveTables() {
        createOldDatabase(3);

        BlacklistDataSource blacklist = new BlacklistDataSource(new DatabaseHelper(context, new DomainBlacklistDatabase(), null));
        blacklist.open();

        assertEquals(5, blacklist.database.getVersion());
        assertTrue(tableExists("blacklisted_domains_seen"));
        assertTrue(tableExists("blocked_items"));
        assertEquals("ads", blacklist.getCategory("tracker.example"));
        blacklist.close();
    }

    @Test
    public void aVersionOneDatabaseIsRebuiltFromTheCurrentTables() {
        createOldDatabase(1);

        BlacklistDataSource blacklist = new BlacklistDataSource(new DatabaseHelper(context, new DomainBlacklistDatabase(), null));
        blacklist.open();

        assertTrue(tableExists("blocked_items"));
        assertNull(blacklist.getCategory("tracker.example"));
        blacklist.close();
    }

    @Test
    public void aDomainAddedTwiceIsStoredOnceAndFoundByCategory() throws Exception {
        BlacklistDataSource blacklist = new BlacklistDataSource(new DatabaseHelper(context, new DomainBlacklistDatabase(), null));
        blacklist.open();
        Set<String> domains = new HashSet<>(Collections.singletonList("Tracker.Example"));

        blacklist.addDomains(domains, "ads");
        // the unique constraint failure of the second insert is taken by addDomains itself
        blacklist.addDomains(domains, "ads");

        assertTrue(blacklist.containsDomain("tracker.example", Collections.singleton("ads")));
        assertFalse(blacklist.containsDomain("tracker.example", Collections.singleton("malware")));
        assertEquals(1L, count("blacklist"));
        blacklist.close();
    }

    @Test
    public void aSchemaCheckOnADatabaseWithoutItsTablesFailsThroughTheQueryErrorPath() {
        SQLiteDatabase empty = SQLiteDatabase.create(null);

        // the probe query fails with "no such table"; the schema logs it and reports invalid
        assertFalse(new DomainBlacklistDatabase().isValid(new DataSource(empty)));
        empty.close();
    }

    /** A blacklist database as an older version of the program left it, with one blacklisted domain. */
    private void createOldDatabase(int version) {
        SQLiteOpenHelper old = new SQLiteOpenHelper(context, "domainblacklist.db", null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(new FirstBlacklistTable().toString());
                db.execSQL(new SecondBlacklistTable().toString());
                db.execSQL("insert into blacklist (domain, category) values ('tracker.example', 'ads')");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        old.getWritableDatabase();
        old.close();
    }

    private boolean tableExists(String table) {
        return count("sqlite_master where type='table' and name='" + table + "'") == 1;
    }

    private long count(String from) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("domainblacklist.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("select count(*) from " + from, null)) {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            db.close();
        }
    }
}
