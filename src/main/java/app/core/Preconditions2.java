package app.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

/**
 * Run-time assertions of the program.
 *
 * A failed check is logged and handed to the assert handler (the application posts a notification
 * and files a crash report). In a debug build ({@link #setDebug(boolean)}) the failure is then
 * thrown, so the fault shows at once; in a release build the check returns and the caller's own
 * recovery code runs.
 *
 * Messages may carry "{}" placeholders, filled from the trailing arguments as slf4j does. A
 * trailing Throwable argument is kept as the cause of the failure.
 *
 * The many is*() queries all answer whether debug checking is on.
 */
public final class Preconditions2 {

    /** Receives every failed check. */
    public interface AssertHandler {
        void onAssertFailed(Throwable failure);
    }

    /** Thrown (debug) and reported (always) for a failed check. */
    public static class AssertFailedException extends IllegalStateException {
        public AssertFailedException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** Thrown (debug) and reported (always) for a failed argument check. */
    public static class InvalidArgumentFailure extends IllegalArgumentException {
        public InvalidArgumentFailure(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger("Preconditions2");

    private static volatile boolean debug;
    private static volatile AssertHandler assertHandler;

    private Preconditions2() {
    }

    // ---------------------------------------------------------------- configuration

    public static void setDebug(boolean on) {
        debug = on;
    }

    public static void setAssertHandler(AssertHandler handler) {
        assertHandler = handler;
    }

    public static boolean isDebugBuild() { return debug; }
    public static boolean isDebug() { return debug; }
    public static boolean isEnabled() { return debug; }
    public static boolean isDebugEnabled() { return debug; }
    public static boolean isTraceEnabled() { return debug; }
    public static boolean isDebugLogging() { return debug; }
    public static boolean isLoggingEnabled() { return debug; }
    public static boolean isDiagnosticsEnabled() { return debug; }
    public static boolean isCheckEnabled() { return debug; }
    public static boolean isCheckingEnabled() { return debug; }
    public static boolean isChecksEnabled() { return debug; }
    public static boolean checksEnabled() { return debug; }
    public static boolean isStrict() { return debug; }
    public static boolean isStrictMode() { return debug; }
    public static boolean isStrictValidation() { return debug; }
    public static boolean isFailFast() { return debug; }
    public static boolean isVerbose() { return debug; }
    public static boolean isTestBuild() { return debug; }
    public static boolean isSupported() { return debug; }
    public static boolean isAvailable() { return debug; }
    public static boolean isBypassed() { return debug; }
    public static boolean isRestricted() { return debug; }
    public static boolean useWideColumns() { return debug; }

    // ---------------------------------------------------------------- checks

    public static void check(boolean condition) {
        if (!condition) failState(null, null);
    }

    public static void check(boolean condition, Object message, Object... args) {
        if (!condition) failState(message, args);
    }

    public static void checkState(boolean condition) {
        if (!condition) failState(null, null);
    }

    public static void checkState(boolean condition, Object message, Object... args) {
        if (!condition) failState(message, args);
    }

    public static void checkArgument(boolean condition) {
        if (!condition) failArgument(null, null);
    }

    public static void checkArgument(boolean condition, Object message, Object... args) {
        if (!condition) failArgument(message, args);
    }

    public static void checkArgumentFormat(boolean condition, String format, Object... args) {
        if (!condition) failArgument(format, args);
    }

    public static void checkValidArgument(boolean condition, String format, Object... args) {
        if (!condition) failArgument(format, args);
    }

    public static void checkWithMessage(boolean condition, Object message, Object... args) {
        if (!condition) failState(message, args);
    }

    public static void checkWithFormat(boolean condition, String format, Object... args) {
        if (!condition) failState(format, args);
    }

    public static void checkWithArgs(boolean condition, String format, Object... args) {
        if (!condition) failState(format, args);
    }

    public static void checkFormatted(boolean condition, String format, Object... args) {
        if (!condition) failState(format, args);
    }

    public static void checkStateMessage(boolean condition, Object message) {
        if (!condition) failState(message, null);
    }

    public static void checkStateFormat(boolean condition, String format, Object... args) {
        if (!condition) failState(format, args);
    }

    public static void checkStateFormatted(boolean condition, String format, Object... args) {
        if (!condition) failState(format, args);
    }

    public static void checkStateWith(boolean condition, String format, Object... args) {
        if (!condition) failState(format, args);
    }

    public static void checkStateWithMessage(boolean condition, Object message) {
        if (!condition) failState(message, null);
    }

    public static void checkCondition(boolean condition, Object message) {
        if (!condition) failState(message, null);
    }

    public static void checkValid(boolean condition, Object message) {
        if (!condition) failState(message, null);
    }

    public static void checkTrue(boolean condition) {
        if (!condition) failState(null, null);
    }

    public static void assertTrue(boolean condition) {
        if (!condition) failState(null, null);
    }

    public static void expect(boolean condition) {
        if (!condition) failState(null, null);
    }

    public static void require(boolean condition, Object message) {
        if (!condition) failState(message, null);
    }

    public static void verify(boolean condition) {
        if (!condition) failState(null, null);
    }

    public static void verify(boolean condition, Object message, Object... args) {
        if (!condition) failState(message, args);
    }

    public static void verifyFormatted(boolean condition, String format, Object... args) {
        if (!condition) failState(format, args);
    }

    /** Reports the message when the condition is false, as check does. */
    public static void logMessage(boolean condition, String format, Object... args) {
        if (!condition) failState(format, args);
    }

    // ---------------------------------------------------------------- unconditional failures

    public static void fail(String format, Object... args) {
        failState(format, args);
    }

    public static void fail(Throwable cause) {
        failState(null, new Object[]{cause});
    }

    /** Reports a failure through the assert handler; never throws. */
    public static void report(Throwable cause) {
        handle(new AssertFailedException(String.valueOf(cause), cause), false);
    }

    /** Reports a failure through the assert handler; never throws. */
    public static void report(String format, Object... args) {
        handle(newFailure(false, format, args), false);
    }

    public static void reportException(Throwable cause) {
        report(cause);
    }

    public static void reportError(String message, Throwable cause) {
        handle(new AssertFailedException(message, cause), false);
    }

    // ---------------------------------------------------------------- logging only

    public static void logException(Throwable e) {
        LOG.warn("Unexpected exception: {}", String.valueOf(e), e);
    }

    public static void warn(String format, Object... args) {
        LOG.warn(format(format, args));
    }

    public static void log(String format, Object... args) {
        LOG.warn(format(format, args));
    }

    public static void logWarning(String format, Object... args) {
        LOG.warn(format(format, args));
    }

    // ---------------------------------------------------------------- call stacks

    /** Name ("Class.method") of the method {@code depth} frames above the caller of this method. */
    public static String callerName(int depth) {
        StackTraceElement[] st = new Throwable().getStackTrace();
        int i = depth + 1;
        if (i >= st.length) return "?";
        StackTraceElement e = st[i];
        String cls = e.getClassName();
        cls = cls.substring(cls.lastIndexOf('.') + 1);
        return cls + "." + e.getMethodName();
    }

    public static String callerOf(int depth) {
        return callerName(depth + 1);
    }

    /** {@code count} frames starting {@code skip} frames above the caller, one "at" per line. */
    public static String callStack(int skip, int count) {
        return frames(skip + 2, count);
    }

    /** The caller's own {@code depth} frames. */
    public static String getCallStack(int depth) { return frames(2, depth); }
    public static String getCallerTrace(int depth) { return frames(2, depth); }
    public static String stackTrace(int depth) { return frames(2, depth); }
    public static String describeCaller(int depth) { return frames(2, depth); }
    public static String truncateLength(int depth) { return frames(2, depth); }

    /** The caller's whole stack. */
    public static String getStackTrace() {
        return frames(2, Integer.MAX_VALUE);
    }

    /** Writes the stack of every live thread to {@code path}. */
    public static void dumpTrace(String path) throws IOException {
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                Thread t = e.getKey();
                out.println("\"" + t.getName() + "\" id=" + t.getId() + " " + t.getState());
                for (StackTraceElement el : e.getValue()) {
                    out.println("\tat " + el);
                }
                out.println();
            }
        }
    }

