package app.headers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.slf4j.Logger;

/**
 * A parsed HTTP request: the request line, the headers and the body. Built from raw request text,
 * from its parts, or incrementally from a stream with {@link #parseStream}.
 */
public class ConnectionCallback extends HeaderUtil {

    /** Represents a parsed request line, eg "GET /index.html HTTP/1.1". */
    public static class StartLine implements Serializable {
        public static final Pattern REQUEST_LINE_PATTERN = Pattern.compile("([^\\s]+)\\s+([^\\s]+)(?:\\s+([^\\r\\n]*?))?[\\r\\n]*");
        public final String method;
        public final String uri;
        public final String version;

        /** Throws ParseException for a line that is not "METHOD URI [VERSION]". */
        @SneakyThrows
        public StartLine(String line) {
            Matcher m = REQUEST_LINE_PATTERN.matcher(line == null ? "" : line);
            if (!m.matches()) {
                throw new ParseException("Unable to parse request line: " + line, 0);
            }
            method = m.group(1);
            uri = m.group(2);
            version = m.group(3) == null || m.group(3).isEmpty() ? "HTTP/1.1" : m.group(3);
        }

        public StartLine(String method, String uri, String version) {
            this.method = method;
            this.uri = uri;
            this.version = version;
        }

        public String getMethod() {
            return method;
        }

        public String getUri() {
            return uri;
        }

        /** The path and query of the URI; an absolute URI loses its scheme and authority. */
        public String getPath() {
            int scheme = uri.indexOf("://");
            if (scheme < 0) {
                return uri;
            }
            int slash = uri.indexOf('/', scheme + 3);
            int query = uri.indexOf('?', scheme + 3);
            if (query >= 0 && (slash < 0 || query < slash)) {
                return "/" + uri.substring(query);
            }
            return slash < 0 ? "/" : uri.substring(slash);
        }

        public String getVersion() {
            return version;
        }

        @Override
        public String toString() {
            return method + " " + uri + " " + version + "\r\n";
        }
    }

    /** A request body that is written from a stream rather than held in memory. */
    public interface BodyStream {
        long getLength();

        void writeTo(OutputStream out) throws IOException;
    }

    public static final AtomicLong NEXT_ID = new AtomicLong();

    public final long id = NEXT_ID.incrementAndGet();
    public StartLine startLine;
    public BodyStream bodyStream;
    public MultipartBody multipartBody;
    public boolean pipelined = false;

    public ConnectionCallback() {
    }

    /** Parses a raw request: request line, headers and, after the empty line, the body. */
    @SneakyThrows
    public ConnectionCallback(String rawRequest) {
        String text = rawRequest == null ? "" : rawRequest;
        int headerEnd = text.indexOf("\r\n\r\n");
        int bodyStart = headerEnd < 0 ? -1 : headerEnd + 4;
        String head = headerEnd < 0 ? text : text.substring(0, headerEnd + 2);
        int firstEol = head.indexOf("\r\n");
        setStartLine(new StartLine(firstEol < 0 ? head : head.substring(0, firstEol)));
        parseHeaderText(firstEol < 0 ? "" : head.substring(firstEol + 2), CHARSET);
        if (bodyStart > 0 && bodyStart < text.length()) {
            body = text.substring(bodyStart).getBytes(CHARSET);
        }
    }

    public ConnectionCallback(String method, String uri) {
        this(method, uri, null, null);
    }

    /**
     * Builds a request from its parts. The third argument is a header block ("Name: value" lines);
     * a value without a colon is taken as the Content-Type of the body.
     */
    public ConnectionCallback(String method, String uri, String headers, byte[] body) {
        super(headers != null && headers.indexOf(':') >= 0 ? headers : null, body);
        if (headers != null && headers.indexOf(':') < 0 && !headers.isEmpty()) {
            headerSet().setHeader(Headers2.HeaderName.CONTENT_TYPE, headers);
        }
        setStartLine(new StartLine(method, uri, "HTTP/1.1"));
        if (headerSet().getFirst(Headers2.HeaderName.HOST) == null) {
            String host = hostOf(uri);
            if (host != null) {
                headerSet().setHeader(Headers2.HeaderName.HOST, host);
            }
        }
        if (body != null && headerSet().getFirst(Headers2.HeaderName.CONTENT_LENGTH) == null) {
            headerSet().setHeader(Headers2.HeaderName.CONTENT_LENGTH, Integer.toString(body.length));
        }
    }

