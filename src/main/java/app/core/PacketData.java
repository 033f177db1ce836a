package app.core;

import java.nio.ByteBuffer;

/**
 * One packet buffer handed out by the proxy server's ByteBufferPool: a fixed-size heap buffer with
 * the pool's id for it, whether it sits in the pool now, and whether it is a one-off copy (made
 * for a resend) that the pool must not take back.
 */
public class PacketData {
    private final int id;
    private final ByteBuffer buffer;
    private final boolean copy;
    private volatile boolean inPool;

    public PacketData(int id, int size) {
        this.id = id;
        this.buffer = ByteBuffer.allocate(size);
        this.copy = false;
    }

    /** A copy of the source's bytes up to its limit, with the source's id; never pooled. */
    public PacketData(PacketData source) {
        this.id = source.id;
        ByteBuffer src = source.buffer.duplicate();
        src.rewind();
        this.buffer = ByteBuffer.allocate(src.capacity());
        this.buffer.put(src);
        this.buffer.flip();
        this.copy = true;
    }

    public int getId() {
        return id;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    /** Resets position and limit for reuse; the old bytes stay until overwritten. */
    public void clear() {
        buffer.clear();
    }

    public boolean isCopy() {
        return copy;
    }

    public boolean isInPool() {
        return inPool;
    }

    public void setInPool(boolean inPool) {
        this.inPool = inPool;
    }

    @Override
    public String toString() {
        return "PacketData{id=" + id + ", buffer=" + buffer + (copy ? ", copy" : "") + (inPool ? ", inPool" : "") + '}';
    }
}
