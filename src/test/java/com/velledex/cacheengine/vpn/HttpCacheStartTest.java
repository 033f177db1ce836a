package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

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
import org.robolectric.annotation.Config;

import app.cache.engine.CacheEngine;
import app.core.PrefKey;

/**
 * The HTTP cache's rules for an app's requests through the tunnel (the VPN brought up as in
 * VpnTunnelStartTest): a stale entry is revalidated, a no-store answer is not kept, and a full cache
 * evicts its oldest entry. (A fresh answer served again from the cache, and counted: VpnTunnelStartTest.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnApplication.class)
public class HttpCacheStartTest {

    HttpServer origin;
    /** What reached the origin: path and If-None-Match. */
    final List<String> seen = new ArrayList<>();
    final VpnTunnelStartTest tunnel = new VpnTunnelStartTest();
    int port = 40001;
    CacheEngine engine;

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
        tunnel.setUp();
        tunnel.vpnUp();
        engine = tunnel.app.vpnComponent.getRequestHandler().engine;
        // the cache directory is set once per process: entries an earlier start left go
        engine.purge();
    }

    @After
    public void tearDown() {
        origin.stop(0);
        tunnel.tearDown();
    }

    /** An app's GET through the tunnel; the body answered. */
    String get(String path) throws Exception {
        String answer = tunnel.httpGet(port++, "127.0.0.1:" + origin.getAddress().getPort(), path);
        assertTrue(answer, answer.startsWith("HTTP/1.1 200"));
        return answer.substring(answer.indexOf("\r\n\r\n") + 4);
    }

    @Test
    public void staleEntryIsRevalidatedAndA304ServesTheCachedBody() throws Exception {
        assertEquals("body of /stale", get("/stale"));
        assertEquals("body of /stale", get("/stale"));
        assertEquals(Arrays.asList("/stale", "/stale \"v1\""), seen);
    }

    @Test
    public void noStoreAnswerIsNotKept() throws Exception {
        get("/nostore");
        get("/nostore");
        assertEquals(Arrays.asList("/nostore", "/nostore"), seen);
        assertTrue(engine.listEntryHeaders().isEmpty());
    }

    @Test
    public void fullCacheEvictsItsOldestEntry() throws Exception {
        get("/old");
        get("/new");
        for (File header : engine.listEntryHeaders()) {
            if (new String(Files.readAllBytes(header.toPath()), StandardCharsets.ISO_8859_1).contains("/old")) {
                header.setLastModified(System.currentTimeMillis() - 60_000);
            }
        }
        // the disk has no free space left and the user lets the cache have 60% of what it may use: the next pass evicts
        tunnel.app.vpnComponent.getPreferences().setInt(PrefKey.CACHE_PERCENT, 60);
        engine.getCacheMaintenance().freeSpace = () -> 0L;
        assertEquals(1, engine.getCacheMaintenance().runOnce());

        assertEquals("body of /new", get("/new"));
        assertEquals("body of /old", get("/old"));
        assertEquals(Arrays.asList("/old", "/new", "/old"), seen);
    }
}
