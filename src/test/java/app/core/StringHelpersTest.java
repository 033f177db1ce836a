package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.model.NamePair;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;

/** String, hex, hash and masking helpers the program relies on. */
public class StringHelpersTest {

    @After
    public void tearDown() {
        Preconditions2.setDebug(false);
    }

    @Test
    public void hiddenValuesAreNotDecoded() {
        try {
            XorCodec.decode("AAECAwQ=", "key");
            fail("hidden values must not be decoded");
        } catch (Authorization.HiddenValueException e) {
            assertTrue(e.getMessage().contains("not decoded"));
        }
    }

    @Test
    public void xorRepeatsTheKeyAndUndoesItself() {
        byte[] data = "secret-data".getBytes(StandardCharsets.UTF_8);
        byte[] key = {1, 2, 3};
        byte[] once = XorCodec.xorBytes(data, key);
        assertEquals((byte) (data[3] ^ 1), once[3]);
        assertEquals((byte) (data[5] ^ 3), once[5]);
        assertArrayEquals(data, XorCodec.xorBytes(once, key));
    }

    @Test
    public void md5HexIsLowerCase() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72",
                StringUtils2.encodeHexString(StringUtils2.md5Of("abc".getBytes(StandardCharsets.UTF_8))));
        assertEquals("00ff", StringUtils2.encodeHexString(new byte[]{0, -1}));
    }

    @Test
    public void truncationMarksCutText() {
        assertEquals("abcdef", TextUtils2.truncate("abcdef", 6));
        assertEquals("abcd...", TextUtils2.truncate("abcdefgh", 5));
        assertEquals("abcde", TextUtils2.truncateWithEllipsis("abcdefgh", 5, false));
        assertEquals("null", TextUtils2.truncateObject(null, 3));
    }

    @Test
    public void releaseLogsMaskUserData() {
        assertEquals("+1***(12)***67", InputFormatter.format("+14155550167"));
        assertEquals("***(5)***", InputFormatter.format("a@b.c"));
        assertEquals("null", InputFormatter.mask(null));
        assertEquals("{email=jo***(15)***om, name=***(3)***}",
                InputFormatter.mask(new java.util.TreeMap<String, Object>() {{
                    put("email", "joe@example.com");
                    put("name", "Joe");
                }}));
        assertEquals("37.77,-122.42", InputFormatter.formatCoordinates(new GpsCoordinates(37.7749, -122.4194)));
    }

    @Test
    public void debugLogsShowUserData() {
        Preconditions2.setDebug(true);
        assertEquals("+14155550167", InputFormatter.format("+14155550167"));
        assertEquals("37.7749,-122.4194", InputFormatter.formatCoordinates(new GpsCoordinates(37.7749, -122.4194)));
        assertEquals("+1***(12)***67", InputFormatter.mask("+14155550167"));
    }

    @Test
    public void namePairsAreEqualByNameOnly() {
        NamePair a = new NamePair("ssid", "Home");
        NamePair b = new NamePair("ssid", "Office");
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a, new NamePair("other", "Home"));
        try {
            new NamePair(null, "x");
            fail();
        } catch (NullPointerException expected) {
        }
    }
}
