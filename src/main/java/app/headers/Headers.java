package app.headers;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.LineIterator;

/** The header set of a parsed message; see {@link Headers2}. */
public class Headers extends Headers2 {

    public Headers() {
    }

    public Headers(String header) {
        super(header);
    }

    public Headers(LineIterator lines) {
        super(lines);
    }

    public Headers(InputStream in, Charset charset) throws IOException {
        super(in, charset);
    }
}
