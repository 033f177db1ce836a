package app.core;

public interface ValueGetter {
	/**
	 * The argument is unused by the callers shown here, which pass null.
	 */
	Object func(Object in);
}
