package app.dcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import app.cache.engine.ProxyResponse;
import app.headers.ConnectionCallback;
import app.headers.HeaderUtil;
import app.headers.HttpResponse;

/** How the proxy tells that an origin's answer is complete, as its bytes arrive read by read. */
public class ResponseHandlerTest {

    static void read(ResponseHandler handler, ProxyRequest buffer, String bytes) throws Exception {
        buffer.writeBytes(bytes.getBytes(StandardCharsets.ISO_8859_1));
        handler.onData(1, buffer);
        buffer.consume(0, false, false);
    }

    @Test
    public void chunkedAnswerEndsWithItsLastChunkEvenWhenSplitAcrossReads() throws Exception {
        ResponseHandler handler = new PassthroughHandler(new ConnectionCallback("GET", "http://o.test/a"), null);
        ProxyRequest buffer = new ProxyRequest(1, 4096);
        read(handler, buffer, "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n0\r\n");
        assertFalse(handler.isComplete());
        read(handler, buffer, "\r\n");
        assertTrue(handler.isComplete());
    }

    @Test
    public void answerToHeadIsCompleteWithItsHeaders() throws Exception {
        ResponseHandler handler = new PassthroughHandler(new ConnectionCallback("HEAD", "http://o.test/a"), null);
        read(handler, new ProxyRequest(1, 4096), "HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n");
        assertTrue(handler.isComplete());
        assertEquals(200, handler.response.getStatusLine().getStatusCode());
    }

    @Test
    public void answerWithLengthWaitsForAllOfItsBody() throws Exception {
        ResponseHandler handler = new PassthroughHandler(new ConnectionCallback("GET", "http://o.test/a"), null);
        ProxyRequest buffer = new ProxyRequest(1, 4096);
        read(handler, buffer, "HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nhello");
        assertFalse(handler.isComplete());
        read(handler, buffer, "world");
        assertTrue(handler.isComplete());
    }

    @Test
    public void cacheEntryWhoseBodyFileIsGoneIsAnsweredBadGateway() throws Exception {
        ProxyResponse cached = new ProxyResponse(null, false);
        cached.setHeaders(new HttpResponse("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n", HeaderUtil.CHARSET));
        cached.setUrl(new File(Files.createTempDirectory("cache-read").toFile(), "gone.body").getPath());
        ServeFromCacheHandler handler = new ServeFromCacheHandler(null, new ConnectionCallback("GET", "http://o.test/a"), cached, null, null);
        ProxyRequest client = new ProxyRequest(1, 4096);

        assertTrue(handler.fillDownstream(client));
        String sent = StandardCharsets.ISO_8859_1.decode(client.getData()).toString();
        assertTrue(sent, sent.startsWith("HTTP/1.1 502 "));
    }
}
