package app.core;

import java.nio.charset.Charset;

/**
 * Helper to turn strings into bytes with various encodings.
 *
 */
public abstract class StringBytes {

    /**
     * Convert String text to byte array.
     *
     * @param text text to convert, may be null.
     * @param charset charset.
     * @return byte array containing the text in the format of the character set provided,
     * null for null text.
     */
    public static byte[] toBytes(String text, Charset charset) {
        // Null text gives null rather than an exception.
        return text == null ? null : text.getBytes(charset);
    }

    /**
     * Return byte array from String text in UTF8 encoding.
     *
     * @param text text to convert, may be null.
     * @return byte array containing the text in UTF-8 format, null for null text.
     */
    public static byte[] toUtf8Bytes(String text) {
        // Null in gives null out, because this delegates to toBytes.
        return toBytes(text, java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * Convert byte array to String text.
     *
     * @param bytes byte array to convert, may be null.
     * @param charset character set.
     * @return decoded String text, null for null bytes.
     */
    public static String toText(byte[] bytes, Charset charset) {
        // Byte sequences that are invalid for the charset become replacement characters instead of
        // throwing.
        return bytes == null ? null : new String(bytes, charset);
    }

    /**
     * Return decoded UTF-8 text as a String.
     *
     * @param bytes bytes to convert, may be null.
     * @return decoded String text, null for null bytes.
     */
    public static String toUtf8Text(byte[] bytes) {
        // Null bytes give null, because this delegates to toText.
        return toText(bytes, java.nio.charset.StandardCharsets.UTF_8);
    }
}
