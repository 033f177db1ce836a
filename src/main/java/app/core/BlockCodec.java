package app.core;

import java.util.Arrays;

/**
 * Abstract superclass for block-based codecs.
 */
public abstract class BlockCodec {
    /**
     * Holds thread context so classes can be thread-safe. This class is not itself thread-safe; each thread must allocate
     * its own copy.
     */
    public static class CodecContext {
        /**
         * EOF
         */
        public boolean eof;

        /**
         * Place holder for the bytes we're dealing with for our based logic. Bitwise operations store and extract the
         * encoding or decoding from this variable.
         */
        public int ibitWorkArea;

        /**
         * Place holder for the bytes we're dealing with for our based logic. Bitwise operations store and extract the
         * encoding or decoding from this variable.
         */
        public long lbitWorkArea;

        /**
         * The buffer of bytes to add.
         */
        public byte[] buffer;

        /**
         * Position where next character should be written in the buffer.
         */
        public int pos;

        /**
         * Position where next character should be read from the buffer.
         */
        public int readPos;

        /**
         * Current line position.
         */
        public int currentLinePos;

        /**
         * Tracks the position within the current block.
         */
        public int modulus;

        @Override
        public String toString() {
            return String.format(
                    "%s[buffer=%s, currentLinePos=%s, eof=%s, ibitWorkArea=%s, lbitWorkArea=%s, "
                            + "modulus=%s, pos=%s, readPos=%s]",
                    getClass().getSimpleName(), Arrays.toString(buffer), currentLinePos, eof, ibitWorkArea, lbitWorkArea,
                    modulus, pos, readPos);
        }
    }

    public final int blockSize;

    public final int encodedBlockSize;

    /**
     * Line length used for chunking; 0 when not chunking.
     */
    public final int lineLength;

    public final int lineSeparatorSize;

    public final byte pad;

    public BlockCodec(final int blockSize, final int encodedBlockSize, final int lineLength, final int lineSeparatorSize) {
        // Default pad byte is '='
        this(blockSize, encodedBlockSize, lineLength, lineSeparatorSize, (byte) 61);
    }

    public BlockCodec(final int blockSize, final int encodedBlockSize, final int lineLength, final int lineSeparatorSize,
                      final byte pad) {
        this.blockSize = blockSize;
        this.encodedBlockSize = encodedBlockSize;
        // Chunk length is rounded down to a whole number of encoded blocks. For example, 75 with
        // 4-byte blocks gives 72. It is 0, which turns chunking off, unless both the line length
        // and the separator size are positive.
        this.lineLength = (lineLength > 0 && lineSeparatorSize > 0) ? (lineLength / encodedBlockSize) * encodedBlockSize : 0;
        this.lineSeparatorSize = lineSeparatorSize;
        this.pad = pad;
    }

    public int available(final BlockCodec.CodecContext context) {
        // A null buffer counts as empty; readResults sets it to null once every written byte has
        // been read.
        return context.buffer != null ? context.pos - context.readPos : 0;
    }

    public abstract void decodeBlock(byte[] input, int inPos, int inAvail, BlockCodec.CodecContext context);

    public abstract void encodeBlock(byte[] input, int inPos, int inAvail, BlockCodec.CodecContext context);

    /**
     * Returns true at the first byte that is the pad or in the alphabet; null or empty input gives
     * false.
     */
    public boolean containsAlphabetOrPad(final byte[] octets) {
        if (octets == null) {
            return false;
        }
        for (final byte b : octets) {
            if (pad == b || isInAlphabet(b)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The string is turned into UTF-8 bytes before decoding.
     */
    public byte[] decode(final String pArray) {
        return decode(StringBytes.toUtf8Bytes(pArray));
    }

    public byte[] decode(final byte[] input) {
        // Null or empty input is returned as the same reference, not as a new array.
        if (input == null || input.length == 0) {
            return input;
        }
        final CodecContext context = new CodecContext();
        decodeBlock(input, 0, input.length, context);
        decodeBlock(input, 0, -1, context); // -1 notifies the decoder of EOF

        // A fresh context starts with readPos 0, so pos is the whole output; it is 0 if the
        // decoder never allocated a buffer.
        final byte[] result = new byte[context.pos];
        readResults(result, 0, result.length, context);
        return result;
    }

    public byte[] encode(final byte[] input) {
        if (input == null || input.length == 0) {
            return input;
        }
        final CodecContext context = new CodecContext();
        encodeBlock(input, 0, input.length, context);
        encodeBlock(input, 0, -1, context); // Notify encoder of EOF.
        // Encoder might send out trailing pad bytes
        final byte[] buf = new byte[context.pos - context.readPos];
        readResults(buf, 0, buf.length, context);
        return buf;
    }

    /**
     * Ensures that the buffer has room for {@code size} bytes
     *
     * @param size
     *        minimum spare space required
     * @param context
     *        the context to be used
     * @return the buffer
     */
    public byte[] ensureCapacity(final int size, final CodecContext context) {
        // One resize either allocates the default 8192 bytes or doubles the current length.
        if (context.buffer == null || context.buffer.length < context.pos + size) {
            return resizeBuffer(context);
        }
        return context.buffer;
    }

    public int getDefaultBufferSize() {
        return 8192;
    }

    public long getEncodedLength(final byte[] pObjArray) {
        // Calculate non-chunked size - rounded up to allow for padding
        // cast to long is needed to avoid possibility of overflow
        long len = (long) ((pObjArray.length + blockSize - 1) / blockSize) * encodedBlockSize;
        if (lineLength > 0) { // We're using chunking
            // Round up to nearest multiple
            len += ((len + lineLength - 1) / lineLength) * lineSeparatorSize;
        }
        return len;
    }

    public abstract boolean isInAlphabet(byte octet);

    /**
     * Copies buffered data from the context into the given array.
     *
     * @param b
     *        array to copy into
     * @param bPos
     *        start position within the array
     * @param bAvail
     *        maximum amount of data to copy
     * @param context
     *        the context
     * @return the number of bytes copied, or -1 at EOF
     */
    public int readResults(final byte[] b, final int bPos, final int bAvail, final CodecContext context) {
        if (context.buffer != null) {
            // Copies no more than the caller asked for; the rest stays buffered for the next call.
            final int len = Math.min(available(context), bAvail);
            System.arraycopy(context.buffer, context.readPos, b, bPos, len);
            context.readPos += len;
            // Dropping the drained buffer makes available return 0 and makes later calls report
            // EOF or 0.
            if (context.readPos >= context.pos) {
                context.buffer = null;
            }
            return len;
        }
        // -1 is returned only after eof is set and nothing is left buffered.
        return context.eof ? -1 : 0;
    }

    /**
     * Extends the buffer size to accommodate extra elements
     *
     * @param context
     *        the context
     * @return the buffer
     */
    public final byte[] resizeBuffer(final CodecContext context) {
        // A first allocation resets both positions; growing keeps them and copies every existing
        // byte.
        if (context.buffer == null) {
            context.buffer = new byte[getDefaultBufferSize()];
            context.pos = 0;
            context.readPos = 0;
        } else {
            final byte[] b = new byte[context.buffer.length * 2];
            System.arraycopy(context.buffer, 0, b, 0, context.buffer.length);
            context.buffer = b;
        }
        return context.buffer;
    }

}
