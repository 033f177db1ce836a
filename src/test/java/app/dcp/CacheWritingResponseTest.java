package app.dcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import app.cache.engine.CacheEngine;
import app.headers.ConnectionCallback;

/** Writing an origin's answer into the cache: a chunked body is stored whole, with its length. */
public class CacheWritingResponseTest {

    @Test
    public void chunkedAnswerIsStoredDechunkedWithContentLength() throws Exception {
        File dir = Files.createTempDirectory("cache-write").toFile();
        File header = new File(dir, "entry.hdr");
        File body = new File(dir, "entry.body");
        CacheEngine engine = new CacheEngine(null, dir);
        engine.beginWrite(7L, header, body);
        CacheWritingResponse writer = new CacheWritingResponse(new ConnectionCallback("GET", "http://o.test/a"), null, engine, 7L);

        ProxyRequest buffer = new ProxyRequest(1, 4096);
        buffer.writeBytes("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n".getBytes(StandardCharsets.ISO_8859_1));
        writer.onData(1, buffer);
        assertFalse(writer.isComplete());
        buffer.writeBytes("6\r\n world\r\n0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        writer.onData(1, buffer);

        assertTrue(writer.isComplete());
        assertEquals("hello world", new String(Files.readAllBytes(body.toPath()), StandardCharsets.ISO_8859_1));
        String stored = new String(Files.readAllBytes(header.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(stored, stored.contains("Content-Length: 11"));
        assertFalse(stored, stored.toLowerCase().contains("transfer-encoding"));
    }

    @Test
    public void chunkFramingSplitAcrossReadsIsStoredWhole() throws Exception {
        assertEquals("hello world", storedBody(8L, "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r", "\n6\r", "\n world\r\n0\r\n\r\n"));
    }

    @Test
    public void chunkSizeLineWithAnExtensionIsStored() throws Exception {
        assertEquals("hello", storedBody(9L, "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5;name=v\r\nhello\r\n0\r\n\r\n"));
    }

    /** Feeds the reads to a cache writer in turn and answers the body it stored once complete. */
    private static String storedBody(long id, String... reads) throws Exception {
        File dir = Files.createTempDirectory("cache-write").toFile();
        File body = new File(dir, "entry.body");
        CacheEngine engine = new CacheEngine(null, dir);
        engine.beginWrite(id, new File(dir, "entry.hdr"), body);
        CacheWritingResponse writer = new CacheWritingResponse(new ConnectionCallback("GET", "http://o.test/" + id), null, engine, id);

        ProxyRequest buffer = new ProxyRequest(1, 4096);
        for (String read : reads) {
            buffer.writeBytes(read.getBytes(StandardCharsets.ISO_8859_1));
            writer.onData(1, buffer);
        }

        assertTrue(writer.isComplete());
        return new String(Files.readAllBytes(body.toPath()), StandardCharsets.ISO_8859_1);
    }
}
