package framework.common.io.stream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Line reading of HTTP message heads from a stream. */
public abstract class StreamUtils {

    /**
     * Reads one line, its line end included; null at the end of the stream. A last line without a
     * line end is returned as it is.
     */
    public static byte[] readLine(InputStream is) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = is.read()) != -1) {
            line.write(b);
            if (b == '\n') {
                break;
            }
        }
        return line.size() == 0 ? null : line.toByteArray();
    }
}
