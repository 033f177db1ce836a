package app.auth;

/**
 * Maps any input to false.
 */
public final class ErrorToFalseMapper implements rh.d_2 {
    @Override
    public final Object apply(Object obj) {
        return Boolean.valueOf(false);
    }
}
