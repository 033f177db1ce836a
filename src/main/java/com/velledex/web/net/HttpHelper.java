/*
 * Static HTTP helpers: reading header values such as content length, Location and no-store,
 * classifying requests and redirects, inflating gzip data, and opening HttpURLConnections with a
 * custom socket factory for HTTPS. Requests are sent in three ways: raw bytes on an existing
 * socket, through an HttpEngine, or via executeRequest. executeRequest copies headers onto a
 * connection, checks certificates, writes the body, then rebuilds an HttpResponse from the
 * connection's header fields and stream. Missing or unparsable header values surface as
 * NotFoundException.
 */
package com.velledex.web.net;

import app.core.Preconditions2;
import app.core.TextUtils2;
import app.headers.ConnectionCallback;
import app.headers.ConnectionVerifier;
import app.headers.Headers2;
import app.headers.HttpEngine;
import app.headers.HttpResponse;
import app.headers.NoOpResponseHandler;
import org.apache.commons.io.IOUtils;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;

public abstract class HttpHelper {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(HttpHelper.class.getSimpleName());

    /**
     * Example: "12a" fails Integer.parseInt and becomes a NotFoundException carrying the parse
     * message. A value like "-5" parses and is returned unchanged.
     */
    public static int getContentLength(Headers2 responseHeaders) throws NotFoundException {
        String contentLength = responseHeaders.getFirst(Headers2.HeaderName.CONTENT_LENGTH);
        if (contentLength == null) {
            throw new NotFoundException("No content-length header");
        }
        try {
            return Integer.parseInt(contentLength);
        }
        catch (NumberFormatException e) {
            throw new NotFoundException("Invalid content-length value: " + contentLength + " error: " + e.getMessage());
        }
    }

    /**
     * Same parsing as getContentLength, but reads the headers from a response, and a null response
     * raises NotFoundException.
     */
    public static int getResponseContentLength(HttpResponse response) throws NotFoundException {
        if (response == null) {
            throw new NotFoundException("No response headers");
        }
        String contentLength = response.getHeaders().getFirst(Headers2.HeaderName.CONTENT_LENGTH);
        if (contentLength == null) {
            throw new NotFoundException("No content-length header");
        }
        try {
            return Integer.parseInt(contentLength);
        }
        catch (NumberFormatException e) {
            throw new NotFoundException("Invalid content-length value: " + contentLength + " error: " + e.getMessage());
        }
    }

    /**
     * A non-null host argument wins. Otherwise the Host header is used with its port stripped, or
     * null is returned when that header is absent.
     */
    public static String resolveHost(String host, ConnectionCallback request) {
        if (host == null && request.getHeaders() != null) {
            host = request.getHeaders().getFirst(Headers2.HeaderName.HOST);
            if (host != null) {
                host = InetHelper.stripPort(host);
            }
        }
        return host;
    }

    /**
     * An empty Location value counts as missing.
     */
    public static String getLocationHeader(HttpResponse response) throws NotFoundException {
        if (response.getHeaders() != null) {
            String redirUrl = response.getHeaders().getFirst(Headers2.HeaderName.LOCATION);
            if (TextUtils2.isNotEmpty(redirUrl)) {
                return redirUrl;
            }
        }
        throw new NotFoundException("No location header");
    }

    /**
     * The whole input is inflated into memory. The stream is closed quietly even when the
     * constructor or the read throws.
     */
    public static byte[] gunzip(byte[] data) throws IOException {
        GZIPInputStream gzipIs = null;
        try {
            gzipIs = new GZIPInputStream(new ByteArrayInputStream(data));
            return IOUtils.toByteArray(gzipIs);
        }
        finally {
            IOUtils.closeQuietly(gzipIs);
        }
    }

    public static boolean isNoStore(HttpResponse response) {
        boolean result = HttpHelper.containsNoStore(response.getHeaders().getValues(Headers2.HeaderName.CACHE_CONTROL));
        if (!result) {
            result = HttpHelper.containsNoStore(response.getHeaders().getValuesByName("pragma"));
        }
        return result;
    }

    /**
     * Case-insensitive substring match, so "private, NO-STORE" counts. A null list gives false.
     */
    public static boolean containsNoStore(List headers) {
        if (headers != null) {
            for (String header : (List<String>) headers) {
                if (!header.toLowerCase().contains("no-store")) continue;
                return true;
            }
        }
        return false;
    }

    /**
     * The method must equal "HEAD" exactly, case included.
     */
    public static boolean isHeadRequest(ConnectionCallback request) {
        return request != null && request.getStartLine() != null && request.getStartLine().getMethod() != null && request.getStartLine().getMethod().equals("HEAD");
    }

    /**
     * Only 301 and 302 count; 303, 307 and 308 do not.
     */
    public static boolean isRedirectStatus(int status) {
        return status == HttpURLConnection.HTTP_MOVED_PERM || status == 302;
    }

    public static boolean isRedirectResponse(HttpResponse response) {
        if (response.getStartLine() != null) {
            return HttpHelper.isRedirectStatus(response.getStartLine().getStatusCode());
        }
        return false;
    }

    public static HttpURLConnection openConnection(URL url, String method, int timeout) throws IOException {
        return HttpHelper.openConnectionWithCallback(url, method, timeout, null);
    }

    public static HttpURLConnection openConnectionWithCallback(URL url, String method, int timeout, SecureSockets.SocketPreparer callback) throws IOException {
        return HttpHelper.openConnectionWithSsl(url, method, timeout, callback, null);
    }

