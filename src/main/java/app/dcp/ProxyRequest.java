package app.dcp;

import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.NotFoundException;

import org.slf4j.Logger;

import java.io.IOException;
import java.io.InputStream;

import app.core.PacketData;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * A byte buffer between a client connection and its upstream (ClientConnection keeps one per
 * direction): data is appended at the end (read from the client channel, written by the request
 * handler, filled from the remote side) and taken from the front (parsed as a request, written to
 * the client channel). It grows when data appended does not fit.
 *
 * The packet engine's TCP connections use the downstream buffer as their retransmit buffer: data
 * sent to the client is only passed over ({@link #advance}), not taken, so it stays in
 * [0, getDataStart()) until the client acknowledged all of it and the connection clears the buffer
 * ({@link #clear}); a resend goes back over it ({@link #rewind}, {@link #commitResend}). Positions
 * then never move under the connection: only data taken for good is moved to the front.
 */
public class ProxyRequest {

    /** What happened to the buffer, told to its callback (setCallback). */
    public enum BufferEvent {
        /** All data was dropped (clear). */
        CLEAR,
        /** The buffer's array was replaced by a bigger one (the data stays at the same positions). */
        SETBUFFER,
    }

    /** The connection id, for logs. */
    public final int id;
    /** Data lies in [readPos, buffer.position()); buffer stays in fill mode (limit = capacity). */
    private ByteBuffer buffer;
    private int readPos;
    /** Data before this position was taken for good and may be moved out (sent data only passed over stays). */
    private int releasedPos;
    /** Where the data start was before a resend went back (rewind), -1 when none is going on. */
    private int resendFrom = -1;
    private SimpleCallbackAPI callback;

    public ProxyRequest(int id, int capacity) {
        this.id = id;
        this.buffer = ByteBuffer.allocate(capacity);
    }

    /**
     * A view of the buffer's bytes in fill mode (its position is the end of the data held): the
     * caller may move the view's position and limit to slice data out, the buffer stays as it is.
     */
    public ByteBuffer getBuffer() {
        return buffer.duplicate();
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
        releasedPos = 0;
        resendFrom = -1;
    }

    /** Drops all data and tells the callback (BufferEvent.CLEAR). */
    public void clear() {
        reset();
        fire(BufferEvent.CLEAR);
    }

    /** Who is told of the buffer's events (BufferEvent), null for none. */
    public void setCallback(SimpleCallbackAPI callback) {
        this.callback = callback;
    }

    @SuppressWarnings("unchecked")
    private void fire(BufferEvent event) {
        SimpleCallbackAPI cb = callback;
        if (cb != null) {
            cb.callback(event);
        }
    }

    // ------------------------------------------------------------------ the packet engine's view

    /** Where the data not yet sent starts (sent data before it is kept until clear). */
    public int getDataStart() {
        return readPos;
    }

    /** Where the data ends: the next byte appended goes here. */
    public int getDataEnd() {
        return buffer.position();
    }

    /** Data not yet sent (getDataEnd() - getDataStart()). */
    public int getRemainingData() {
        return size();
    }

    /** Room left before the buffer has to grow (what a TCP connection advertises as its window). */
    public int getFreeSpace() {
        return available();
    }

    /**
     * Passes over {@code count} bytes that went out: they stay in the buffer (for a resend) until
     * it is cleared. A retransmit sends data already passed over, so nothing moves then. With
     * resetWhenDrained the buffer is emptied once nothing is left to send.
     */
    public void advance(int count, boolean resetWhenDrained, boolean retransmit) {
        if (!retransmit) {
            readPos = Math.min(buffer.position(), readPos + Math.max(0, count));
        }
        if (resetWhenDrained && readPos == buffer.position()) {
            reset();
        }
    }

    /**
     * Goes back to {@code start} to send again what was sent from there; commitResend ends the
     * resend. NotFoundException when start does not lie in the data already sent.
     */
    public void rewind(int start) throws NotFoundException {
        if (start < releasedPos || start > readPos) {
            throw new NotFoundException("No sent data at " + start + " (sent " + releasedPos + ".." + readPos + ")");
        }
        if (resendFrom < 0) {
            resendFrom = readPos;
        }
        readPos = start;
    }

    /** Ends a resend: the data start goes back to where it was before rewind (or further, if more went out). */
    public void commitResend() {
        if (resendFrom >= 0) {
            readPos = Math.max(readPos, resendFrom);
            resendFrom = -1;
        }
    }

    /** Appends {@code length} bytes of the packet's buffer from {@code position} (a TCP segment's payload). */
    public void enqueue(PacketData packetData, int position, int length) {
        ByteBuffer source = packetData.getBuffer().duplicate();
        source.limit(position + length);
        source.position(position);
        fill(source, true);
    }

    /** Gives the memory back when the connection is done; the buffer then holds nothing and takes nothing. */
    public void free() {
        buffer = ByteBuffer.allocate(0);
        readPos = 0;
        releasedPos = 0;
        resendFrom = -1;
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
            fire(BufferEvent.SETBUFFER);
        }
    }

    /** Moves the data not taken for good to the front (data sent and kept for a resend stays where it is). */
    private void compact() {
        if (releasedPos > 0 && resendFrom < 0) {
            int end = buffer.position();
            buffer.position(releasedPos);
            buffer.limit(end);
            buffer.compact();
            readPos -= releasedPos;
            releasedPos = 0;
        }
    }

    /** Data before the read position was taken for good. */
    private void release() {
        releasedPos = readPos;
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
        release();
        if (readPos == buffer.position()) {
            reset();
        }
        if (logger != null && logger.isTraceEnabled()) {
            logger.trace("id={} wrote {} rem={}", id, written, size());
        }
        return written;
    }

    /** Takes all the data held, as a buffer of its own (ready to read); the buffer is then empty. */
    public ByteBuffer take() {
        ByteBuffer data = ByteBuffer.allocate(size());
        data.put(getData());
        data.flip();
        reset();
        return data;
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
        release();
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
                int b = buffer.get(readPos++) & 0xff;
                release();
                return b;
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
                release();
                return n;
            }

            @Override
            public int available() {
                return buffer.position() - readPos;
            }
        };
    }
}
