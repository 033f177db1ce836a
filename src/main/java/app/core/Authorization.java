package app.core;

/**
 * Decoder of the program's hidden values (see XorCodec). Hidden values are not decoded in this
 * build: every call refuses, and callers take their own error path.
 */
public final class Authorization {

    /** Thrown for every hidden value asked for. */
    public static final class HiddenValueException extends UnsupportedOperationException {
        public HiddenValueException() {
            super("Hidden values are not decoded in this build");
        }
    }

    private Authorization() {
    }

    /**
     * Would give the bytes of a hidden value.
     *
     * @throws HiddenValueException always: hidden values are not decoded
     */
    public static byte[] decode(String encoded) {
        throw new HiddenValueException();
    }
}
