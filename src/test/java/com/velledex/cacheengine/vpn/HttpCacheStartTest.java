package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.velledex.cacheengine.CacheInitializer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.cache.engine.CacheEngine;
import app.cache.engine.HttpCacheHandler;
import app.core.PrefKey;
import app.headers.ConnectionCallback;
import app.headers.Headers2.HeaderName;
import app.headers.HttpResponse;

/**
 * The HTTP cache's rules, through the request handler the start hands the service
 * (CacheInitializer.initComponent, from the graph): a stale entry is revalidated, a no-store answer
 * is not kept, and a full cache evicts its oldest entry. (A fresh answer served again from the cache
 * through the tunnel, and counted: VpnTunnelStartTest.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnApplication.class)
public class HttpCacheStartTest {

    HttpServer origin;
    /** What reached the origin: path and If-None-Match. */
    final List<String> seen = new ArrayList<>();
    VpnApplication app;
    HttpCacheHandler handler;

    @Before
    public void setUp() throws Exception {
        origin = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        origin.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String validator = ex.getRequestHeaders().getFirst("If-None-Match");
            synchronized (seen) {
                seen.add(path + (validator == null ? "" : " " + validator));
            }
            byte[] body = ("body of " + path).getBytes(StandardCharsets.ISO_8859_1);
            if (path.startsWith("/stale")) {
                ex.getResponseHeaders().add("Cache-Control", "max-age=0");
                ex.getResponseHeaders().add("ETag", "\"v1\"");
                if ("\"v1\"".equals(validator)) {
                    ex.sendResponseHeaders(304, -1);
                    ex.close();
                    return;
                }
            } else {
                ex.getResponseHeaders().add("Cache-Control", path.startsWith("/nostore") ? "no-store" : "max-age=60");
            }
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        origin.start();
        app = (VpnApplication) RuntimeEnvironment.getApplication();
        handler = app.component2.getRequestHandler();
        // the cache directory is set once per process: entries an earlier start left go
        handler.getEngine().purge();
    }

    @After
    public void tearDown() {
        origin.stop(0);
        // the next start sets the process up again (its configuration among it)
        CacheInitializer.cacheModule = null;
    }

    String get(String path) throws Exception {
        String host = "127.0.0.1:" + origin.getAddress().getPort();
        ConnectionCallback request = new ConnectionCallback("GET", path);
        request.getHeaders().setHeader(HeaderName.HOST, host);
        HttpResponse response = handler.handle(request, "http://" + host + path);
        assertEquals(200, response.getStatusLine().getStatusCode());
        return new String(response.getBody(), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void staleEntryIsRevalidatedAndA304ServesTheCachedBody() throws Exception {
        assertEquals("body of /stale", get("/stale"));
        assertEquals("body of /stale", get("/stale"));
        assertEquals(Arrays.asList("/stale", "/stale \"v1\""), seen);
        assertEquals("body of /stale".length(), handler.preferences.getStatistics().getBytesSaved());
    }

    @Test
    public void noStoreAnswerIsNotKept() throws Exception {
        get("/nostore");
        get("/nostore");
        assertEquals(Arrays.asList("/nostore", "/nostore"), seen);
        assertTrue(handler.getEngine().listEntryHeaders().isEmpty());
    }

    @Test
    public void fullCacheEvictsItsOldestEntry() throws Exception {
        get("/old");
        get("/new");
        CacheEngine engine = handler.getEngine();
        for (File header : engine.listEntryHeaders()) {
            if (new String(Files.readAllBytes(header.toPath()), StandardCharsets.ISO_8859_1).contains("/old")) {
                header.setLastModified(System.currentTimeMillis() - 60_000);
            }
        }
        // no free space left: the cache may hold 60% of what it holds now
        app.component2.getPreferences().setInt(PrefKey.CACHE_PERCENT, 60);
        engine.getCacheMaintenance().setFreeSpace(() -> 0L);
        assertEquals(1, engine.getCacheMaintenance().runOnce());

        assertEquals("body of /new", get("/new"));
        assertEquals("body of /old", get("/old"));
        assertEquals(Arrays.asList("/old", "/new", "/old"), seen);
    }
}
