package com.velledex.apache.commons;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang3.builder.CompareToBuilder;

/**
 * A pair consisting of two elements.
 * <p>
 * This class is an abstract implementation of a pair that can also be used as a {@code Map.Entry}.
 */
public abstract class Pair2 implements Map.Entry, Comparable, Serializable {
    /**
     * Obtains an immutable pair of two objects.
     * 
     * @param left the left element, may be null
     * @param right the right element, may be null
     * @return a pair formed from the two parameters, not null
     */
    public static Pair2 of(Object left, Object right) {
        return new ImmutablePair(left, right);
    }

    /**
     * Gets the left element from this pair.
     * <p>
     * When treated as a key-value pair, this is the key.
     * 
     * @return the left element, may be null
     */
    public abstract Object getLeft();

    /**
     * Gets the right element from this pair.
     * <p>
     * When treated as a key-value pair, this is the value.
     * 
     * @return the right element, may be null
     */
    public abstract Object getRight();

    /**
     * Gets the key from this pair.
     * <p>
     * This method implements the {@code Map.Entry} interface returning the left element as the key.
     *
     * @return the left element as the key, may be null
     */
    public final Object getKey() {
        return getLeft();
    }

    /**
     * Gets the value from this pair.
     * <p>
     * This method implements the {@code Map.Entry} interface returning the right element as the value.
     *
     * @return the right element as the value, may be null
     */
    public Object getValue() {
        return getRight();
    }

    /**
     * <p>
     * Compares the pair based on the left element followed by the right element.
     * The types must be {@code Comparable}.
     *
     * @param other  the other pair, not null
     * @return negative if this is less, zero if equal, positive if greater
     */
    public int compareEntries(Pair2 other) {
        // Compares left first and right only when the lefts tie; the rules for mixed or null
        // elements are whatever CompareToBuilder applies.
        return new CompareToBuilder().append(getLeft(), other.getLeft()).append(getRight(), other.getRight())
                .toComparison();
    }

    /**
     * Compares this {@code Pair} to another based on the two elements.
     *
     * @param obj  the object to compare to, null returns false
     * @return true if the elements of the pair are equal
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // Any Map.Entry can be equal, not only a Pair2, as the Map.Entry contract requires.
        if (obj instanceof Map.Entry) {
            final Map.Entry<?, ?> other = (Map.Entry<?, ?>) obj;
            return ObjectUtils.equalsNullSafe(getKey(), other.getKey())
                    && ObjectUtils.equalsNullSafe(getValue(), other.getValue());
        }
        return false;
    }

    /**
     * Returns a suitable hash code for this pair.
     * <p>
     * The hash code is calculated using both key and value.
     * 
     * @return a suitable hash code
     */
    @Override
    public int hashCode() {
        // see Map.Entry API specification
        return (getKey() == null ? 0 : getKey().hashCode()) ^ (getValue() != null ? getValue().hashCode() : 0);
    }

    /**
     * <p>
     * Returns a String representation of this {@code Pair} in the form {@code (left,right)}.
     *
     * @return a string representation of this object
     */
    @Override
    public String toString() {
        // Nulls print as "null", so (null,x) cannot be told apart from a pair whose left is the
        // string "null".
        return "(" + getLeft() + "," + getRight() + ")";
    }

    /**
     * Compares this pair to another based on the two elements.
     *
     * @param obj the object to compare to, not null
     * @return negative if this is less, zero if equal, positive if greater
     * @throws ClassCastException if obj is not a pair
     * @throws NullPointerException if the object is null
     */
    @Override
    public int compareTo(Object obj) {
        // Throws ClassCastException when obj is not a Pair2.
        return this.compareEntries((Pair2) obj);
    }
}
