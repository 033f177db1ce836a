package com.velledex.net.packets;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-based extract-and-expand key derivation (RFC 5869) over HMAC-SHA256: QuicPacket derives the
 * QUIC initial secrets with it (RFC 9001 section 5.2).
 */
public final class Hkdf {
    private static final String ALGORITHM = "HmacSHA256";
    private static final int HASH_LENGTH = 32;

    private Hkdf() {
    }

    public static Hkdf create() {
        return new Hkdf();
    }

    private static Mac mac(byte[] key) {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(key.length == 0 ? new byte[HASH_LENGTH] : key, ALGORITHM));
            return mac;
        } catch (InvalidKeyException e) {
            throw new IllegalArgumentException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(ALGORITHM + " not available", e);
        }
    }

    /** The pseudorandom key of the input keying material under the salt (a missing salt is all zeros). */
    public byte[] extract(byte[] salt, byte[] inputKeyingMaterial) {
        return mac(salt == null ? new byte[0] : salt).doFinal(inputKeyingMaterial);
    }

    /** length bytes of output keying material from the pseudorandom key and the info. */
    public byte[] expand(byte[] pseudoRandomKey, byte[] info, int length) {
        if (length < 0 || length > 255 * HASH_LENGTH) {
            throw new IllegalArgumentException("Invalid HKDF output length " + length);
        }
        Mac mac = mac(pseudoRandomKey);
        byte[] out = new byte[length];
        byte[] block = new byte[0];
        int done = 0;
        for (int i = 1; done < length; i++) {
            mac.update(block);
            if (info != null) {
                mac.update(info);
            }
            mac.update((byte) i);
            block = mac.doFinal();
            int n = Math.min(block.length, length - done);
            System.arraycopy(block, 0, out, done, n);
            done += n;
        }
        return out;
    }
}
