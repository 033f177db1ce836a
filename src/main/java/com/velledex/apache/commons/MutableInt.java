package com.velledex.apache.commons;

/**
 * A mutable <code>int</code> wrapper.
 * <p>
 * Note that as MutableInt does not extend Integer, it is not treated by String.format as an Integer parameter.
 * 
 * @see Integer
 */
public class MutableInt
        extends Number
        implements Comparable {
    /** The mutable value. */
    public int value;

    /**
     * Adds a value to the value of this instance.
     *
     * @param operand the value to add
     */
    public void add(final int operand) {
        // Wraps silently on overflow: Integer.MAX_VALUE plus 1 gives Integer.MIN_VALUE.
        this.value += operand;
    }

    /**
     * Compares this object to the specified object. The result is <code>true</code> if and only if the argument not
     * <code>null</code> and is a <code>MutableInt</code> object that contains the same <code>int</code> value as
     * this object.
     *
     * @param obj the object to compare with, null returns false
     * @return <code>true</code> if the objects are the same; <code>false</code> otherwise.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof MutableInt) {
            // Equality is by value only, which keeps it in line with hashCode; as value is public
            // and mutable, changing it while the object is in a hash set makes it unfindable.
            return value == ((MutableInt) obj).intValue();
        }
        return false;
    }

    /**
     * Returns a suitable hash code for this mutable.
     *
     * @return a suitable hash code
     */
    @Override
    public int hashCode() {
        return value;
    }

    /**
     * Compares this mutable to another in ascending order.
     *
     * @param other the mutable to compare to, not null
     * @return zero if the argument is equal to this mutable, a negative value if this mutable is less than the
     *         argument, or a positive value if this mutable is greater than the argument
     */
    public int compareValue(final MutableInt other) {
        // Throws NullPointerException when other is null.
        return IntCompare.compare(this.value, other.value);
    }

    /**
     * Returns the value of this MutableInt as an int.
     *
     * @return the numeric value represented by this object after conversion to type int.
     */
    @Override
    public int intValue() {
        return value;
    }

    /**
     * Returns the value of this MutableInt as a long.
     *
     * @return the numeric value represented by this object after conversion to type long.
     */
    @Override
    public long longValue() {
        return value;
    }

    /**
     * Returns the value of this MutableInt as a float.
     *
     * @return the numeric value represented by this object after conversion to type float.
     */
    @Override
    public float floatValue() {
        return value;
    }

    /**
     * Returns the value of this MutableInt as a double.
     *
     * @return the numeric value represented by this object after conversion to type double.
     */
    @Override
    public double doubleValue() {
        return value;
    }

    /**
     * Compares this mutable to another in ascending order.
     *
     * @param object the mutable to compare to, not null.
     * @return zero if the argument is equal to this mutable, a negative value if this mutable is less than the
     *         argument, or a positive value if this mutable is greater than the argument.
     * @throws ClassCastException if the argument is not a MutableInt instance.
     */
    @Override
    public int compareTo(Object object) {
        // A non-MutableInt argument throws ClassCastException, and null throws
        // NullPointerException through compareValue.
        return this.compareValue((MutableInt) object);
    }

    /**
     * Returns the String value of this mutable.
     *
     * @return the mutable value as a string.
     */
    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
