/*
 * Turns an encoded string back into text by XOR-ing its decoded bytes with a repeating UTF-8 key.
 */
package app.core;

public abstract class XorCodec {
    public static String decode(String encoded, String xorKey) {
        byte[] encryptedBytes = Authorization.decode(encoded);
        byte[] xorKeyBytes = xorKey.getBytes(TextUtils2.UTF8);
        byte[] xorBytes = xorBytes(encryptedBytes, xorKeyBytes);
        // Uses the platform default charset here, not the UTF-8 used for the key.
        return new String(xorBytes);
    }

    public static byte[] xorBytes(byte[] data, byte[] key) {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return result;
    }
}
