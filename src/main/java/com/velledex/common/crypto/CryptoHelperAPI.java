/*
 * Declares the crypto operations the rest of the program calls: key, certificate and PKCS#12
 * handling, AEAD encrypt and decrypt, randomness, and TLS session reads and writes. Native state
 * travels as plain Object handles, obtained from getCipherContext or getSSLContext and handed back
 * to the matching release method. Some methods return results through single-slot String arrays
 * instead of return values.
 */
package com.velledex.common.crypto;

import com.velledex.utilities.exceptions.CryptoException;
import com.velledex.utilities.exceptions.InvalidInputException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.util.List;

import javax.crypto.SecretKey;

public interface CryptoHelperAPI {

    /**
     * Only one mode exists; CryptoHelperOpenSsl sends its ordinal, 0, to the native context
     * factory, so reordering or inserting constants changes what native code receives.
     */
    public static enum AeadMode {
        AEAD;

        /**
         * values() returns a new array on each call, so callers may modify the result without
         * affecting the enum.
         */
        public static AeadMode[] allModes() {
            return AeadMode.values();
        }

        AeadMode() {
        }
    }

    /**
     * Interface fields are implicitly public static final, so these are constants even without the
     * modifiers; the IV length counts bytes and the GCM tag length counts bits.
     */
    public static int AES_IV_LENGTH = 12;
    public static int AES_GCM_TAG_LENGTH = 128;

    boolean addCACerts(Object context, String clientCaPath) throws InvalidInputException, CryptoException, ClassNotFoundException,
            OutOfMemoryError;

    String convertX509ToPem(byte[] certBytes) throws IOException;

    /**
     * Both out arrays must have at least one slot; CryptoHelperBase writes each PEM string into
     * index 0.
     */
    void createKeyPair(int bitLength, String password, String[] outPubKeyPem, String[] outPrivKeyPem) throws CryptoException, OutOfMemoryError;

    byte[] createPkcs12(String certFile, String keyFile, String password, String filename) throws InvalidInputException, CryptoException,
            OutOfMemoryError;

    int decryptCipher(Object context, byte[][] keyBuff, byte[][] ivBuff, byte[] inBuff, byte[] tagBuff, byte[] outbuff) throws InvalidInputException,
            OutOfMemoryError, CryptoException, ClassNotFoundException, OutOfMemoryError;

    byte[] decryptResponse(SecretKey secretKey, byte[] encryptedFileResponse) throws GeneralSecurityException;

    void disableCertValidation();

    int encryptCipher(Object context, byte[][] keyBuff, byte[][] ivBuff, byte[] inBuff, byte[] outbuff, byte[] tagBuff) throws InvalidInputException,
            OutOfMemoryError, CryptoException, ClassNotFoundException, OutOfMemoryError;

    String generateCSR(String subject, String privateKey, String extraFields, CryptoHelperBase.CipherMode cipherMode) throws InvalidInputException, CryptoException,
            OutOfMemoryError;

    String getCIDFromCertSubject(byte[] certValue) throws CertificateException;

    Object getCertFromBytes(byte[] certValue) throws CertificateException, IOException;

    /**
     * The returned Object is the handle later given to encryptCipher, decryptCipher and
     * releaseCipherContext.
     */
    Object getCipherContext(AeadMode aeadMode, byte[] key, String[] outBuff) throws InvalidInputException, OutOfMemoryError;

    String getCustomerFromCertSubject(byte[] certValue) throws CertificateException;

    String getGroupFromCertSubject(byte[] certValue) throws CertificateException;

    String getLastError();

    byte[] getRandom(byte[] secret, byte[][] seed, int size) throws InvalidInputException, OutOfMemoryError, CryptoException, ClassNotFoundException, OutOfMemoryError;

    byte[] getRequestKey(byte[] crn) throws CertificateException;

    /**
     * Both overloads return a session handle of the kind init, readSession, writeSession and
     * releaseSSLContext take.
     */
    Object getSSLContext(byte[] clientCertPEMBuff, PrivateKey key, List<File> truststores) throws CertificateException, IOException, OutOfMemoryError;

    Object getSSLContext(List<File> truststores) throws CertificateException, IOException, OutOfMemoryError;

    boolean init(Object context) throws InvalidInputException, OutOfMemoryError;

    boolean isCertKeyMatch(String certFile, String keyFile, String passowrd) throws InvalidInputException, CryptoException, OutOfMemoryError;

    boolean isCertSignatureValid(String certFile, String caFile) throws InvalidInputException, CryptoException, OutOfMemoryError;

    Object parseMessage(byte[] message);

    /**
     * In CryptoHelperOpenSsl the buffer is refilled from index 0 and its limit is set to the
     * returned byte count.
     */
    int readSession(Object sslContext, boolean dummy, ByteBuffer buffer) throws InvalidInputException, OutOfMemoryError, CryptoException,
            ClassNotFoundException, OutOfMemoryError;

    void releaseCipherContext(Object ewContext) throws InvalidInputException;

    boolean releaseSSLContext(Object context);

    String toString(Object contextObj);

    int writeSession(Object contextObj, boolean a, ByteBuffer buffer) throws InvalidInputException, CryptoException, ClassNotFoundException, OutOfMemoryError;
}