    public static String hostOf(String uri) {
        int scheme = uri == null ? -1 : uri.indexOf("://");
        if (scheme < 0) {
            return null;
        }
        int end = uri.length();
        for (char c : new char[] {'/', '?', '#'}) {
            int i = uri.indexOf(c, scheme + 3);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        return uri.substring(scheme + 3, end);
    }

    /** The methods the request may be redirected with (null: any). */
    public String[] allowedUrls;

    public void setAllowedUrls(String[] allowedUrls) {
        this.allowedUrls = allowedUrls;
    }

    /** Sets the body to the text (UTF-8) and its Content-Length. */
    public void setPostData(String postData) {
        body = postData == null ? null : postData.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        if (body != null) {
            headerSet().setHeader(Headers2.HeaderName.CONTENT_LENGTH, Integer.toString(body.length));
        }
    }

    public void setStartLine(StartLine startLine) {
        this.startLine = startLine;
        statusLineComplete = true;
        onStatusLineParsed();
    }

    public StartLine getStartLine() {
        return startLine;
    }

    public StartLine getRequestLine() {
        return startLine;
    }

    public StartLine getStatusLine() {
        return startLine;
    }

    public long getId() {
        return id;
    }

    public boolean isPipelined() {
        return pipelined;
    }

    /**
     * The absolute URL: the request URI itself when it is absolute, otherwise "http://" + Host +
     * URI.
     */
    public String getUrl() {
        if (startLine == null) {
            return null;
        }
        String uri = startLine.getUri();
        if (uri.indexOf("://") > 0) {
            return uri;
        }
        String host = headerSet().getFirst(Headers2.HeaderName.HOST);
        String scheme = "true".equalsIgnoreCase(headerSet().getFirst(Headers2.HeaderName.MOBO_IS_SSL)) ? "https://" : "http://";
        return host == null ? uri : scheme + host + uri;
    }

    /** The request head as an origin server takes it: the start line carries the path and query. */
    public String getHeader() {
        if (startLine == null) {
            return headerSet().toString() + "\r\n";
        }
        return new StartLine(startLine.getMethod(), startLine.getPath(), startLine.getVersion()).toString()
                + headerSet().toString() + "\r\n";
    }

    /** The request head as a forward proxy takes it: the start line carries the absolute URL. */
    public String getForwardHeader() {
        if (startLine == null) {
            return headerSet().toString() + "\r\n";
        }
        String url = getUrl();
        return new StartLine(startLine.getMethod(), url == null ? startLine.getUri() : url, startLine.getVersion()).toString()
                + headerSet().toString() + "\r\n";
    }

    public byte[] getRawBody() {
        return body;
    }

    public byte[] getBodyBytes() {
        return body;
    }

    /** The header block as text, as kept with cache entries. */
    public String getHeaderString() {
        return headerSet().toString();
    }

    public String getComment() {
        return getHeaderString();
    }

    /** Request line and headers, ending with the empty line. */
    public String toRequestString() {
        return (startLine == null ? "" : startLine.toString()) + headerSet().toString() + "\r\n";
    }

    /** The whole request as text: request line, headers and body. */
    public String getRawRequest() {
        return toRequestString() + (body == null ? "" : bytesToString(body));
    }

    public boolean isStreaming() {
        return bodyStream != null;
    }

    public BodyStream getBodyStream() {
        return bodyStream;
    }

    /** A multipart form body, written from its parts when the request is sent. */
    public void setBody(final MultipartBody multipartBody) {
        this.multipartBody = multipartBody;
        this.bodyStream = multipartBody == null ? null : new BodyStream() {
            @Override
            public long getLength() {
                return multipartBody.getContentLength();
            }

            @Override
            public void writeTo(OutputStream out) throws IOException {
                multipartBody.writeTo(out);
            }
        };
    }

    public boolean isMultipart() {
        return multipartBody != null;
    }

    public void writeMultipartBody(OutputStream out) throws IOException {
        multipartBody.writeTo(out);
    }

    /** Adds the headers of a header block ("Name: value" lines) to the request's headers. */
    public void setHeaders(String headerText) {
        for (Object line : parseHeaderLines(headerText)) {
            if (!headerSet().parseLine(line + "\r\n")) {
                break;
            }
        }
    }

    public void writeBody(OutputStream out) throws IOException {
        if (bodyStream != null) {
            bodyStream.writeTo(out);
        } else if (body != null) {
            out.write(body);
        }
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(body == null ? new byte[0] : body);
    }

    /**
     * Reads the request from the stream as far as it goes: request line, headers, then the body
     * through the reader.
     * @return true once the request is complete
     */
    public boolean parseStream(InputStream is, ParseState state, Logger logger, ResponseReader reader) throws IOException {
        if (!statusLineComplete) {
            if (!readStatusLine(is, CHARSET)) {
                return false;
            }
            setStartLine(new StartLine(pendingLine));
            pendingLine = "";
        }
        if (!readHeaders(is)) {
            return false;
        }
        if (reader != null) {
            readIncrementalBody(is, state, logger, reader);
        } else {
            state.setComplete(true);
        }
        return state.isComplete();
    }

    public boolean isFinished() {
        return statusLineComplete && headersComplete;
    }

    @Override
    public String toString() {
        return toRequestString();
    }
}
