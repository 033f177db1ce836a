package lib.common.http.body;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;

import com.velledex.web.http.HttpRequest;

/**
 * Reads a body that is not chunked on behalf of HttpMessage.setBodyIncremental: either the message
 * buffers the bytes itself ({@link #beforeReadBodyNotChunked} true) or the reader consumes them.
 */
public interface BodyReader {

    /** The request the body answers, or null (a HEAD request's response has no body). */
    HttpRequest getHttpRequest();

    /** True when the message should buffer the bytes itself. */
    boolean beforeReadBodyNotChunked(BodyState state);

    /** Consumes the available body bytes; returns how many were read. */
    int readBodyNotChunked(InputStream in, Logger logger) throws IOException;
}
