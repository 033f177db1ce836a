package app.cache;

import com.velledex.utilities.logging.MoboLogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * Holds a request body whose first limit bytes stay in memory until writeBody moves the whole body
 * to a file named from cacheId and mode.
 */
public class BodyBuffer {
    
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(BodyBuffer.class.getName());
    public byte[] body;
    public final int limit;
    public final int mode;
    public final int cacheId;

    public AccountDataFile entry;

    public boolean bodyWritten = false;

    public int totalLength = 0;

    public BodyBuffer(int length, byte[] body, int type) {
        // A negative length means the whole array; any length is capped at body.length, so a null
        // body throws here.
        this.limit = Math.min(length < 0 ? body.length : length, body.length);
        this.body = body;
        this.mode = type;
        this.cacheId = UUID.randomUUID().hashCode();
        // Starts as the full array length even when limit is shorter; writeBody replaces it with
        // the written size.
        this.totalLength = body.length;
    }

    public void release() {
        if (entry == null) {
            return;
        }
        entry.cleanup();
    }

    public byte[] getBody() {
        // Returns a copy holding only the first limit bytes when the array is longer, e.g. limit
        // 10 of 25 bytes gives a 10-byte array.
        if (body == null || limit != body.length) {
            byte[] result = new byte[limit]; // < body.length
            System.arraycopy(body, 0, result, 0, limit);
            return result;
        } else {
            return body;
        }
    }

    /**
     * Writes buffer, then the bytes of body past limit, so buffer stands in for the first limit
     * bytes. Example: buffer of 8, body 25, limit 10 gives totalLength 8 + 15 = 23.
     */
    public void writeBody(byte[] buffer) {
        // Any earlier file is cleaned up before a new entry replaces it.
        if (entry != null) {
            release();
        }

        entry = new AccountDataFile(cacheId, mode);

        OutputStream output = null;
        try {
            output = new BufferedOutputStream(new FileOutputStream(new File(entry.getAccountDataFileName())));
            output.write(buffer);

            if (body != null && limit < body.length) {
                output.write(body, limit, body.length - limit);
            }

            bodyWritten = true;
            totalLength = buffer.length;
            if (body != null) {
                totalLength += body.length - limit;
            }
            // Cleared only after a successful write; on failure body and bodyWritten stay as they
            // were.
            body = null;
        } catch (Exception e) {
            logger.error("Error updating request body", e);
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    logger.error("Error closing output stream", e);
                }
            }
        }
    }
    
    /**
     * Cleans up the file entry when the object is collected, if release was not called first.
     */
    @Override
    public void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
    }
}
