package app.headers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Base of a parsed HTTP message: the header set, the body bytes and the incremental reading of the
 * start line and header block. HttpResponse adds the status line, ConnectionCallback the request
 * line.
 */
public abstract class HeaderUtil implements Serializable {
    /** Header text and start lines are ISO-8859-1 on the wire. */
    public static final Charset CHARSET = StandardCharsets.ISO_8859_1;
    public static final Charset DEFAULT_CHARSET = CHARSET;
    public static final Charset charset = CHARSET;

    public static String bytesToString(byte[] bytes) {
        return new String(bytes, CHARSET);
    }

    public Headers headerSet;
    public byte[] body;
    public boolean statusLineComplete = false;
    public boolean headersComplete = false;
    /** Start-line text read so far while the line is not complete. */
    public String pendingLine = "";
    public transient ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream();

    public HeaderUtil() {
    }

    /** Builds a message from a header block ("Name: value\r\n" lines) and a body; both may be null. */
    public HeaderUtil(String headerText, byte[] body) {
        if (headerText != null) {
            parseHeaderText(headerText, CHARSET);
        } else {
            headerSet = new Headers();
        }
        headersComplete = true;
        this.body = body;
    }

    /** Called once the start line has been set. */
    public void onStatusLineParsed() {
    }

    public Headers headerSet() {
        if (headerSet == null) {
            headerSet = new Headers();
        }
        return headerSet;
    }

    public Headers2 getHeaders() {
        return headerSet();
    }

    public void setHeaders(Headers2 headers) {
        if (headers instanceof Headers) {
            this.headerSet = (Headers) headers;
        } else {
            Headers copy = new Headers();
            if (headers != null) {
                System.arraycopy(headers.known, 0, copy.known, 0, copy.known.length);
                copy.others.putAll(headers.others);
            }
            this.headerSet = copy;
        }
        headersComplete = true;
    }

    /**
     * Parses a header block. Lines without CRLF get one; the block ends at the first empty line.
     */
    public void parseHeaderText(String text, Charset cs) {
        Headers parsed = new Headers();
        for (Object line : parseHeaderLines(text)) {
            if (!parsed.parseLine(line + "\r\n")) {
                break;
            }
        }
        headerSet = parsed;
        headersComplete = true;
    }

    /** Splits a header block into its lines, without the line ends. */
    public List parseHeaderLines(String text) {
        List<String> lines = new ArrayList<String>();
        if (text == null) {
            return lines;
        }
        for (String line : text.split("\r?\n", -1)) {
            lines.add(line);
        }
        // a trailing line end leaves one empty string that is not a line of its own
        if (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty() && text.endsWith("\n")) {
            lines.remove(lines.size() - 1);
        }
        return lines;
    }

    /**
     * Reads the start line as far as the stream allows. Empty lines before it are skipped.
     * @return true once the whole line (without CRLF) is in pendingLine
     */
    public boolean readStatusLine(InputStream is, Charset cs) throws IOException {
        int b;
        while ((b = is.read()) >= 0) {
            if (b == '\n') {
                byte[] bytes = lineBuffer.toByteArray();
                lineBuffer.reset();
                String line = new String(bytes, cs);
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                pendingLine = pendingLine + line;
                if (pendingLine.isEmpty()) {
                    continue;
                }
                return true;
            }
            lineBuffer.write(b);
        }
        return false;
    }

    /**
     * Reads header lines as far as the stream allows.
     * @return true once the empty line that ends the headers has been read
     */
    public boolean readHeaders(InputStream is) throws IOException {
        if (headersComplete) {
            return true;
        }
        headersComplete = headerSet().readLine(is, CHARSET, lineBuffer);
        if (headersComplete) {
            lineBuffer.reset();
        }
        return headersComplete;
    }

    /**
     * Hands the body bytes available now to the reader and records how many it took.
     */
    public ParseState readIncrementalBody(InputStream is, ParseState state, Logger logger, ResponseReader reader) throws IOException {
        int read = reader.read(is, logger);
        if (read > 0) {
            state.addBodyBytes(read);
        }
        if (reader.checkComplete(state)) {
            state.setComplete(true);
        }
        return state;
    }

    /**
     * Reads the body: Content-Length bytes when the header gives a length, otherwise up to the end
     * of the stream.
     */
    public void readBody(InputStream is) throws IOException {
        int length = -1;
        String len = headerSet().getFirst(Headers2.HeaderName.CONTENT_LENGTH);
        if (len != null) {
            try {
                length = Integer.parseInt(len.trim());
            } catch (NumberFormatException e) {
                length = -1;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 ? length : 1024);
        byte[] buf = new byte[8192];
        int total = 0;
        int n;
        while ((length < 0 || total < length)
                && (n = is.read(buf, 0, length < 0 ? buf.length : Math.min(buf.length, length - total))) >= 0) {
            out.write(buf, 0, n);
            total += n;
        }
        body = out.toByteArray();
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public String getBodyText() {
        return body == null ? null : bytesToString(body);
    }

    public boolean isValid() {
        return statusLineComplete && headersComplete;
    }

    /** Start line (as written by the subclass's toString) and headers, ending with the empty line. */
    public String toHeaderString() {
        return toString();
    }

    @Override
    public String toString() {
        return headerSet().toString() + "\r\n";
    }
}
