/*
 * Connects CryptoHelperAPI to native code by treating each context Object as a boxed Long that
 * holds a native handle. getCipherContext and getSSLContext return such handles, since the native
 * long autoboxes into the Object result, and the other methods unbox them and forward to private
 * native overloads. Most public wrappers reject a null context with InvalidInputException, while
 * releaseSSLContext returns false instead, and a context that is not a Long fails with
 * ClassCastException. Session reads and writes exchange data through the backing array of a heap
 * ByteBuffer, adjusting its position and limit around the native call.
 */
package com.velledex.common.crypto;

import com.velledex.utilities.ByteBufferHelper;
import com.velledex.utilities.exceptions.InvalidInputException;

import java.io.File;
import java.nio.ByteBuffer;
import java.security.PrivateKey;
import java.util.List;

import javax.crypto.SecretKey;

public class CryptoHelperOpenSsl extends CryptoHelperBase {
    @Override
    public boolean addCACerts(final Object clientContext, final String clientCaPath) {
        // There is no null check here, so a null context fails with NullPointerException when it
        // is unboxed.
        return addCACerts(((Long) clientContext).longValue(), clientCaPath);
    }

    @Override
    public String convertX509ToPem(byte[] certBytes) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public int decryptCipher(final Object context, final byte[][] content, final byte[][] cipherKey, final byte[] iv, final byte[] tag,
            final byte[] buffer) throws InvalidInputException {
        if (context == null) {
            throw new InvalidInputException("decryptCipher failed: Invalid Context");
        }

        return decryptCipher(((Long) context).longValue(), content, cipherKey, iv, tag, buffer);

    }

    @Override
    public byte[] decryptResponse(final SecretKey key, final byte[] input) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public void disableCertValidation() {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public int encryptCipher(final Object context, final byte[][] content, final byte[][] cipherKey, final byte[] iv, final byte[] tag,
            final byte[] buffer) throws InvalidInputException {
        if (context == null) {
            throw new InvalidInputException("encryptCipher failed: Invalid Context");
        }
        return encryptCipher(((Long) context).longValue(), content, cipherKey, iv, tag, buffer);
    }

    @Override
    public String getCIDFromCertSubject(byte[] certBytes) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public Object getCertFromBytes(byte[] certBytes) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public Object getCipherContext(AeadMode mode, byte[] key, String[] buffer) {
        // AEAD has ordinal 0, so that is the mode number native code receives; the long result is
        // boxed into the Object handle.
        return getCipherContext(mode.ordinal(), key, buffer);
    }

    @Override
    public String getCustomerFromCertSubject(byte[] certBytes) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public String getGroupFromCertSubject(byte[] certBytes) {
        throw new UnsupportedOperationException("TODO");
    }

    private native int decryptCipher(long context, byte[][] content, byte[][] cipherKey, byte[] iv, byte[] tag, byte[] buffer);

    private native int encryptCipher(long context, byte[][] content, byte[][] cipherKey, byte[] iv, byte[] tag, byte[] buffer);

    private native long getCipherContext(int mode, byte[] key, String[] buffer);

    @Override
    public native String getLastError();

    private native byte[] getNativeRandom(byte[] secret, byte[][] seed, int size);

    @Override
    public byte[] getRandom(byte[] secret, byte[][] seed, int size) {
        return getNativeRandom(secret, seed, size);
    }

    @Override
    public byte[] getRequestKey(byte[] crn) {
        throw new UnsupportedOperationException("TODO");
    }

    private native long getSSLContext();

    @Override
    public Object getSSLContext(final byte[] clientCertPEMBuff, final PrivateKey key, final List<File> truststores) {
        // Both getSSLContext overloads return the handle from the native no-argument call, which
        // receives none of the certificate, key or trust store arguments.
        return getSSLContext();
    }

    @Override
    public boolean init(Object context) throws InvalidInputException {

        if (context == null) {
            throw new InvalidInputException("init failed: Invalid Context");
        }

        return init(((Long) context).longValue());
    }

    private native boolean init(long context);

    @Override
    public Object parseMessage(byte[] message) {
        throw new UnsupportedOperationException("Not implemented");
    }

    public native boolean addCACerts(long context, String clientCaPath);

    @Override
    public int readSession(final Object mcContext, boolean disableTls13OnThisSession, final ByteBuffer buffer) throws InvalidInputException {
        if (mcContext == null) {
            throw new InvalidInputException("readSession failed: Invalid Context");
        }

        // array() needs a heap buffer that is not read-only; native code gets the whole backing
        // array, with the current limit as the length argument.
        int readLength = readSession((Long) mcContext, disableTls13OnThisSession, buffer.array(), buffer.limit());
        // Resetting position and limit lets the caller read exactly the returned bytes: a limit of
        // 4096 and a return of 512 leave position 0 and limit 512.
        ByteBufferHelper.position(buffer, 0);
        ByteBufferHelper.limit(buffer, readLength);

        return readLength;
    }

    private native int readSession(long context, boolean disableTls13OnThisSession, byte[] buffer, int length);

    private native void releaseCipherContext(long context);

    @Override
    public void releaseCipherContext(final Object context) throws InvalidInputException {
        if (context == null) {
            throw new InvalidInputException("releaseCipherContext failed: Invalid Context");
        }

        releaseCipherContext(((Long) context).longValue());
    }

    private native boolean releaseSSLContext(long context);

    @Override
    public boolean releaseSSLContext(Object context) {
        // Returns false for null without calling native code, whereas releaseCipherContext throws
        // in that case.
        return context != null ? releaseSSLContext(((Long) context).longValue()) : false;
    }

    @Override
    public Object getSSLContext(final List<File> truststores) {
        return getSSLContext();
    }

    @Override
    public String toString(final Object contextObj) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public int writeSession(Object mcContext, boolean disableTls13OnThisSession, final ByteBuffer buffer) throws InvalidInputException {
        if (mcContext == null) {
            throw new InvalidInputException("writeSession failed: Invalid Context");
        }
        // A position above zero means bytes were put and not yet flipped, so flipping makes the
        // limit equal that position and sets the position to 0. After putting 300 bytes into a
        // 4096-byte buffer, the limit becomes 300 and 300 is the length passed. At position 0 the
        // buffer is taken as already flipped and its limit is used as it stands.
        if (buffer.position() > 0) {
            ByteBufferHelper.flip(buffer);
        }

        // The native call receives the backing array from index 0, with the limit as the length.
        return writeSession((Long) mcContext, disableTls13OnThisSession, buffer.array(), buffer.limit());
    }

    private native int writeSession(long context, boolean disableTls13OnThisSession, byte[] buffer, int length);
}
