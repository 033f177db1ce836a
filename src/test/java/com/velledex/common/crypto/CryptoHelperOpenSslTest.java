package com.velledex.common.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs CryptoHelperOpenSsl over the native stand-in (libcryptohelper-openssl on java.library.path).
 * The certificates are a fixed P-256 test CA and a leaf it signed.
 */
// under Robolectric like the start, so the native library loads in the one class loader the tests share
@RunWith(RobolectricTestRunner.class)
public class CryptoHelperOpenSslTest {

    private static final String LEAF_CERT =
            "-----BEGIN CERTIFICATE-----\n" +
            "MIIBGzCBwwIUceS1X2WqKnkC6NKrT4AhQGB/1D0wCgYIKoZIzj0EAwIwETEPMA0G\n" +
            "A1UEAwwGVGVzdENBMCAXDTI2MTIxOTA3MjgyM1oYDzIxMjYxMTI1MDcyODIzWjAP\n" +
            "MQ0wCwYDVQQDDARsZWFmMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAENmi8fEVL\n" +
            "mbRyJ1lTWiRLRWa+f+XiH7St27SoiYk7m8fQVtyvLMqXR3hxeQFS14lT0MZfeEZz\n" +
            "nuCjZJ66sqxZXjAKBggqhkjOPQQDAgNHADBEAiAhwz+NPQHxEc/urEbpz+lR5lDz\n" +
            "H02xiVnUy6BDz5+tQwIgB9ebc8Tfyv3LPsydTO38j6EMiEmaIVZthm/as8Rwdq4=\n" +
            "-----END CERTIFICATE-----\n";

    private static final String LEAF_KEY =
            "-----BEGIN PRIVATE KEY-----\n" +
            "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgEDR7umv1K5TlCsZB\n" +
            "SzZ2XpJ7NADTqcM5MB7NXi3X1V2hRANCAAQ2aLx8RUuZtHInWVNaJEtFZr5/5eIf\n" +
            "tK3btKiJiTubx9BW3K8sypdHeHF5AVLXiVPQxl94RnOe4KNknrqyrFle\n" +
            "-----END PRIVATE KEY-----\n";

    private static final String CA_CERT =
            "-----BEGIN CERTIFICATE-----\n" +
            "MIIBejCCAR+gAwIBAgIUOcx1HaZM/ZyleMdyRHagRHhB7QswCgYIKoZIzj0EAwIw\n" +
            "ETEPMA0GA1UEAwwGVGVzdENBMCAXDTI2MTIxOTA3MjgyM1oYDzIxMjYxMTI1MDcy\n" +
            "ODIzWjARMQ8wDQYDVQQDDAZUZXN0Q0EwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNC\n" +
            "AAT3joeUuPHrUGPnkHUyMHsrvCafO6LRFbrcWmY57ReHcYoZYs0ZzfWxSfC/hVCt\n" +
            "2ZCfQ4SzqtWeq0yCaQ+BxXDxo1MwUTAdBgNVHQ4EFgQUGQ6tKGMDHRrsuz12Fh1z\n" +
            "R81dzTUwHwYDVR0jBBgwFoAUGQ6tKGMDHRrsuz12Fh1zR81dzTUwDwYDVR0TAQH/\n" +
            "BAUwAwEB/zAKBggqhkjOPQQDAgNJADBGAiEAyO3Psqw0L+Oorqyl3P0doF+iKr/8\n" +
            "PmgQcgoP0nGzqCACIQDDsSS3Nc/yqhGF+BFb6lBJj0EZM4455iWMzqz4Kz0RJA==\n" +
            "-----END CERTIFICATE-----\n";
    private final CryptoHelperOpenSsl crypto = new CryptoHelperOpenSsl();
    private Object cipher;

    @Before
    public void makeCipher() throws Exception {
        cipher = crypto.getCipherContext(CryptoHelperAPI.AeadMode.AEAD, crypto.getRandom(null, null, 32), new String[1]);
    }

    @After
    public void releaseCipher() throws Exception {
        crypto.releaseCipherContext(cipher);
    }

    /** The private key comes out encrypted under the password and opens only with it; it is a new key, not the leaf's. */
    @Test
    public void createKeyPairGivesPemKeysWithThePrivateKeyUnderThePassword() {
        String[] pub = {null};
        String[] priv = {null};
        crypto.createKeyPair(2048, "pw", pub, priv);

        assertTrue(pub[0].startsWith("-----BEGIN PUBLIC KEY-----"));
        assertTrue(priv[0].startsWith("-----BEGIN ENCRYPTED PRIVATE KEY-----"));
        assertFalse(crypto.isCertKeyMatch(LEAF_CERT, priv[0], "pw"));
    }

    @Test
    public void certKeyMatchAcceptsTheCertificatesOwnKey() {
        assertTrue(crypto.isCertKeyMatch(LEAF_CERT, LEAF_KEY, null));
    }

    @Test
    public void certSignatureIsCheckedAgainstTheCaKey() {
        assertTrue(crypto.isCertSignatureValid(LEAF_CERT, CA_CERT));
        assertFalse(crypto.isCertSignatureValid(CA_CERT, LEAF_CERT));
    }

    @Test
    public void aeadRoundTripGivesThePlainTextBack() throws Exception {
        byte[] plain = "ping over the data channel".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = new byte[plain.length];
        byte[] tag = new byte[CryptoHelperAPI.AES_GCM_TAG_LENGTH / 8];
        byte[] opened = new byte[plain.length];

        assertEquals(plain.length, crypto.encryptCipher(cipher, nonce(), aad(), plain, sealed, tag));
        assertEquals(plain.length, crypto.decryptCipher(cipher, nonce(), aad(), sealed, tag, opened));
        assertArrayEquals(plain, opened);
    }

    @Test
    public void aeadRefusesATamperedTag() throws Exception {
        byte[] plain = "ping over the data channel".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = new byte[plain.length];
        byte[] tag = new byte[CryptoHelperAPI.AES_GCM_TAG_LENGTH / 8];
        crypto.encryptCipher(cipher, nonce(), aad(), plain, sealed, tag);
        tag[0] ^= 1;

        byte[] opened = new byte[plain.length];
        assertEquals(-1, crypto.decryptCipher(cipher, nonce(), aad(), sealed, tag, opened));
        assertArrayEquals(new byte[plain.length], opened);
        assertTrue(crypto.getLastError().contains("tag"));
    }

    /** Packet id plus implicit IV: AES_IV_LENGTH bytes in all. */
    private static byte[][] nonce() {
        return new byte[][]{{0, 0, 0, 7}, new byte[CryptoHelperAPI.AES_IV_LENGTH - 4]};
    }

    private static byte[][] aad() {
        return new byte[][]{{0x48, 0, 0, 0}, {0, 0, 0, 7}};
    }
}
