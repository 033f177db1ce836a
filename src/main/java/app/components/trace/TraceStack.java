package app.components.trace;

import android.os.Trace;

/**
 * Named trace sections (android.os.Trace) opened and closed in stack order on the calling thread.
 */
public final class TraceStack {

    /** Longest section name android.os.Trace accepts. */
    static final int MAX_NAME_LENGTH = 127;

    private TraceStack() {
    }

    /** Opens a section named {@code name} (cut to the length the platform accepts). */
    public static void push(String name) {
        Trace.beginSection(name.length() > MAX_NAME_LENGTH ? name.substring(0, MAX_NAME_LENGTH) : name);
    }

    /** Closes the section opened last on this thread. */
    public static void pop() {
        Trace.endSection();
    }
}
