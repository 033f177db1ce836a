package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.sun.net.httpserver.HttpServer;
import com.velledex.cacheengine.CacheInitializer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.headers.ConnectionCallback;
import app.headers.Headers2.HeaderName;
import app.headers.HttpResponse;
import app.stats3.StatisticsResults;
import app.stats4.StatCounters;
import startup.PeriodicUsageFlush;

/**
 * The data-usage job from the program's start: the graph opens the data-usage and blacklist databases
 * with their schemas, and a request the program's request handler answers is recorded in the engine's
 * connection statistics and aggregated into the daily rows on the usage tracker's schedule
 * (CacheInitializer.initComponent starts it on the service handler); its timing counts in its
 * account's request counters.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnApplication.class)
public class DataUsageStartTest {

    @Test
    public void recordedUsageLandsInTheDailyRowsOnTheUsageTrackersSchedule() throws Exception {
        VpnApplication app = (VpnApplication) RuntimeEnvironment.getApplication();
        assertEquals(62, version("datausage.db"));
        assertEquals(5, version("domainblacklist.db"));
        assertEquals(4L, query("select count(*) from sqlite_master where type='table' and name in "
                + "('user_statistics', 'monthly_statistics', 'domain_statistic', 'nvpair_sql')"));

        // a request the program's request handler answers from a local origin
        HttpServer origin = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        origin.createContext("/", ex -> {
            byte[] body = new byte[5000];
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        origin.start();
        String host = "127.0.0.1:" + origin.getAddress().getPort();
        ConnectionCallback request = new ConnectionCallback("GET", "/usage");
        request.getHeaders().setHeader(HeaderName.HOST, host);
        HttpResponse response;
        try {
            response = app.component2.getRequestHandler().handle(request, "http://" + host + "/usage");
        } finally {
            origin.stop(0);
        }
        long received = response.getHeaderText().length() + 5000L;
        // the request is timed under the handler's account: the console thread's collect counts it
        StatisticsResults timings = app.component2.getConsoleManager().statsResults;
        assertEquals(1, timings.collect());
        StatCounters counters = timings.getBrowserStats().getCounters(app.component2.getRequestHandler().account.getUid());
        assertEquals(1L, counters.requestCount);
        assertEquals(received, counters.totalBytes);
        Handler handler = app.component2.getCacheService().getHandler();
        shadowOf(handler.getLooper()).idleFor(Duration.ofMillis(PeriodicUsageFlush.FLUSH_INTERVAL_MS));

        long sent = request.getHeaderString().length();
        assertEquals(received + sent, query("select sum(bytes_total) from user_statistics where referer_domain = '127.0.0.1'"));
        assertEquals(received, query("select sum(bytes_out_total) from domain_statistic where domain = '127.0.0.1'"));
        assertEquals(sent, query("select sum(bytes_in_total) from domain_statistic where domain = '127.0.0.1'"));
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