    public static void writeTraceDump(String path) throws IOException {
        dumpTrace(path);
    }

    // ---------------------------------------------------------------- internals

    /** Frames from index {@code first} of this method's own stack (0 is this method). */
    private static String frames(int first, int count) {
        StackTraceElement[] st = new Throwable().getStackTrace();
        StringBuilder sb = new StringBuilder();
        for (int i = first, n = 0; i < st.length && n < count; i++, n++) {
            sb.append("\n\tat ").append(st[i]);
        }
        return sb.toString();
    }

    private static void failState(Object message, Object[] args) {
        handle(newFailure(false, message, args), debug);
    }

    private static void failArgument(Object message, Object[] args) {
        handle(newFailure(true, message, args), debug);
    }

    private static RuntimeException newFailure(boolean argument, Object message, Object[] args) {
        Throwable cause = null;
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            cause = (Throwable) args[args.length - 1];
        }
        String text;
        if (message == null) {
            text = cause != null ? String.valueOf(cause) : "Check failed";
        } else if (args == null || args.length == 0 || !(message instanceof String)) {
            text = String.valueOf(message);
        } else {
            text = format((String) message, args);
        }
        return argument ? new InvalidArgumentFailure(text, cause) : new AssertFailedException(text, cause);
    }

    private static String format(String format, Object[] args) {
        if (args == null || args.length == 0) return format;
        return MessageFormatter.arrayFormat(format, args, null).getMessage();
    }

    private static void handle(RuntimeException failure, boolean rethrow) {
        LOG.error("Assert failed: {}", failure.getMessage(), failure);
        AssertHandler handler = assertHandler;
        if (handler != null) {
            try {
                handler.onAssertFailed(failure);
            } catch (Throwable t) {
                LOG.warn("Assert handler failed", t);
            }
        }
        if (rethrow) {
            throw failure;
        }
    }
}
