/*
 * STAND-IN, not part of the app: a small problem-report server on 127.0.0.1 for tests.
 * It takes the problem reports the app posts (HttpSupportRequestSender ->
 * MultipartProblemReportClient: an HTTP POST of multipart/form-data to
 * "http://" + PrefKey.ADMIN_URL + GlobalConfig.problemReportServerPostHandler + "/owner/agent?query"),
 * keeps each one (path, query, headers, body) and answers 200 "OK". It can be told to refuse the
 * next requests (HTTP 503). The test that needs it starts it and puts "127.0.0.1:port" into
 * PrefKey.ADMIN_URL (with PrefKey.PROBLEM_REPORT_SSL off).
 */
package com.velledex.stubs.report;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ReportServerStandIn implements AutoCloseable {

    /** One report as received. */
    public static final class Report {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Report(String method, String path, String query, Map<String, List<String>> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public String contentType() {
            List<String> values = headers.get("Content-type");
            return values == null || values.isEmpty() ? null : values.get(0);
        }
    }

    private final HttpServer server;
    private final List<Report> reports = Collections.synchronizedList(new ArrayList<Report>());
    private final AtomicInteger refuseNext = new AtomicInteger();
    private volatile CountDownLatch received = new CountDownLatch(1);

    private ReportServerStandIn(HttpServer server) {
        this.server = server;
    }

    /** Starts the stand-in on 127.0.0.1, on a free port. */
    public static ReportServerStandIn start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        final ReportServerStandIn standIn = new ReportServerStandIn(server);
        server.createContext("/", standIn::handle);
        server.start();
        return standIn;
    }

    /** "127.0.0.1:port", the value for PrefKey.ADMIN_URL. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The next n requests are answered 503. */
    public void refuseNext(int n) {
        refuseNext.set(n);
    }

    public List<Report> reports() {
        synchronized (reports) {
            return new ArrayList<Report>(reports);
        }
    }

    /** Waits until a report arrives; true if one did within the time. */
    public boolean awaitReport(long timeout, TimeUnit unit) throws InterruptedException {
        return received.await(timeout, unit);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            if (refuseNext.getAndUpdate(n -> n > 0 ? n - 1 : 0) > 0) {
                respond(exchange, 503, "Service Unavailable");
                return;
            }
            reports.add(new Report(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders(), body));
            respond(exchange, 200, "OK");
            received.countDown();
        } finally {
            exchange.close();
        }
    }

    private static void respond(HttpExchange exchange, int code, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
