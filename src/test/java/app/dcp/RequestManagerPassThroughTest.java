package app.dcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.common.config.CaptureRuleConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.cache.engine.CacheEngine;
import app.cache3.ServerQuotaManager;
import app.core.ConnectionManager;
import app.headers.ConnectionCallback;
import app.headers.Headers2;
import policy.FeaturePolicy;

/**
 * The proxy's request job: a client's GET handed to the RequestManager gets a request handler that
 * connects to the origin (a server on 127.0.0.1), sends the request and moves the origin's answer
 * into the client's buffer.
 */
public class RequestManagerPassThroughTest {

    private ServerSocket origin;
    private String seenByOrigin;
    private File cacheDir;

    /** An interface whose calls answer from the map by method name, else null / 0 / false. */
    @SuppressWarnings("unchecked")
    static <T> T stub(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            if (answers.containsKey(m.getName())) return answers.get(m.getName());
            Class<?> r = m.getReturnType();
            if (r == boolean.class) return false;
            if (r == long.class) return 0L;
            if (r == int.class) return 0;
            if (m.getName().equals("toString")) return type.getSimpleName();
            return null;
        });
    }

    static RequestManager newManager(File cacheDir, ConnectionManager filter) {
        System.setProperty("velledex.unitTest", "true");
        MoboConfig config = new MoboConfig();
        config.setGlobal(new GlobalConfig());
        MoboConfigInstance.setMoboConfig(config);
        ServerQuotaManager noQuota = stub(ServerQuotaManager.class, Map.of());
        AddressResolver platform = stub(AddressResolver.class, Map.of("getServerQuota", noQuota));
        RequestManager manager = new RequestManager(null, null, platform, null, filter, null, null, null, null,
                null, null, null, null, new FeaturePolicy(null, null), null, null, null, null);
        manager.cacheEngine = new CacheEngine(null, cacheDir);
        return manager;
    }

    @Before
    public void startOrigin() throws Exception {
        cacheDir = Files.createTempDirectory("proxy-cache").toFile();
        origin = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try (Socket s = origin.accept()) {
                InputStream in = s.getInputStream();
                StringBuilder head = new StringBuilder();
                while (!head.toString().endsWith("\r\n\r\n")) head.append((char) in.read());
                seenByOrigin = head.toString();
                OutputStream out = s.getOutputStream();
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                Thread.sleep(2000);
            } catch (Exception ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    @After
    public void stopOrigin() throws Exception {
        origin.close();
        MoboConfigInstance.reset(); // a later test's program start loads its own configuration
    }

    @Test
    public void getGoesToTheOriginAndItsAnswerToTheClient() throws Exception {
        // the forwarding filter keeps the request off the cache: it passes straight through
        RequestManager manager = newManager(cacheDir, stub(ConnectionManager.class, Map.of()));
        int port = origin.getLocalPort();
        ConnectionCallback request = new ConnectionCallback("GET", "/greeting");
        request.getHeaders().setHeader(Headers2.HeaderName.HOST, "127.0.0.1:" + port);
        InetSocketAddress dest = new InetSocketAddress("127.0.0.1", port);

        StopwatchListener handler = manager.createHandler(dest, "127.0.0.1", request, 1, CaptureRuleConfig.ForwardMode.IP);
        assertTrue(handler.isPassthru());

        ProxyRequest toClient = new ProxyRequest(1, 64 * 1024);
        ProxyRequest fromClient = new ProxyRequest(1, 1024);
        handler.attachDownstream(1, null, toClient, fromClient, request, new InetSocketAddress("127.0.0.1", 40000),
                null, null, false, false, false, false, null, true);
        try (Selector selector = Selector.open()) {
            assertTrue(handler.registerWith(selector));
            long deadline = System.currentTimeMillis() + 5000;
            while (!handler.isFinished() && System.currentTimeMillis() < deadline) {
                selector.select(100);
                for (SelectionKey key : selector.selectedKeys()) handler.handleKey(key);
                selector.selectedKeys().clear();
            }
        }

        assertTrue(handler.isFinished());
        assertTrue(seenByOrigin, seenByOrigin.startsWith("GET /greeting HTTP/1.1\r\n"));
        ByteBuffer data = toClient.getData();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        assertEquals("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello", new String(bytes, StandardCharsets.ISO_8859_1));

        // the finished handler goes back to the pool and is handed out again
        manager.releaseHandler(handler);
        assertFalse(manager.passHandlerPool.isEmpty());
        assertEquals(handler, manager.acquireRequestHandler(dest, request, "again", CaptureRuleConfig.ForwardMode.IP));
    }
}
