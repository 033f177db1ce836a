/*
 * Sends HTTP requests over HttpURLConnection, making up to three attempts. execute measures the
 * body length and hands off to executeWithRetries. Each attempt opens a connection through a
 * HostTarget, writes the body with writeRequestBody, and parses the status, headers and body in
 * readResponse. For HTTPS, verifyConnection connects and checks the hostname and any certificate
 * pinning before a single body byte is written. HostTarget holds the protocol, host, port and
 * socket preparer, and sets each connection's URL, headers, method and timeouts.
 */
package app.headers;

import com.velledex.utilities.logging.MoboLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.slf4j.Logger;

import app.core.Preconditions2;
import app.logging.RequestLabel;
import com.velledex.web.net.HttpHelper;
import com.velledex.web.net.SecureSockets;

public class DefaultHttpEngine implements HttpEngine{

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(DefaultHttpEngine.class.getName());
    /**
     * Total number of tries per request, including the first; executeWithRetries compares its
     * post-incremented counter against this.
     */
    public final int maxAttempts = 3;
    public Proxy proxy = Proxy.NO_PROXY;

    @Override
    public ClosableResource createTarget(String protocol, String host, int port, String pathPrefix, String queryString, boolean secure) {
        return createTargetWithPinning(protocol, host, port, pathPrefix, queryString, secure, null);
    }

    @Override
    public HttpResponse execute(ClosableResource target, ConnectionCallback request, long timeoutMs, int settings, ConnectionVerifier pinning, Set<String> pinnedHashes, Object xeMsg) throws IOException, ParseException, TimeoutException {
        // A streaming body reports its own length and a byte body gives its array length. With no
        // body the length is 0, which writeRequestBody treats as nothing to write.
        long bytes = 0;
        if (request.isStreaming()) {
            bytes = request.getBodyStream().getLength();
        } else if (request.getBody() != null) {
            bytes = request.getBody().length;
        }
        return executeWithRetries(target, request, timeoutMs, settings, bytes, pinning, pinnedHashes, xeMsg);
    }

