/*
 * Implements the key-pair, PKCS#12 and certificate checks of CryptoHelperAPI on top of private
 * native methods, leaving the cipher and session methods to subclasses. The Java wrappers encode
 * PEM strings as UTF-8 bytes for the native side and turn native-filled ByteBuffers back into Java
 * values, freeing each buffer through releaseBuffer afterwards.
 */
package com.velledex.common.crypto;

import com.velledex.logger.MelvinorLogger;
import com.velledex.utilities.logging.MoboLogger;

import java.math.BigInteger;
import java.nio.ByteBuffer;

import core.ByteBufferUtils;
import app.core.Preconditions2;
import app.core.TextUtils2;

public abstract class CryptoHelperBase implements CryptoHelperAPI {
    public static abstract class CipherMode {
    }

    static {
        // Runs once when the class is initialized; if the library cannot be loaded, the error
        // stops this class and every subclass from being used.
        System.loadLibrary("cryptohelper-openssl");
    }

    public static final MelvinorLogger logger = MoboLogger.INSTANCE.getLogger(CryptoHelperBase.class.getSimpleName());

    /**
     * The common RSA public exponent 65537, that is 2^16 + 1.
     */
    public static final BigInteger    publicExponent       = new BigInteger("65537");

    @Override
    public void createKeyPair(final int bitLength, final String password, String[] outPubKeyPem, String[] outPrivKeyPem) {
        Preconditions2.checkArgument(outPubKeyPem != null && outPubKeyPem.length > 0 && outPrivKeyPem != null && outPrivKeyPem.length > 0, "Invalid out param (outPubKeyPem {} outPrivKeyPem {})", outPubKeyPem, outPrivKeyPem);

        // One-slot holders that the native call fills with its output buffers.
        ByteBuffer[] outPubKeyPemBuff = {null};
        ByteBuffer[] outPrivKeyPemBuff = {null};

        generateRsaKeys(bitLength, password, outPubKeyPemBuff, outPrivKeyPemBuff);

        // The finally block frees both native buffers even when string conversion throws.
        try {
            outPubKeyPem[0] = ByteBufferUtils.asString(outPubKeyPemBuff[0]);
            outPrivKeyPem[0] = ByteBufferUtils.asString(outPrivKeyPemBuff[0]);
        } finally {
            releaseBuffer(outPubKeyPemBuff[0]);
            releaseBuffer(outPrivKeyPemBuff[0]);
        }
    }

    @Override
    public byte[] createPkcs12(final String cert, final String key, final String password, final String friendlyName) {
        ByteBuffer[] outBuf = {null};
        // A null cert or key throws NullPointerException here, before any native call.
        createPkcs12(cert.getBytes(TextUtils2.UTF8), key.getBytes(TextUtils2.UTF8), password, friendlyName, outBuf);
        try {
            return ByteBufferUtils.asBytes(outBuf[0]);
        } finally {
            releaseBuffer(outBuf[0]);
        }
    }

    @Override
    public String generateCSR(String subject, String privKeyPem, String SAN, CipherMode mode) {
        subject.getBytes(TextUtils2.UTF8);
        privKeyPem.getBytes(TextUtils2.UTF8);
        // always fails with a NullPointerException
        throw null;
    }

    @Override
    public boolean isCertKeyMatch(String certPem, String keyPem, String password) {
        // Overload resolution picks the private native byte[] version, so this call is not
        // recursive.
        return isCertKeyMatch(certPem.getBytes(TextUtils2.UTF8), keyPem.getBytes(TextUtils2.UTF8), password);
    }

    @Override
    public boolean isCertSignatureValid(String certPem, String caPem) {
        return isCertSignatureValid(certPem.getBytes(TextUtils2.UTF8), caPem.getBytes(TextUtils2.UTF8));
    }

    private native void createPkcs12(byte[] cert, byte[] key, String password, String name, ByteBuffer[] out);

    private native void generateRsaKeys(int bitLength, String password, final ByteBuffer[] outPubKeyPem, final ByteBuffer[] outPrivKeyPem);

    private native boolean isCertKeyMatch(byte[] cert, byte[] key, String password);

    private native boolean isCertSignatureValid(byte[] cert, byte[] ca);

    private native void releaseBuffer(ByteBuffer buff);
}
