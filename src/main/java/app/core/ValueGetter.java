package app.core;

public interface ValueGetter<I, O> {
	/**
	 * The argument is unused by the callers shown here, which pass null.
	 */
	O func(I in);
}
