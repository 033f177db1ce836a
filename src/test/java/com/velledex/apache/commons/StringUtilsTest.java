package com.velledex.apache.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The null-safe string rules the callers count on. */
public class StringUtilsTest {

    @Test
    public void nullIsEmptyAndEqualOnlyToNull() {
        assertTrue(StringUtils.isEmpty(null));
        assertTrue(StringUtils.isEmpty(""));
        assertFalse(StringUtils.isNotEmpty(""));
        assertTrue(StringUtils.equals(null, null));
        assertFalse(StringUtils.equals("a", null));
        assertEquals("", StringUtils.nullToEmpty(null));
        assertEquals("0", StringUtils.defaultString(null, "0"));
        assertFalse(StringUtils.isNotBlank(" \t"));
    }

    @Test
    public void caseMattersUnlessIgnored() {
        assertFalse(StringUtils.equalsNullSafe("Home", "home", false));
        assertTrue(StringUtils.equalsNullSafe("Home", "home", true));
        assertTrue(StringUtils.equalsIgnoreCase("MAG", "mag"));
    }

    @Test
    public void joinSkipsNullTextButKeepsSeparators() {
        assertEquals("a\n\nc", StringUtils.join(Arrays.asList("a", null, "c"), "\n"));
        assertNull(StringUtils.join((Iterable<?>) null, ","));
        assertEquals("a,b", StringUtils.join(new String[] {"a", "b"}, ","));
    }
}
