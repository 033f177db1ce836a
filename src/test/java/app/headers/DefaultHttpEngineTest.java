package app.headers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Requests sent by HttpRequest through DefaultHttpEngine to a local origin server. */
public class DefaultHttpEngineTest {

    private HttpServer origin;
    private final AtomicInteger hits = new AtomicInteger();
    private final AtomicReference<String> seenMethod = new AtomicReference<>();
    private final AtomicReference<String> seenBody = new AtomicReference<>();

    @Before
    public void startOrigin() throws Exception {
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/page", exchange -> {
            hits.incrementAndGet();
            seenMethod.set(exchange.getRequestMethod());
            seenBody.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "hello cache".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Cache-Control", "max-age=60");
            exchange.getResponseHeaders().add("ETag", "\"v1\"");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        origin.createContext("/created", exchange -> {
            byte[] body = "made".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(201, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        origin.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", "/page");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        origin.start();
    }

    @After
    public void stopOrigin() {
        origin.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + origin.getAddress().getPort() + path;
    }

    @Test
    public void getFetchesStatusHeadersAndBody() throws Exception {
        HttpRequest request = new HttpRequest("GET", url("/page"), null, null);
        HttpResponse response = request.execute(5000);

        assertEquals(200, response.getStatusLine().getStatusCode());
        assertEquals("max-age=60", response.getHeaders().getFirst(Headers2.HeaderName.CACHE_CONTROL));
        assertEquals("\"v1\"", response.getHeaders().getFirst(Headers2.HeaderName.ETAG));
        assertEquals("hello cache", new String(response.getBody(), StandardCharsets.UTF_8));
        assertEquals(1, hits.get());
    }

    @Test
    public void postSendsTheBody() throws Exception {
        HttpRequest request = new HttpRequest("POST", url("/page"), "text/plain", "q=1".getBytes(StandardCharsets.UTF_8));
        HttpResponse response = request.execute(5000);

        assertEquals(200, response.getStatusLine().getStatusCode());
        assertEquals("POST", seenMethod.get());
        assertEquals("q=1", seenBody.get());
    }

    @Test
    public void bodyOfAnother2xxIsRead() throws Exception {
        HttpRequest request = new HttpRequest("POST", url("/created"), "text/plain", "q=1".getBytes(StandardCharsets.UTF_8));
        HttpResponse response = request.execute(5000);

        assertEquals(201, response.getStatusLine().getStatusCode());
        assertEquals("made", new String(response.getBody(), StandardCharsets.UTF_8));
    }

    @Test
    public void noAutoRedirectHandsBackThe3xx() throws Exception {
        HttpRequest request = new HttpRequest("GET", url("/moved"), null, null);
        HttpResponse response = request.execute(5000, HttpEngine.RequestOption.NO_AUTO_REDIRECT);

        assertEquals(302, response.getStatusLine().getStatusCode());
        assertEquals("/page", response.getHeaders().getFirst(Headers2.HeaderName.LOCATION));
        assertNull(response.getBody());
        assertEquals(0, hits.get());
    }
}