    /**
     * A negative timeout keeps the connection defaults. Only POST enables output, and
     * executeRequest writes a body only when output is enabled. HTTPS connections get a socket
     * factory built from the callback and sslStream.
     */
    public static HttpURLConnection openConnectionWithSsl(URL url, String method, int timeout, SecureSockets.SocketPreparer callback, Object sslStream) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        if (method.equals("POST")) {
            conn.setDoOutput(true);
        }
        if (timeout >= 0) {
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
        }
        if (conn instanceof HttpsURLConnection) {
            ((HttpsURLConnection) conn).setSSLSocketFactory(new SslChannel.ConfiguredSocketFactory(callback, sslStream));
        }
        return conn;
    }

    public static HttpResponse sendRequest(ConnectionCallback request, Socket sock) throws IOException {
        return HttpHelper.writeRawRequest(request.getRawRequest(), request.getBody(), sock);
    }

    /**
     * Opens the connection with the scheme chosen by secureConnection, then runs the request on it
     * with the given timeout, verifier and allowed hosts.
     */
    public static HttpResponse fetchResponse(HttpEngine engine, ConnectionCallback request, boolean secureConnection, String host, int port, int timeout, ConnectionVerifier connectionVerifier, Set allowedHosts, SecureSockets.SocketPreparer socketPreparer) throws IOException, ParseException, TimeoutException {
        return engine.execute(engine.connect(secureConnection ? "https" : "http", host, port, null, null, false, socketPreparer), request, timeout, 0, connectionVerifier, allowedHosts, null);
    }

    /**
     * The buffered stream is flushed but not closed, since closing a socket's stream closes the
     * socket before the response can be read. A response that fails to parse, or throws
     * ParseException, becomes an IOException.
     */
    public static HttpResponse writeRawRequest(String originalRequest, byte[] postData, Socket sock) throws IOException {
        BufferedOutputStream output = new BufferedOutputStream(sock.getOutputStream());
        output.write(originalRequest.getBytes(TextUtils2.UTF8));
        if (postData != null && postData.length > 0) {
            output.write(postData);
        }
        output.flush();
        HttpResponse response = new HttpResponse();
        try {
            if (!response.parse(sock.getInputStream(), logger, NoOpResponseHandler.INSTANCE, null)) {
                throw new IOException("Invalid response: " + response.getHeaders());
            }
        }
        catch (ParseException e) {
            throw new IOException("Bad response", e);
        }
        return response;
    }

    public static HttpResponse makeRequest(HttpURLConnection conn, ConnectionCallback request) throws IOException {
        return HttpHelper.executeRequest(conn, request, null);
    }

    /**
     * For HTTPS with a CertificateHostVerifier, it connects early so the certificate can be
     * checked before any body is sent. Passing a connectionVerifier with an HTTPS connection fails
     * the precondition.
     */
    public static HttpResponse executeRequest(HttpURLConnection conn, ConnectionCallback request, ConnectionVerifier connectionVerifier) throws IOException {
        for (Map.Entry entry : (Set<Map.Entry>) request.getHeaders().toMap().entrySet()) {
            conn.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
        }
        if (conn instanceof HttpsURLConnection) {
            HttpsURLConnection secConnection = (HttpsURLConnection) conn;
            if (secConnection.getHostnameVerifier() instanceof SecureSockets.CertificateHostVerifier) {
                SecureSockets.CertificateHostVerifier verifier = (SecureSockets.CertificateHostVerifier) secConnection.getHostnameVerifier();
                conn.connect();
                if (!verifier.verifyConnection(secConnection)) {
                    throw new IOException("Certificate verification failed" + conn);
                }
            }
            Preconditions2.check(connectionVerifier == null);
        }
        if (conn.getDoOutput()) {
            logger.debug("HttpHelper: makeRequest: sending POST body");
            try (OutputStream out = conn.getOutputStream();){
                if (request.isMultipart()) {
                    logger.debug("HttpHelper: makeRequest: writeMultiPartBody");
                    request.writeMultipartBody(out);
                } else {
                    out.write(request.getBody());
                }
                out.flush();
            }
        }
        HttpResponse response = new HttpResponse(request);
        logger.debug("HttpHelper: makeRequest: retrieving headers");
        // Header lines are added in the order the connection returns them, keeping repeated
        // values.
        for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
            if (entry.getKey() == null) {
                // the entry without a key carries the status line
                Preconditions2.check(response.getStartLine() == null);
                response.setStatusLine(entry.getValue().get(0));
                continue;
            }
            for (String value : entry.getValue()) {
                logger.debug("HttpHelper: retrieved header {}", value);
                response.getHeaders().add(entry.getKey(), value);
            }
        }
        // The error stream is read first because it is non-null only for error responses;
        // otherwise the normal input stream carries the body.
        InputStream responseStream = conn.getErrorStream();
        if (responseStream == null) {
            responseStream = conn.getInputStream();
        }
        if (responseStream == null) {
            throw new IOException("No response inputstream");
        }
        try (BufferedInputStream is = new BufferedInputStream(responseStream);){
            logger.debug("HttpHelper: makeRequest: reading body (drain-to-EOF)");
            response.readBody(is);
        } catch (IOException ex) {
            // Read failures are rethrown unless the status is 200, in which case the partly read
            // body is kept.
            if (response.getStartLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
                throw ex;
            }
            logger.warn("Ignoring IOException for good response");
        }
        logger.debug("HttpHelper: makeRequest: response\n{}", response);
        return response;
    }
}
