package app.core;

/**
 * Enum for supported preferences value types.
 * 
 */
public enum PrefType {
	/** References a boolean value */
	Boolean,
	/** References an int value */
	Int,
	/** References a long value */
	Long,
	/** References a float value */
	Float,
	/** References a string value */
	String,
	/** References a StringSet (set of strings) value */
	StringSet;

	/** @return All enumerated values */
	public static PrefType[] allTypes() {
		// Kept by hand in declaration order; a new type must be added here too.
		return new PrefType[]{
				Boolean, Int, Long, Float, String, StringSet
		};
	}
}
