package app.cache2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.headers.Headers2;
import app.headers.HeaderUtil;
import app.headers.HttpResponse;

/** Answering a revalidated entry: the cached 200 goes out as 304 Not Modified. */
public class NotModifiedResponseTest {

    @Test
    public void okBecomesNotModifiedWithItsHeaders() throws Exception {
        HttpResponse cached = new HttpResponse("HTTP/1.1 200 OK\r\nETag: \"v1\"\r\nCache-Control: max-age=60\r\n", HeaderUtil.CHARSET);
        HttpResponse answer = new NotModifiedResponse(cached);

        assertEquals(304, answer.getStatusLine().getStatusCode());
        assertEquals("Not Modified", answer.getStatusLine().getReasonPhrase());
        assertEquals("\"v1\"", answer.getHeaders().getFirst(Headers2.HeaderName.ETAG));
        assertEquals("max-age=60", answer.getHeaders().getFirst(Headers2.HeaderName.CACHE_CONTROL));
    }

    @Test
    public void otherStatusesPassThrough() throws Exception {
        HttpResponse cached = new HttpResponse("HTTP/1.1 404 Gone Away\r\nA: b\r\n", HeaderUtil.CHARSET);
        HttpResponse answer = new NotModifiedResponse(cached);

        assertEquals(404, answer.getStatusLine().getStatusCode());
        assertEquals("Gone Away", answer.getStatusLine().getReasonPhrase());
    }
}
