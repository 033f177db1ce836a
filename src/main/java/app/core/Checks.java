package app.core;

/**
 * Short assertions of internal state; a failed one throws IllegalStateException through
 * Preconditions2.
 */
public final class Checks {

    private Checks() {
    }

    public static void check(boolean condition) {
        Preconditions2.check(condition);
    }

    public static void isTrue(boolean condition) {
        Preconditions2.checkTrue(condition);
    }
}
