package com.velledex.web.http;

import java.io.Serializable;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An HTTP request message: the request line (method, URI, version), headers and an optional body.
 */
public class HttpRequest extends HttpMessage {
    private static final long serialVersionUID = 1L;

    /** The request line, e.g. "GET /index.html HTTP/1.1". */
    public static class RequestLine implements Serializable {
        private static final long serialVersionUID = 1L;
        public static final Pattern REQUEST_LINE = Pattern.compile("(\\S+)\\s+(\\S+)(?:\\s+(\\S+))?\\s*");

        public final String method;
        public final String uri;
        public final String version;

        public RequestLine(String method, String uri, String version) {
            this.method = method;
            this.uri = uri;
            this.version = version == null ? DEFAULT_VERSION : version;
        }

        /** Parses a request line (its line end may be included). */
        public RequestLine(String line) throws ParseException {
            Matcher m = REQUEST_LINE.matcher(line == null ? "" : line.trim());
            if (!m.matches()) {
                throw new ParseException("Unable to parse request line: " + line, 0);
            }
            this.method = m.group(1);
            this.uri = m.group(2);
            this.version = m.group(3) == null ? DEFAULT_VERSION : m.group(3);
        }

        @Override
        public String toString() {
            return method + " " + uri + " " + version + "\r\n";
        }
    }

    private RequestLine requestLine;

    public HttpRequest() {
    }

    public HttpRequest(String method, String uri, String headers, byte[] body) throws ParseException {
        super(headers, body);
        this.requestLine = new RequestLine(method, uri, DEFAULT_VERSION);
    }

    public RequestLine getRequestLine() {
        return requestLine;
    }

    public void setRequestLine(RequestLine requestLine) {
        this.requestLine = requestLine;
        haveRequestLine = requestLine != null;
    }

    public void setRequestLine(String line) throws ParseException {
        setRequestLine(new RequestLine(line));
    }

    @Override
    public String toString() {
        return (requestLine == null ? "" : requestLine.toString()) + super.toString();
    }
}
