package app.dcp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

import app.cache.engine.CacheEngine;
import app.cache.engine.ProxyResponse;
import app.headers.ConnectionCallback;
import app.headers.HttpResponse;

/**
 * Answers a request from a cache entry without going to the server: the stored headers, then the
 * stored (de-chunked) body read from its file, piece by piece as the client's buffer drains.
 */
public class ServeFromCacheHandler extends ResponseHandler {

    /** How much of the body file goes into the client's buffer at once. */
    public static final int PIECE = 64 * 1024;

    public final CacheEngine cache;
    public final ProxyResponse cached;
    public final InetSocketAddress clientEndpoint;
    public final InetSocketAddress serverEndpoint;
    public FileChannel body;
    public boolean headersSent;

    public ServeFromCacheHandler(CacheEngine cache, ConnectionCallback request, ProxyResponse cached,
                                 InetSocketAddress clientEndpoint, InetSocketAddress serverEndpoint) {
        super(request, null);
        this.cache = cache;
        this.cached = cached;
        this.clientEndpoint = clientEndpoint;
        this.serverEndpoint = serverEndpoint;
    }

    /** Nothing from the server reaches the client while the cache answers. */
    @Override
    public boolean isPaused() {
        return true;
    }

    @Override
    public boolean fillDownstream(ProxyRequest downstream) throws IOException {
        if (complete) {
            return true;
        }
        HttpResponse headers = cached.getHeaders();
        if (!headersSent) {
            headersSent = true;
            if (headers == null || !headers.isValid()) {
                logger.warn("Cache entry without headers: {}", cached);
                downstream.writeBytes("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                finish(0);
                return true;
            }
            if (hasBody(headers) && cached.getBuiltBody() == null
                    && (cached.getUrl() == null || !new File(cached.getUrl()).isFile())) {
                logger.warn("Cache body file missing: {}", cached.getUrl());
                downstream.writeBytes("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                finish(0);
                return true;
            }
            response = headers;
            onHeaders(headers);
            downstream.writeBytes(headers.getHeaderText().getBytes(StandardCharsets.ISO_8859_1));
            if (!hasBody(headers)) {
                finish(0);
                return true;
            }
            byte[] built = cached.getBuiltBody();
            if (built != null) {
                downstream.writeBytes(built);
                bodyCount = built.length;
                finish(built.length);
                return true;
            }
            body = new FileInputStream(cached.getUrl()).getChannel();
        }
        ByteBuffer piece = ByteBuffer.allocate(PIECE);
        int read = body.read(piece);
        if (read > 0) {
            piece.flip();
            downstream.fill(piece, true);
            bodyCount += read;
        }
        if (read < 0 || body.position() >= body.size()) {
            finish((int) bodyCount);
        }
        return complete;
    }

    public void finish(int bytes) {
        if (body != null) {
            try {
                body.close();
            } catch (IOException e) {
                logger.warn("Can't close cache body {}", cached.getUrl());
            }
            body = null;
        }
        onBodyRead(response, bytes);
        if (logger.isDebugEnabled()) {
            logger.debug("Served from cache: {} bytes of {} for {} -> {}", bytes, cached.getUrl(), clientEndpoint, serverEndpoint);
        }
    }
}
