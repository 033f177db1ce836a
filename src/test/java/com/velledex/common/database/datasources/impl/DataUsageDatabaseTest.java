package com.velledex.common.database.datasources.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velledex.common.database.tables.DatabaseTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.database.tables.WifiDeadZonesTable;
import datasource.DatabaseHelper;

/** The data-usage database as the program opens it: a version 60 database is upgraded in place to 62. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataUsageDatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aVersion60DatabaseKeepsItsRowsAndGainsTheColumnsAndTableOf61And62() {
        SQLiteOpenHelper old = new SQLiteOpenHelper(context, "datausage.db", null, 60) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (DatabaseTable table : DataUsageDatabaseDefinition.getTables()) {
                    if (!(table instanceof WifiDeadZonesTable)) {
                        // the tables as version 60 had them: no bond_mode (61), no resub_deferred (62)
                        db.execSQL(table.toString().replaceAll(", (bond_mode|resub_deferred) [^,]*?(?=, |\\)$)", ""));
                    }
                }
                db.execSQL("insert into nvpair_sql (prefs_key, long_value, string_value) values (?, ?, ?)",
                        new Object[] {"DNS_REQUESTS", 7L, ""});
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        old.getWritableDatabase();
        old.close();

        NvPairDataSource pairs = new NvPairDataSource(new DatabaseHelper(context, new DataUsageDatabaseDefinition(), null));
        pairs.open();
        pairs.close();

        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("datausage.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try {
            assertEquals(62, db.getVersion());
            assertEquals(1L, count(db, "nvpair_sql where long_value = 7"));
            assertEquals(1L, count(db, "sqlite_master where type = 'table' and name = 'wifi_dead_zones'"));
            assertTrue(hasColumn(db, "user_statistics", "bond_mode"));
            assertTrue(hasColumn(db, "monthly_statistics", "bond_mode"));
            assertTrue(hasColumn(db, "licenses", "resub_deferred"));
        } finally {
            db.close();
        }
    }

    private static boolean hasColumn(SQLiteDatabase db, String table, String column) {
        try (Cursor c = db.rawQuery("select * from " + table + " limit 0", null)) {
            return c.getColumnIndex(column) >= 0;
        }
    }

    private static long count(SQLiteDatabase db, String from) {
        try (Cursor c = db.rawQuery("select count(*) from " + from, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }
}
