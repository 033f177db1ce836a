package com.velledex.apache.commons;

import java.io.Serializable;
import java.util.Objects;

/**
 * A mutable reference to an arbitrary object.
 */
public class MutableObject implements Serializable {
	/** The mutable value. */
	public Object value;

	/**
	 * Returns the value of this mutable object.
	 * 
	 * @return the stored value
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * Changes the stored value for this mutable object.
	 * 
	 * @param value
	 *            the value to set, not checked for null ness
	 */
	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * Return whether the object that that this helper is referencing is equal to that
	 * object. This is not comparing the equality of this reference and that. The rule
	 * for equality follows the same rule as {@link Object#equals(Object)}.
	 * 
	 * @param obj
	 *            the object to check for equality, may be {@code null}
	 * @return if that and this are equal based on the definition of
	 *         {@link Object#equals(Object)} for each object, whether both are null, or if
	 *         this is a reference to that
	 */
	@Override
	public boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		} else if (this == obj) {
			return true;
		} else if (this.getClass() == obj.getClass()) {
			MutableObject that = (MutableObject) obj;
			// Two holders of null are equal.
			return Objects.equals(this.value, that.value);
		}
		return false;
	}

	/**
	 * Return a hash code based on the hash code of the object that this is
	 * referencing.
	 * 
	 * @return the hash code of the referenced object, or 0 if it is null
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(this.value);
	}

	/**
	 * Return a string based on the string representation of the object this is holding
	 * a reference to.
	 * 
	 * @return the string representation of the object this is a reference
	 */
	@Override
	public String toString() {
		// A null value prints as the text "null".
		return Objects.toString(this.value, "null");
	}
}