    @Override
    public HttpResponse executeWithRetries(ClosableResource target, ConnectionCallback request, long timeoutMs, int settings, long contentLength, ConnectionVerifier pinning, Set<String> pinnedHashes, Object xeMsg) throws IOException, ParseException, TimeoutException {
        int attempt = 0;
        // attempt is incremented inside the test, so within the loop body it reads 1, 2 and 3 for
        // the three tries.
        while (attempt++ < maxAttempts) {
            HttpURLConnection connection = null;
            try {
                HostTarget hostTarget = (HostTarget)target;
                connection = openConnection(hostTarget, request, timeoutMs, settings, xeMsg);
                writeRequestBody(hostTarget, connection, request, contentLength, pinning, pinnedHashes);
                return readResponse(connection, request);
            } catch (Exception e) {
                ((HostTarget)target).close();
                // SSLHandshakeException is a subclass of IOException, so it has to be singled out
                // here to fail at once. Handshake, hostname and pinning failures, bad URLs and
                // runtime errors are never retried. Other errors, such as a plain IOException or a
                // ParseException from readHeaders, go round again: failures on tries 1 and 2 log
                // "1 of 3" and "2 of 3", and a failure on try 3 is rethrown.
                if ((e instanceof SSLHandshakeException ||
                        e instanceof MalformedURLException || e instanceof RuntimeException)){
                    LOG.error("Request failed: {} for {}/{}", e.getMessage(),
                            target, RequestLabel.describe(request));
                    throw e;
                } else {
                    LOG.warn("Request error ({} of {}): {} for {}/{}", attempt, maxAttempts,
                            e.getMessage(), target, RequestLabel.describe(request));
                    if (attempt >= maxAttempts) {
                        throw e;
                    }
                }
            } finally {
                // Runs after a return, a throw or a retry alike, so every attempt starts from a
                // fresh connection opened by HostTarget.open.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        Preconditions2.check(false);
        throw new TimeoutException("No response for: " + target + "/" + request);
    }

    @Override
    public ClosableResource createTargetWithPinning(String protocol, String host, int port, String pathPrefix, String queryString, boolean secure, SecureSockets.SocketPreparer pinning) {
        return new HostTarget(protocol, host, port, pathPrefix, queryString, secure, pinning);
    }

    /**
     * URL, headers, method and timeouts come from HostTarget.open. With NO_AUTO_REDIRECT set, a
     * 3xx is not followed and reaches readResponse as an ordinary response.
     */
    public final HttpURLConnection openConnection(HostTarget hostTarget, ConnectionCallback request, long timeoutMs, int settings, Object xeMsg) throws IOException {
        HttpURLConnection connection = hostTarget.open(request, timeoutMs, xeMsg);

        if (RequestOption.NO_AUTO_REDIRECT.isSetIn(settings)) {
            connection.setInstanceFollowRedirects(false);
        }

        return connection;
    }


    public final HttpResponse readHeaders(ConnectionCallback request, HttpURLConnection connection) throws ParseException {
        // HttpURLConnection stores the status line under the null key and every other header under
        // its name, with one list entry per value.
        Map<String, List<String>> headers = connection.getHeaderFields();

        // Status line is the null key
        if (headers == null || headers.get(null) == null) {
            throw new ParseException("Missing Status Line", 0);
        }

        HttpResponse.StatusLine statusLine = new HttpResponse.StatusLine(headers.get(null).get(0));
        HttpResponse response = new HttpResponse(
                request,
                statusLine.getStatusCode(),
                statusLine.getReasonPhrase(),
                null, null);

        // Each value is added on its own, so a header received twice ends up as two entries in the
        // response.
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (header.getKey() == null) {
                continue;
            }

            for (String value : header.getValue()) {
                response.getHeaders().add(header.getKey(), value);
            }
        }

        return response;
    }


    public final HttpResponse readResponse(HttpURLConnection connection, ConnectionCallback request) throws IOException, ParseException {
        InputStream stream = null;
        try {

            // Only a 2xx response uses the normal stream; any other code reads the error stream,
            // which can be null when there is no body.
            int responseCode = connection.getResponseCode();
            if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < 300) {
                stream = connection.getInputStream();
        }
        else {
                stream = connection.getErrorStream();
            }

             // A missing status line throws ParseException here; the chosen stream is still closed
             // by the finally block.
             HttpResponse response = readHeaders(request, connection);

            // A null error stream, as with a bodiless error, leaves the response without a body
            // instead of failing.
            if (stream != null) {
                response.readBody(stream);
            }

            return response;
        } finally {
            if (stream != null) {
                // A failure while closing is logged and swallowed, so it cannot replace the
                // response being returned or an exception already in flight.
                try {
                    stream.close();
                } catch (Exception e) {
                    LOG.error("Closing Input Stream - IOException {}" , e.getMessage());
                }
    }
        }
    }

    /******************************
     * Connection target for a protocol, host and port
     ******************************/
    public static class HostTarget implements ClosableResource {
        public final String host;
        public final int port;
        public final String protocol;
        public final String pathPrefix;
        public final String queryString;
        /**
         * Applied to every connection this target opens; it is null when the target comes from
         * createTarget.
         */
        public final SecureSockets.SocketPreparer pinning;

        public HostTarget(String protocol, String host, int port, String pathPrefix, String queryString, boolean requireSecure, SecureSockets.SocketPreparer pinning) {
            this.protocol = protocol;
            this.host = host;
            this.port = port;
            this.pathPrefix = pathPrefix;
            this.queryString = queryString;
            this.pinning = pinning;
        }


        @Override
        public void close() {

        }


