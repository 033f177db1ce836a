package app.headers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.ParseException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lib.common.http.body.BodyReader;
import lib.common.http.body.BodyState;

/** Parsing and writing of HTTP messages: status line, request line, header block, header files. */
public class HttpMessageParsingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void parsesStatusLineAndHeaders() {
        HttpResponse response = new HttpResponse(
                "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nCache-Control: max-age=60\r\nSet-Cookie: a=1\r\nSet-Cookie: b=2\r\n",
                HeaderUtil.CHARSET);

        assertEquals(200, response.getStatusLine().getStatusCode());
        assertEquals("OK", response.getStatusLine().getReasonPhrase());
        assertEquals("text/plain", response.getHeaders().getFirst(Headers2.HeaderName.CONTENT_TYPE));
        // header names are matched without case, repeated headers keep every value
        assertEquals("max-age=60", response.getHeaders().getFirst("cache-control"));
        assertEquals(2, response.getHeaders().getValues(Headers2.HeaderName.SET_COOKIE).size());
    }

    @Test
    public void statusLineWithoutReasonIsAccepted() {
        HttpResponse response = new HttpResponse("HTTP/1.1 304\r\nETag: \"x\"\r\n", HeaderUtil.CHARSET);
        assertEquals(304, response.getStatusLine().getStatusCode());
        assertEquals("", response.getStatusLine().getReasonPhrase());
    }

    @Test
    public void malformedStatusCodeIsAParseErrorAtTheCodeStage() {
        try {
            new HttpResponse("HTTP/1.1 abc OK\r\nA: b\r\n", HeaderUtil.CHARSET);
            fail("no ParseException");
        } catch (Exception e) {
            assertTrue(e instanceof ParseException);
            // the error offset tells the stage: 2 = status code
            assertEquals(2, ((ParseException) e).getErrorOffset());
        }
    }

    @Test
    public void zeroStatusCodeIsRejected() {
        try {
            new HttpResponse.StatusLine("HTTP/1.1 0 OK");
            fail("no ParseException");
        } catch (Exception e) {
            assertTrue(e instanceof ParseException);
        }
    }

    @Test
    public void changingACopyLeavesTheOriginalHeaders() {
        Headers2 headers = new Headers2("Accept: text/html\r\nX-Extra: 1\r\n");
        Headers2 copy = headers.copy();
        copy.removeHeadersWithPrefix("accept", false);
        copy.removeHeader("X-Extra");
        copy.addHeader(Headers2.HeaderName.HOST, "example.com");

        assertEquals("text/html", headers.getFirst(Headers2.HeaderName.ACCEPT));
        assertEquals("1", headers.getFirst("X-Extra"));
        assertNull(headers.getFirst(Headers2.HeaderName.HOST));
    }

    @Test
    public void headerLineWithoutColonIsAParseError() {
        try {
            new Headers2("Content-Type text/plain\r\n");
            fail("no ParseException");
        } catch (Exception e) {
            assertTrue(e instanceof ParseException);
            assertTrue(e.getMessage().startsWith("No colon delimiter found"));
        }
    }

    @Test
    public void headerLineWithoutLineEndIsAParseError() {
        Headers2 headers = new Headers2();
        try {
            headers.parseHeaderLine("Host: example.com", 0);
            fail("no ParseException");
        } catch (Exception e) {
            assertTrue(e instanceof ParseException);
        }
    }

    @Test
    public void malformedRequestLineIsAParseError() {
        try {
            new ConnectionCallback("GARBAGE\r\nHost: a\r\n\r\n");
            fail("no ParseException");
        } catch (Exception e) {
            assertTrue(e instanceof ParseException);
        }
    }

    @Test
    public void rawRequestGivesMethodUrlHeadersAndBody() {
        ConnectionCallback request = new ConnectionCallback(
                "POST /form?q=1 HTTP/1.1\r\nHost: example.com\r\nContent-Length: 3\r\n\r\nabc");
        assertEquals("POST", request.getRequestLine().getMethod());
        assertEquals("/form?q=1", request.getRequestLine().getPath());
        assertEquals("http://example.com/form?q=1", request.getUrl());
        assertEquals("abc", request.getBodyText());
        // the request written out parses back to the same request
        ConnectionCallback again = new ConnectionCallback(request.getRawRequest());
        assertEquals(request.getUrl(), again.getUrl());
        assertEquals("abc", again.getBodyText());
    }

    @Test
    public void headerFileWrittenByTheCacheReadsBack() throws Exception {
        HttpResponse response = new HttpResponse(200, "OK", "ETag: \"v1\"\r\nLast-Modified: Sun, 6 Nov 1994 08:49:37 GMT\r\n", null);
        File file = tmp.newFile("entry.hdr");
        Files.write(file.toPath(), response.toHeaderString().getBytes(HeaderUtil.CHARSET));

        HttpResponse read = new HttpResponse(file);
        assertEquals(200, read.getStatusLine().getStatusCode());
        assertEquals("\"v1\"", read.getHeaders().getFirst(Headers2.HeaderName.ETAG));
        assertEquals("Sun, 6 Nov 1994 08:49:37 GMT", read.getHeaders().getFirst(Headers2.HeaderName.LAST_MODIFIED));
    }

    @Test
    public void missingReasonIsTakenFromTheCatalog() throws Exception {
        HttpResponse response = new HttpResponse(404, null, null, null);
        assertEquals("Not Found", response.getStatusLine().getReasonPhrase());
        try {
            new HttpResponse(799, null, null, null);
            fail("no ParseException");
        } catch (ParseException expected) {
            // no phrase known for the code
        }
    }

    @Test
    public void incrementalParseWaitsForTheEndOfTheHeaders() throws Exception {
        HttpResponse response = new HttpResponse();
        ParseState state = new ParseState();
        byte[] first = "HTTP/1.1 200 OK\r\nContent-Le".getBytes(HeaderUtil.CHARSET);
        byte[] second = "ngth: 5\r\n\r\n".getBytes(HeaderUtil.CHARSET);

        assertFalse(response.addIncrementalData(new ByteArrayInputStream(first), state, LoggerFactory.getLogger("t"), null, null));
        assertEquals(200, response.getStatusLine().getStatusCode());
        assertNull(response.getHeaders().getFirst(Headers2.HeaderName.CONTENT_LENGTH));

        response.addIncrementalData(new ByteArrayInputStream(second), state, LoggerFactory.getLogger("t"), null, null);
        assertEquals("5", response.getHeaders().getFirst(Headers2.HeaderName.CONTENT_LENGTH));
        assertEquals(5, state.getContentLength());
    }

    @Test
    public void chunkSizeLineWithAnExtensionKeepsTheChunk() throws Exception {
        com.velledex.web.http.HttpResponse response = new com.velledex.web.http.HttpResponse();
        BodyReader reader = new BodyReader() {
            public com.velledex.web.http.HttpRequest getHttpRequest() { return null; }
            public boolean beforeReadBodyNotChunked(BodyState state) { return true; }
            public int readBodyNotChunked(InputStream in, Logger logger) { return 0; }
        };
        byte[] raw = "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5;name=v\r\nhello\r\n0\r\n\r\n".getBytes(HeaderUtil.CHARSET);

        assertTrue(response.addIncrementalData(new ByteArrayInputStream(raw), new BodyState(), LoggerFactory.getLogger("t"), reader, null));
        assertEquals("hello", new String(response.getBody(), HeaderUtil.CHARSET));
    }

    @Test
    public void bodyArrivingInSmallReadsIsReadWhole() throws Exception {
        com.velledex.web.http.HttpResponse response = new com.velledex.web.http.HttpResponse();
        InputStream in = new FilterInputStream(new ByteArrayInputStream("hello".getBytes(HeaderUtil.CHARSET))) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 2));
            }
        };
        response.setBody(in, 5);
        assertEquals("hello", new String(response.getBody(), HeaderUtil.CHARSET));
    }
}
