package core;

import java.nio.ByteBuffer;

/** ByteBuffer helpers. */
public final class Buffers {

    private Buffers() {
    }

    /**
     * A copy with its own backing array of the same capacity, holding the same bytes and the same
     * position and limit; null gives null.
     */
    public static ByteBuffer copy(ByteBuffer source) {
        if (source == null) return null;
        ByteBuffer all = source.duplicate();
        all.clear();
        ByteBuffer copy = ByteBuffer.allocate(source.capacity());
        copy.put(all);
        copy.limit(source.limit());
        copy.position(source.position());
        return copy;
    }
}
