package lib.core.http.codec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.slf4j.Logger;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpResponse;

/** Content coding of HTTP bodies: decodes a gzip or deflate body to its plain bytes. */
public abstract class HttpCodec {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(HttpCodec.class.getName());

    /** A decoded body. */
    public static class Decoded {
        public final byte[] bytes;

        public Decoded(byte[] bytes) {
            this.bytes = bytes;
        }

        public byte[] getBytes() {
            return bytes;
        }
    }

    /**
     * The response's body without its Content-Encoding (gzip, x-gzip or deflate); any other coding
     * is returned as it is.
     *
     * @throws NotFoundException when the response has no body
     */
    public static Decoded decode(HttpResponse response) throws NotFoundException, IOException {
        byte[] body = response.getBody();
        if (body == null || body.length == 0) {
            throw new NotFoundException("No body to decode");
        }
        String encoding = response.getHeaders().getValue(HttpHeaders.HttpHeaderType.CONTENT_ENCODING);
        String coding = encoding == null ? "" : encoding.trim().toLowerCase();
        InputStream in;
        if (coding.equals("gzip") || coding.equals("x-gzip")) {
            in = new GZIPInputStream(new ByteArrayInputStream(body));
        } else if (coding.equals("deflate")) {
            in = new InflaterInputStream(new ByteArrayInputStream(body));
        } else {
            return new Decoded(body);
        }
        try {
            return new Decoded(in.readAllBytes());
        } finally {
            in.close();
        }
    }
}
