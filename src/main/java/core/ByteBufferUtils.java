package core;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Copies the readable bytes of a buffer (from its position to its limit) out, leaving the buffer
 * as it was.
 */
public final class ByteBufferUtils {

    private ByteBufferUtils() {
    }

    /** The readable bytes; null for a null buffer. */
    public static byte[] asBytes(ByteBuffer buffer) {
        if (buffer == null) {
            return null;
        }
        byte[] out = new byte[buffer.remaining()];
        buffer.duplicate().get(out);
        return out;
    }

    /** The readable bytes as UTF-8 text; null for a null buffer. */
    public static String asString(ByteBuffer buffer) {
        byte[] bytes = asBytes(buffer);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }
}
