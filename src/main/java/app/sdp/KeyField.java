/*
 * Holds and encodes an SDP encryption key line, made of a method plus optional key data.
 */
package app.sdp;

import javax.sdp.Key;
import javax.sdp.SdpException;

public class KeyField extends AbstractSdpField implements Key {
    public String keyData;
    public String method;

    public KeyField() {
        super("k=");
    }

    /**
     * Writes k= and the method, adds a colon and the key data only when key data is set, then ends
     * with CRLF. For example, method clear with key abc gives k=clear:abc.
     */
    @Override
    public String encode() {
        final StringBuilder builder = new StringBuilder();
        builder.append("k=").append(method);
        
        if (keyData != null) {
            builder.append(':').append(keyData);
        }
        
        builder.append("\r\n");
        return builder.toString();
    }

    @Override
    public String getKey() {
        return getKeyData();
    }

    public String getKeyData() {
        return keyData;
    }

    @Override
    public String getMethod() {
        return method;
    }

    /**
     * True exactly when the key data is non-null, which is also when encode writes the colon part.
     */
    @Override
    public boolean hasKey() {
        return getKeyData() != null;
    }

    /**
     * Rejects null with an SdpException, so clearing the key has to go through setKeyData.
     */
    @Override
    public void setKey(String key) throws SdpException {
        if (key == null) {
            throw new SdpException("The key is null");
        } else {
            setKeyData(key);
        }

    }

    public void setKeyData(String keyData) {
        this.keyData = keyData;
    }

    @Override
    public void setMethod(String method) {
        this.method = method;
    }
}
