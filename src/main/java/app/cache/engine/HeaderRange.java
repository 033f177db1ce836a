package app.cache.engine;

/**
 * The part of a cached response file that holds the response headers: its byte offset and length.
 */
public class HeaderRange {
    public final long offset;
    public final long length;

    public HeaderRange(long offset, long length) {
        this.offset = offset;
        this.length = length;
    }

    public long getOffset() {
        return offset;
    }

    public long getLength() {
        return length;
    }

    /** The offset just past the headers, where the body starts. */
    public long getEnd() {
        return offset + length;
    }

    @Override
    public String toString() {
        return "[" + offset + "+" + length + "]";
    }
}
