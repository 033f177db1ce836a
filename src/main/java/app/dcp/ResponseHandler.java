package app.dcp;

import com.velledex.logger.MelvinorLogger;
import com.velledex.utilities.logging.MoboLogger;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.ParseException;

import app.headers.ConnectionCallback;
import app.headers.Headers2;
import app.headers.HttpResponse;
import app.headers.ResponseListener2;

/**
 * Follows an upstream HTTP response as its bytes arrive (the request handler hands it every read):
 * parses the status line and headers, counts the body and tells when it is complete (by
 * Content-Length, the last chunk, or a response that has no body), and reports both to the
 * request handler's listener. The bytes stay in the buffer: the request handler moves them on to
 * the client unless the handler is paused. Subclasses do more with the response (cache it, serve
 * it from the cache).
 */
public class ResponseHandler implements ResponseListener2 {

    private static final byte[] LAST_CHUNK = {'0', '\r', '\n', '\r', '\n'};

    public final MelvinorLogger logger = MoboLogger.INSTANCE.getLogger(getClass().getSimpleName());
    public final ConnectionCallback request;
    public final ResponseListener2 listener;
    public HttpResponse response = new HttpResponse();
    public BodyState source = new BodyState();
    public boolean headersDone;
    /** The response has no body (HEAD, 1xx, 204, 304): the headers are all of it. */
    public boolean noBody;
    public boolean complete;
    public long bodyCount;
    /** The last bytes of a chunked body seen, to find its last chunk across reads. */
    private final byte[] tail = new byte[LAST_CHUNK.length];
    private int tailLength;

    public ResponseHandler(ConnectionCallback request, ResponseListener2 listener) {
        this.request = request;
        this.listener = listener;
    }

    public boolean isComplete() {
        return complete;
    }

    /** True when the response bytes do not go on to the client (the handler keeps them itself). */
    public boolean isPaused() {
        return false;
    }

    /** A complete 200 response whose headers are in. */
    public boolean isCacheable() {
        return response != null && response.isValid() && response.getStatusLine() != null
                && response.getStatusLine().getStatusCode() == 200;
    }

    /**
     * Moves into the client's buffer what the handler serves itself (a cache entry); true when all
     * of it is in. Handlers that only follow the server's response have nothing of their own.
     */
    public boolean fillDownstream(ProxyRequest downstream) throws IOException {
        return true;
    }

    // ------------------------------------------------------------------ ResponseListener2

    @Override
    public void onHeadersComplete(HttpResponse response) {
        // Only the first call for a response counts.
        if (!headersDone) {
            onHeaders(response);
        }
    }

    @Override
    public void onBodyProgress(HttpResponse response, int bytesRead) {
        if (!complete) {
            onBodyRead(response, bytesRead);
        }
    }

    // ------------------------------------------------------------------ steps

    /** The status line and headers are in. */
    public void onHeaders(HttpResponse response) {
        this.response = response;
        headersDone = true;
        String transferEncoding = response.getHeaders().getFirst(Headers2.HeaderName.TRANSFER_ENCODING);
        source.chunked = transferEncoding != null && transferEncoding.toLowerCase().contains("chunked");
        noBody = !hasBody(response);
        if (listener != null) {
            listener.onHeadersComplete(response);
        }
    }

    /** The upstream ended after {@code written} body bytes: what was read is all there is. */
    public void onBodyBytes(int written) {
        bodyCount = Math.max(bodyCount, written);
        if (!complete) {
            complete = true;
            source.complete = true;
            if (listener != null) {
                listener.onBodyProgress(response, written);
            }
        }
    }

    /** The whole body was read ({@code readPosition} bytes). */
    public void onBodyRead(HttpResponse response, int readPosition) {
        if (complete) {
            return;
        }
        complete = true;
        source.complete = true;
        if (logger.isDebugEnabled()) {
            logger.debug("Response complete: {} body bytes", readPosition);
        }
        if (listener != null) {
            listener.onBodyProgress(response, readPosition);
        }
    }

    /**
     * Bytes read from the server are in {@code request}: parse the headers while they are not in,
     * count the body. The bytes stay where they are.
     */
    public void onData(int id, ProxyRequest request) throws IOException, ParseException {
        ByteBuffer data = request.getData();
        if (!headersDone) {
            InputStream in = new ByteBufferStream(data);
            response.addIncrementalData(in, source, logger, null, this);
        }
        if (headersDone && data.hasRemaining()) {
            countBody(data);
        }
        afterData(id, request);
    }

    /** After each read: a body that reached its length is complete. */
    public void afterData(int id, ProxyRequest request) {
        if (!complete && headersDone && (noBody || source.contentLength >= 0 && bodyCount >= source.getThreshold())) {
            onBodyRead(response, (int) bodyCount);
        }
        if (logger.isTraceEnabled()) {
            logger.trace("id={} body={} complete={}", id, bodyCount, complete);
        }
    }

    public void countBody(ByteBuffer body) {
        int n = body.remaining();
        bodyCount += n;
        source.addBodyBytes(n);
        if (source.chunked) {
            for (int i = body.position(); i < body.limit(); i++) {
                if (tailLength == tail.length) {
                    System.arraycopy(tail, 1, tail, 0, tail.length - 1);
                    tailLength--;
                }
                tail[tailLength++] = body.get(i);
            }
            if (tailLength == tail.length && java.util.Arrays.equals(tail, LAST_CHUNK)) {
                onBodyRead(response, (int) bodyCount);
            }
        }
    }

    /** Responses to HEAD, 1xx, 204 and 304 have no body. */
    public boolean hasBody(HttpResponse response) {
        if (request != null && request.getRequestLine() != null
                && "HEAD".equalsIgnoreCase(request.getRequestLine().getMethod())) {
            return false;
        }
        int code = response.getStatusLine() == null ? 200 : response.getStatusLine().getStatusCode();
        return code >= 200 && code != 204 && code != 304;
    }

    /** Reads a buffer view, advancing its position (so what the parser took is off it). */
    public static final class ByteBufferStream extends InputStream {
        private final ByteBuffer buffer;

        public ByteBufferStream(ByteBuffer buffer) {
            this.buffer = buffer;
        }

        @Override
        public int read() {
            return buffer.hasRemaining() ? buffer.get() & 0xff : -1;
        }

        @Override
        public int read(byte[] b, int off, int len) {
            if (len == 0) {
                return 0;
            }
            if (!buffer.hasRemaining()) {
                return -1;
            }
            int n = Math.min(len, buffer.remaining());
            buffer.get(b, off, n);
            return n;
        }

        @Override
        public int available() {
            return buffer.remaining();
        }
    }
}
