package app.core;

/**
 * Assertions of the service code, kept by Preconditions2: a failed check throws
 * IllegalStateException; in debug builds log lines add the caller's stack.
 */
public final class Assertions {

    private Assertions() {
    }

    public static void checkState(boolean condition) {
        Preconditions2.checkState(condition);
    }

    public static boolean isDebugBuild() {
        return Preconditions2.isDebugBuild();
    }

    /** The caller's own {@code depth} frames, one "at" per line. */
    public static String getStackTrace(int depth) {
        return Preconditions2.callStack(1, depth);
    }
}
