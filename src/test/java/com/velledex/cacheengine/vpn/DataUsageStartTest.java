package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import startup.PeriodicUsageFlush;

/**
 * The data-usage job from the program's start: the graph opens the data-usage and blacklist databases
 * with their schemas, and a request an app sends through the tunnel is recorded in the engine's
 * connection statistics once its flow is over and aggregated into the daily rows on the usage
 * tracker's schedule (CacheInitializer.initComponent starts it on the service handler).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnApplication.class)
public class DataUsageStartTest {

    @Test
    public void trafficThroughTheTunnelLandsInTheDailyRowsOnTheUsageTrackersSchedule() throws Exception {
        assertEquals(62, version("datausage.db"));
        assertEquals(5, version("domainblacklist.db"));
        assertEquals(4L, query("select count(*) from sqlite_master where type='table' and name in "
                + "('user_statistics', 'monthly_statistics', 'domain_statistic', 'nvpair_sql')"));

        HttpServer origin = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        origin.createContext("/", ex -> {
            byte[] body = "body of /usage".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        origin.start();
        VpnTunnelStartTest tunnel = new VpnTunnelStartTest();
        tunnel.setUp();
        try {
            tunnel.vpnUp();
            String host = "127.0.0.1:" + origin.getAddress().getPort();
            long received = tunnel.httpGet(40001, host, "/usage").length();
            long sent = ("GET /usage HTTP/1.1\r\nHost: " + host + "\r\n\r\n").length();
            long counted = 0;
            for (long end = System.currentTimeMillis() + 15000; counted == 0 && System.currentTimeMillis() < end; Thread.sleep(500)) {
                shadowOf(tunnel.app.vpnComponent.getCacheService().getHandler().getLooper())
                        .idleFor(Duration.ofMillis(PeriodicUsageFlush.FLUSH_INTERVAL_MS));
                counted = query("select count(*) from user_statistics where stat_source = '127.0.0.1'");
            }
            assertEquals(received + sent, query("select sum(bytes_total) from user_statistics where stat_source = '127.0.0.1'"));
            assertEquals(received, query("select sum(bytes_out_total) from domain_statistic where domain = '127.0.0.1'"));
            assertEquals(sent, query("select sum(bytes_in_total) from domain_statistic where domain = '127.0.0.1'"));
        } finally {
            tunnel.tearDown();
            origin.stop(0);
        }
    }

    /** A database of the program. */
    private static SQLiteDatabase open(String name) {
        return SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath(name).getPath(),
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
