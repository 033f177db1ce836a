package com.velledex.apache.commons;

import java.util.Iterator;

/**
 * Null-safe helpers for strings (the project's repackaged commons StringUtils): empty checks,
 * comparisons and joining.
 */
public abstract class StringUtils {

    /** True for null and "". */
    public static boolean isEmpty(final CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    public static boolean isNotEmpty(final CharSequence cs) {
        return !isEmpty(cs);
    }

    /** Equal contents; two nulls are equal, null and a value are not. */
    public static boolean equals(final CharSequence cs1, final CharSequence cs2) {
        if (cs1 == cs2) {
            return true;
        }
        if (cs1 == null || cs2 == null || cs1.length() != cs2.length()) {
            return false;
        }
        return cs1.toString().contentEquals(cs2);
    }

    public static boolean isEqual(final CharSequence cs1, final CharSequence cs2) {
        return equals(cs1, cs2);
    }

    public static boolean equalsIgnoreCase(final CharSequence cs1, final CharSequence cs2) {
        if (cs1 == cs2) {
            return true;
        }
        if (cs1 == null || cs2 == null) {
            return false;
        }
        return cs1.toString().equalsIgnoreCase(cs2.toString());
    }

    /**
     * Equal strings; with ignoreCase false the case must match too. Two nulls are equal.
     */
    public static boolean equalsNullSafe(final String s1, final String s2, final boolean ignoreCase) {
        return ignoreCase ? equalsIgnoreCase(s1, s2) : equals(s1, s2);
    }

    /** "" for null, else the string itself. */
    public static String nullToEmpty(final String s) {
        return s == null ? "" : s;
    }

    /** The elements' texts with the separator between them; null elements give "". Null for null. */
    public static String join(final Iterable<?> iterable, final String separator) {
        if (iterable == null) {
            return null;
        }
        final StringBuilder buf = new StringBuilder();
        final Iterator<?> iterator = iterable.iterator();
        while (iterator.hasNext()) {
            final Object obj = iterator.next();
            if (obj != null) {
                buf.append(obj);
            }
            if (iterator.hasNext() && separator != null) {
                buf.append(separator);
            }
        }
        return buf.toString();
    }

    /** True for null, "" and text of white space only. */
    public static boolean isBlank(final CharSequence cs) {
        if (cs == null) {
            return true;
        }
        for (int i = 0; i < cs.length(); i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(final CharSequence cs) {
        return !isBlank(cs);
    }

    /** The text without leading and trailing control characters and spaces; null stays null. */
    public static String trim(final String s) {
        return s == null ? null : s.trim();
    }

    /** "" for null, else the string itself. */
    public static String defaultString(final String s) {
        return nullToEmpty(s);
    }

    /** {@code defaultStr} for null, else the string itself. */
    public static String defaultString(final String s, final String defaultStr) {
        return s == null ? defaultStr : s;
    }

    /** The elements' texts with the separator between them; null elements give "". Null for null. */
    public static String join(final Object[] array, final String separator) {
        return array == null ? null : join(java.util.Arrays.asList(array), separator);
    }
}
