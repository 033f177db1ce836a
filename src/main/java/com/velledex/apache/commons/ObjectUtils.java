package com.velledex.apache.commons;

/**
 * Null-safe helpers for objects.
 */
public abstract class ObjectUtils {

    public static boolean equalsNullSafe(final Object obj1, final Object obj2) {
        // Covers the case where both are null.
        if (obj1 == obj2) {
            return true;
        }
        if ((obj1 == null) || (obj2 == null)) {
            return false;
        }
        return obj1.equals(obj2);
    }

    /**
     * <p>
     * Appends the toString that would be produced by {@code Object} if a class did not override toString
     * itself.
     * </p>
     *
     * <pre>
     * ObjectUtils.appendIdentityToString(*, null)            = java.lang.NullPointerException
     * ObjectUtils.appendIdentityToString(buf, "")            = buf.append("java.lang.String@1e23")
     * ObjectUtils.appendIdentityToString(buf, Boolean.TRUE)  = buf.append("java.lang.Boolean@7fa")
     * </pre>
     * 
     * <p>
     * Note that the FULL name of the Class is appended (using {@link Class#getName()}).
     * </p>
     *
     * @param buffer
     *            the buffer to append to, not null
     * @param object
     *            the object for which to output the class and identity hash code, not null
     * @throws NullPointerException if the input buffer or object is null
     */
    public static void appendIdentityToString(final StringBuffer buffer, final Object object) {
        if (object == null) {
            throw new NullPointerException("Cannot get the toString of a null identity");
        }
        // Output has the form name@hex, for example java.lang.Boolean@7fa; a null buffer throws
        // NullPointerException here.
        buffer.append(object.getClass().getName())
              .append('@')
              .append(Integer.toHexString(System.identityHashCode(object)));
    }

    /**
     * <p>
     * Gets the {@code toString} of an {@code Object} returning an empty string ("") if {@code null} input.
     * </p>
     *
     * <pre>
     * ObjectUtils.toStringOrEmpty(null)         = ""
     * ObjectUtils.toStringOrEmpty("")           = ""
     * ObjectUtils.toStringOrEmpty("bat")        = "bat"
     * ObjectUtils.toStringOrEmpty(Boolean.TRUE) = "true"
     * </pre>
     *
     * @see String#valueOf(Object)
     * @param obj  the Object to {@code toString} or {@code null}
     * @return the passed in Object's toString, or an empty string if {@code null} input
     */
    public static String toStringOrEmpty(final Object obj) {
        return obj == null ? "" : obj.toString();
    }

}
