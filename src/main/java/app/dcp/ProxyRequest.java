package app.dcp;

import org.slf4j.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * A byte buffer between a client connection and its upstream (ClientConnection keeps one per
 * direction): data is appended at the end (read from the client channel, written by the request
 * handler, filled from the remote side) and taken from the front (parsed as a request, written to
 * the client channel). It grows when data appended does not fit.
 */
public class ProxyRequest {

    /** The connection id, for logs. */
    public final int id;
    /** Data lies in [readPos, buffer.position()); buffer stays in fill mode (limit = capacity). */
    private ByteBuffer buffer;
    private int readPos;

    public ProxyRequest(int id, int capacity) {
        this.id = id;
        this.buffer = ByteBuffer.allocate(capacity);
    }

    /** The buffer in fill mode: its position is the end of the data held. */
    public ByteBuffer getBuffer() {
        return buffer;
    }

    /** Bytes held and not yet taken. */
    public int size() {
        return buffer.position() - readPos;
    }

    /** The bytes still to go out (size). */
    public int getRemaining() {
        return size();
    }

    /** Room left for appending without growing (0 once full: reads from the client stop). */
    public int available() {
        return buffer.remaining();
    }

    /** Drops all data. */
    public void reset() {
        buffer.clear();
        readPos = 0;
    }

    public void clear() {
        reset();
    }

    /** Gives the memory back when the connection is done; the buffer then holds nothing and takes nothing. */
    public void free() {
        buffer = ByteBuffer.allocate(0);
        readPos = 0;
    }

    private void ensureRoom(int needed) {
        if (buffer.remaining() >= needed) {
            return;
        }
        compact();
        if (buffer.remaining() < needed) {
            ByteBuffer bigger = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + needed));
            buffer.flip();
            bigger.put(buffer);
            buffer = bigger;
        }
    }

    /** Moves the data not yet taken to the front. */
    private void compact() {
        if (readPos > 0) {
            int end = buffer.position();
            buffer.position(readPos);
            buffer.limit(end);
            buffer.compact();
            readPos = 0;
        }
    }

    /** After a parse took data from the front (asStream): the rest moves to the front, appending goes on. */
    public void flip() {
        compact();
    }

    public void writeBytes(byte[] bytes) {
        ensureRoom(bytes.length);
        buffer.put(bytes);
    }

    /** Appends the remaining bytes of source (all of them, growing as needed, when all is true; else what fits). */
    public int fill(ByteBuffer source, boolean all) {
        int n = source.remaining();
        if (all) {
            ensureRoom(n);
        } else {
            n = Math.min(n, buffer.remaining());
        }
        if (n == source.remaining()) {
            buffer.put(source);
        } else {
            int limit = source.limit();
            source.limit(source.position() + n);
            buffer.put(source);
            source.limit(limit);
        }
        return n;
    }

    /** Reads what the channel has into the free room; -1 at the end of the stream. */
    public int read(SocketChannel channel) throws IOException {
        if (buffer.remaining() == 0) {
            compact();
        }
        return channel.read(buffer);
    }

    /** Writes the data held to the channel; returns the bytes written. */
    public int writeTo(SocketChannel channel, Logger logger) throws IOException {
        int end = buffer.position();
        if (end == readPos) {
            return 0;
        }
        ByteBuffer out = buffer.duplicate();
        out.position(readPos);
        out.limit(end);
        int written = channel.write(out);
        readPos += written;
        if (readPos == buffer.position()) {
            reset();
        }
        if (logger != null && logger.isTraceEnabled()) {
            logger.trace("id={} wrote {} rem={}", id, written, size());
        }
        return written;
    }

    /** Where the data not yet taken starts in the buffer. */
    public int getPosition() {
        return readPos;
    }

    /** The data held, as a view from getPosition() to its end (the buffer itself stays as it is). */
    public ByteBuffer getData() {
        ByteBuffer data = buffer.duplicate();
        data.limit(buffer.position());
        data.position(readPos);
        return data;
    }

    /**
     * Takes the data held as handled, keeping only its last {@code keep} bytes; with compact the
     * kept bytes move to the front, with free the memory is given back once nothing is kept.
     */
    public void consume(int keep, boolean compact, boolean free) {
        int held = size();
        readPos += held - Math.max(0, Math.min(keep, held));
        if (readPos == buffer.position()) {
            if (free) {
                free();
            } else {
                reset();
            }
        } else if (compact) {
            compact();
        }
    }

    /** The data held as a stream that takes it from the front; null when there is none. */
    public InputStream asStream() {
        if (size() == 0) {
            return null;
        }
        return new InputStream() {
            @Override
            public int read() {
                if (readPos >= buffer.position()) {
                    return -1;
                }
                return buffer.get(readPos++) & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) {
                int n = Math.min(len, buffer.position() - readPos);
                if (n <= 0) {
                    return len == 0 ? 0 : -1;
                }
                for (int i = 0; i < n; i++) {
                    b[off + i] = buffer.get(readPos++);
                }
                return n;
            }

            @Override
            public int available() {
                return buffer.position() - readPos;
            }
        };
    }
}
