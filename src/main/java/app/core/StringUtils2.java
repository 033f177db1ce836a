package app.core;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;

/**
 * Utilities for working with {@link String}s.
 *
 */
public abstract class StringUtils2 {
    /**
     * Used to build hexadecimal output
     */
    public static final char[] lowerHexDigits = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b',
            'c', 'd', 'e', 'f' };

    public static final char[] upperHexDigits = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B',
            'C', 'D', 'E', 'F' };

    public static char[] encodeHex(final byte[] data, final char[] toDigits) {
        final int l = data.length;
        // Two hex characters per byte, so the output is twice the input length.
        final char[] out = new char[l << 1];
        // two characters form the hex value.
        for (int i = 0, j = 0; i < l; i++) {
            // The mask drops the sign extension of the byte, so byte -1 gives index 15, 'f', not a
            // negative index.
            out[j++] = toDigits[(0xF0 & data[i]) >>> 4];
            out[j++] = toDigits[0x0F & data[i]];
        }
        return out;
    }

    public static String encodeHexString(byte[] bytes) {
        // Always lowercase hex.
        return new String(StringUtils2.toHex(bytes, true));
    }

    public static byte[] getUtf8Bytes(final String string) {
        if (string == null) {
            return null;
        }
        // Null in gives null out.
        return string.getBytes(TextUtils2.UTF8);
    }

    public static MessageDigest getDigestInstance(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // Turns the checked exception into an unchecked one and keeps only its message.
            throw new RuntimeException(e.getMessage());
        }
    }

    public static MessageDigest getMd5Digest() {
        return getDigestInstance("MD5");
    }

    public static MessageDigest getSha384Digest() {
        return getDigestInstance("SHA-384");
    }

    public static byte[] md5OfString(String input) {
        return md5Of(getUtf8Bytes(input));
    }

    public static byte[] md5Of(byte[] input) {
        // A new MessageDigest is made for each call, so callers on different threads share no
        // digest state.
        return getMd5Digest().digest(input);
    }

    /**
     * Provides the SHA-384 {@link MessageDigest} of input data
     * 
     * @param input the data to hash
     * @return the SHA-384 digest
     */
    public static byte[] sha384Of(byte[] input) {
        return getSha384Digest().digest(input);
    }

    public static char[] toHex(byte[] bytes, boolean lowerCase) {
        char[] digits = lowerCase ? StringUtils2.lowerHexDigits : StringUtils2.upperHexDigits;
        return StringUtils2.encodeHex(bytes, digits);
    }

    /** True for null and "". */
    public static boolean isEmpty(final CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    /** The bytes as URL-safe Base64 without padding, usable in file and key names. */
    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** Unicode compatibility form (NFKC), so look-alike spellings of one name compare equal. */
    public static String normalize(String s) {
        return s == null ? null : Normalizer.normalize(s, Normalizer.Form.NFKC);
    }

    /** Every run of white space made one space. */
    public static String compact(String s) {
        return s == null ? null : s.replaceAll("\\s+", " ");
    }
}
