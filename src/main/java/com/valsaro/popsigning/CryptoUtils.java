package com.valsaro.popsigning;

import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

/**
 * Crypto helpers of the proof-of-possession signing and the DAT handling: JWT segment coding,
 * hex conversion, PEM output of public keys, and the Diffie-Hellman keys (RFC 3526 MODP group 14)
 * the device agrees its AES key with.
 */
public final class CryptoUtils {

    private static final String DH = "DH";

    /** RFC 3526 2048-bit MODP group (group 14) prime. */
    public static final BigInteger MODP_GROUP14_P = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
                    + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
                    + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F"
                    + "83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
                    + "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510"
                    + "15728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);

    /** Generator of MODP group 14. */
    public static final BigInteger MODP_GROUP14_G = BigInteger.valueOf(2);

    private CryptoUtils() {
    }

    /** Base64url without padding or line breaks, as JWT segments are written. */
    public static String jwtEncodeBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** Lower-case hex, two digits per byte. */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /** The bytes of a hex string; an odd length gets a leading zero digit. */
    public static byte[] hexStringToByteArray(String hex) {
        String s = hex.length() % 2 == 0 ? hex : "0" + hex;
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    /** The first keyBitSize bits (whole bytes) of the data, e.g. an AES-256 key from a DH secret. */
    public static byte[] shortenByteArray(byte[] data, int keyBitSize) {
        return Arrays.copyOf(data, keyBitSize / 8);
    }

    /** The public key as PEM text ("PUBLIC KEY", Base64 of its X.509 encoding in 64-character lines). */
    public static String puKToPem(PublicKey publicKey) {
        String body = Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP);
        StringBuilder sb = new StringBuilder("-----BEGIN PUBLIC KEY-----\n");
        for (int i = 0; i < body.length(); i += 64) {
            sb.append(body, i, Math.min(body.length(), i + 64)).append('\n');
        }
        return sb.append("-----END PUBLIC KEY-----").toString();
    }

    /** A new Diffie-Hellman key pair in MODP group 14. */
    public static KeyPair generateDiffieHellmanModPKeypair() throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(DH);
        generator.initialize(new DHParameterSpec(MODP_GROUP14_P, MODP_GROUP14_G));
        return generator.generateKeyPair();
    }

    /** A stored DH private key (PKCS#8 bytes). */
    public static PrivateKey decodePrK(byte[] encoded) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance(DH).generatePrivate(new PKCS8EncodedKeySpec(encoded));
    }

    /** A stored DH public key (X.509 bytes). */
    public static PublicKey decodePubK(byte[] encoded) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance(DH).generatePublic(new X509EncodedKeySpec(encoded));
    }

    /** The server's DH public key from its Base64 X.509 encoding. */
    public static DHPublicKey decodeServerPuk(String base64Key) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return (DHPublicKey) decodePubK(Base64.decode(base64Key, Base64.NO_WRAP));
    }

    /**
     * A compact JWT split into its parts. parse() decodes the header and payload (Base64url) to
     * text; the signature is kept encoded and not checked.
     */
    public static final class JWT {
        private final String token;
        private String headerString;
        private String payloadString;
        private String signature;

        public JWT(String token) {
            this.token = token;
        }

        /** Throws IllegalArgumentException when the token has fewer than three parts. */
        public void parse() {
            String[] parts = token.split("\\.");
            if (parts.length < 3) {
                throw new IllegalArgumentException("Invalid encoded JWT string.");
            }
            headerString = decode(parts[0]);
            payloadString = decode(parts[1]);
            signature = parts[2];
        }

        private static String decode(String segment) {
            return new String(Base64.decode(segment, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), StandardCharsets.UTF_8);
        }

        public String getHeader() {
            return headerString;
        }

        public String getPayloadString() {
            return payloadString;
        }
    }
}
