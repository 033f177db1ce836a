package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.CacheInitializer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.database.tables.DomainStatisticTable;
import app.problemreport.ConnectionState;
import startup.PeriodicUsageFlush;

/**
 * The data-usage job from the program's start: the graph opens the data-usage and blacklist databases
 * with their schemas, and usage recorded in the engine's connection statistics is aggregated into the daily
 * rows on the usage tracker's schedule (CacheInitializer.initComponent starts it on the service
 * handler).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnApplication.class)
public class DataUsageStartTest {

    @Test
    public void recordedUsageLandsInTheDailyRowsOnTheUsageTrackersSchedule() {
        VpnApplication app = (VpnApplication) RuntimeEnvironment.getApplication();
        assertEquals(62, version("datausage.db"));
        assertEquals(5, version("domainblacklist.db"));
        assertEquals(4L, query("select count(*) from sqlite_master where type='table' and name in "
                + "('user_statistics', 'monthly_statistics', 'domain_statistic', 'nvpair_sql')"));

        ConnectionState statistics = CacheInitializer.cacheModule.provideSettingsState();
        statistics.recordDtRequest("www.example.com", "com.example.browser", "www.example.com", 5000L, 200L, "test",
                ConnectionType.WIFI, "10.0.0.2", ConnectionType.WIFI, 0L, 0, false,
                DomainStatisticTable.BondingMode.WIFI_BONDING_DISABLED);
        Handler handler = app.component2.getCacheService().getHandler();
        shadowOf(handler.getLooper()).idleFor(Duration.ofMillis(PeriodicUsageFlush.FLUSH_INTERVAL_MS));

        assertEquals(5200L, query("select sum(bytes_total) from user_statistics where referer_domain = 'com.example.browser'"));
        assertEquals(5000L, query("select sum(bytes_out_total) from domain_statistic where domain = 'example.com'"));
    }

    /** A database of the program (in the data folder of the context its graph was built on). */
    private static SQLiteDatabase open(String name) {
        return SQLiteDatabase.openDatabase(CacheInitializer.cacheModule.context.getDatabasePath(name).getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
    }

    private static int version(String name) {
        SQLiteDatabase db = open(name);
        try {
            return db.getVersion();
        } finally {
            db.close();
        }
    }

    private static long query(String sql) {
        SQLiteDatabase db = open("datausage.db");
        try (Cursor c = db.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            db.close();
        }
    }
}
