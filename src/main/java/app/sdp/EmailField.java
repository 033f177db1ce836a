/*
 * Holds and encodes an SDP email line, delegating the address text to an EmailAddress created in
 * the constructor.
 */
package app.sdp;

import javax.sdp.EMail;
import javax.sdp.SdpException;

public class EmailField extends AbstractSdpField implements EMail {
    public EmailAddress email;

    public EmailField() {
        super("e=");
        this.email = new EmailAddress();
    }

    /**
     * Produces e=, then the address text (or an empty string when none is set), then CRLF.
     */
    @Override
    public String encode() {
        final StringBuffer encString = new StringBuffer();
        encString.append("e=");
        encString.append(email.encode());
        encString.append("\r\n");
        return encString.toString();
    }

    /**
     * Clones the contained EmailAddress too, so the copies do not share it.
     */
    @Override
    public Object clone() {
        final EmailField retval = (EmailField) super.clone();
        if (this.email != null)
            retval.email = (EmailAddress) this.email.clone();
        return retval;
    }

    @Override
    public String getValue() {
        if (email == null) return null;
        else {
            return email.getAddress();
        }
    }

    /**
     * Null is rejected; a non-null value is stored on the contained EmailAddress.
     */
    @Override
    public void setValue(String value) throws SdpException {
        if (value == null) {
            throw new SdpException("The value is null");
        } else {
            email.setAddress(value);
        }
    }

    public String toString() {
        return this.encode();
    }
}
