package app.headers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The request head in the two forms the proxy test sends: origin form and forward-proxy form. */
public class ConnectionCallbackHeadTest {

    @Test
    public void forwardHeaderCarriesTheAbsoluteUrl() {
        ConnectionCallback request = new ConnectionCallback("GET", "http://proxy.example/check?a=1");
        String head = request.getForwardHeader();
        assertTrue(head, head.startsWith("GET http://proxy.example/check?a=1 HTTP/1.1\r\n"));
        assertTrue(head, head.contains("Host: proxy.example"));
        assertTrue(head, head.endsWith("\r\n\r\n"));
    }

    @Test
    public void originHeaderCarriesOnlyThePath() {
        ConnectionCallback request = new ConnectionCallback("GET", "http://proxy.example/check?a=1");
        assertTrue(request.getHeader(), request.getHeader().startsWith("GET /check?a=1 HTTP/1.1\r\n"));
    }

    @Test
    public void originHeaderKeepsAQueryRightAfterTheHost() {
        ConnectionCallback request = new ConnectionCallback("GET", "http://proxy.example?a=1");
        assertTrue(request.getHeader(), request.getHeader().startsWith("GET /?a=1 HTTP/1.1\r\n"));
    }

    @Test
    public void relativeUriGetsTheHostForTheForwardForm() {
        ConnectionCallback request = new ConnectionCallback("GET", "/index.html");
        request.getHeaders().setHeader(Headers2.HeaderName.HOST, "example.org");
        String first = request.getForwardHeader().split("\r\n")[0];
        assertEquals("GET http://example.org/index.html HTTP/1.1", first);
    }
}
