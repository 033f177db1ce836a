/*
 * Static wrappers that run seven ByteBuffer position, limit and mark operations and return the
 * same buffer typed as Buffer.
 */
package com.velledex.utilities;

import java.nio.Buffer;
import java.nio.ByteBuffer;

// Calls ByteBuffer operations through their Buffer return type.
public class ByteBufferHelper {

    /**
     * Each wrapper returns the buffer it was given, so a caller that needs ByteBuffer methods on
     * the result must cast it back.
     */
    public static Buffer clear(ByteBuffer self) {
        return self.clear();
    }

    public static Buffer flip(ByteBuffer self) {
        return self.flip();
    }

    public static Buffer limit(ByteBuffer self, int newLimit) {
        return self.limit(newLimit);
    }

    public static Buffer mark(ByteBuffer self) {
        return self.mark();
    }

    public static Buffer position(ByteBuffer self, int newPosition) {
        return self.position(newPosition);
    }

    /**
     * Per java.nio, this throws InvalidMarkException when no mark has been set.
     */
    public static Buffer reset(ByteBuffer self) {
        return self.reset();
    }

    public static Buffer rewind(ByteBuffer self) {
        return self.rewind();
    }
}
