package app.otp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * Compression of control-message payloads sent as "application/zip": the console protocol
 * (MessageProtocol) gunzips such content, so the payload is the GZIP stream of the UTF-8 text.
 */
final class ZipUtils {

    private ZipUtils() {
    }

    /** The GZIP-compressed UTF-8 bytes of {@code text}, or null when compression fails. */
    static byte[] compress(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            OtpManager.log.error("compress failed", e);
            return null;
        }
        return out.toByteArray();
    }
}