        /**
         * Synchronized on the target, so requests sharing one HostTarget open their connections
         * one at a time. The long timeout is narrowed to int milliseconds and used as both the
         * connect timeout and the read timeout.
         */
        public synchronized HttpURLConnection open(ConnectionCallback request, long timeoutMs, Object xeMsg) throws IOException {
            URL url = buildUrl(request.getRequestLine().getPath());
            HttpURLConnection connection = HttpHelper.openConnectionWithSsl(url, request.getRequestLine().getMethod(), (int)timeoutMs, pinning, xeMsg);
            //Add Request Header to connection object
            applyHeaders(connection, request);
            // The method and both timeouts are set on the returned connection itself, after its
            // headers have been added.
            connection.setRequestMethod(request.getRequestLine().getMethod());
            connection.setReadTimeout((int)timeoutMs);
            connection.setConnectTimeout((int)timeoutMs);

            return connection;
        }

        public final URL buildUrl(String path) throws MalformedURLException {
            return new URL(this.protocol, host, port, path);
        }

        public final void applyHeaders(HttpURLConnection connection, ConnectionCallback request) {
            Preconditions2.check(request.getHeaders() != null);
            // addRequestProperty appends rather than replaces, so a header name already set on the
            // connection keeps its earlier value as well.
            for (Map.Entry<String, String> hdr : ((Map<String, String>) request.getHeaders().toMap()).entrySet()) {
                connection.addRequestProperty(hdr.getKey(), hdr.getValue());
            }
        }


        @Override
        public String toString() {
            return protocol + "://" + host + ":" + port;
        }

    }

    public final void writeRequestBody(HostTarget hostTarget, HttpURLConnection connection, ConnectionCallback request, long contentLength, ConnectionVerifier pinning, Set<String> pinnedHashes) throws IOException {

        // A length of 0 or less skips output entirely; a HEAD request configured by HttpRequest
        // arrives here with 0.
        if (contentLength > 0) {
            if (request.isStreaming()) {
                // The announced length must match the real body, so the server receives exactly
                // that many bytes.
                Preconditions2.check(request.getBodyStream() != null && request.getBodyStream().getLength() == contentLength);
            } else {
                Preconditions2.check(request.getBody() != null && request.getBody().length == contentLength);
            }

            connection.setDoOutput(true);
            if (!request.isStreaming()) {
                // Byte bodies use fixed-length streaming with their known size; streaming bodies
                // leave that mode unset.
                connection.setFixedLengthStreamingMode(contentLength);
            }

            // This connects and verifies the connection before writing
            if (connection instanceof HttpsURLConnection) {
                // Verification runs before getOutputStream, so no body byte leaves until the
                // hostname and pinning checks pass.
                verifyConnection((HttpsURLConnection) connection, hostTarget.host, pinning, pinnedHashes);
            }

            // This just opens an output stream
            OutputStream out = connection.getOutputStream();
            try {
                if (request.isStreaming()) {
                    request.writeBody(out);
                } else {
                    out.write(request.getBody());
                }
                out.flush();
            } finally {
                // The stream is closed after the flush whether or not the write threw.
                if (out != null) {
                    out.close();
                }
            }
        } else if (connection instanceof HttpsURLConnection) {
            // We still want to verify, even if there is no content written
            verifyConnection((HttpsURLConnection) connection, hostTarget.host, pinning, pinnedHashes);
        }
    }


    /**
     * Calls connect() to run the TLS handshake, then checks the server against the target's host
     * and, when a pinning verifier is given, against pinnedHashes. Either failure throws
     * SSLHandshakeException, which executeWithRetries rethrows without another try.
     */
    public final void verifyConnection(HttpsURLConnection connection, String host, ConnectionVerifier pinning, Set<String> pinnedHashes) throws IOException {
        // Force the connection step to validate hostname
        connection.connect();

        // Verify server identity
        SecureSockets.CertificateHostVerifier verifier = new SecureSockets.CertificateHostVerifier(host);
        if (!verifier.verifyConnection(connection)) {
            throw new SSLHandshakeException("Hostname verification failed " + connection.getURL().getHost());
        }

        // Verify server cert pinning
        if (pinning != null && !pinning.verifyConnection(connection, pinnedHashes)) {
            throw new SSLHandshakeException("Certificate pinning failed for " + connection.getURL().getHost());
        }
    }
}
