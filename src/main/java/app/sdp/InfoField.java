/*
 * Holds and encodes an SDP information line: i= followed by the text and CRLF.
 */
package app.sdp;

import javax.sdp.Info;
import javax.sdp.SdpException;

public class InfoField extends AbstractSdpField implements Info {
    public String info;

    public InfoField() {
        super("i=");
    }

    @Override
    public String encode() {
        return "i=" + info + "\r\n";
    }

    public void setInfo(String info) {
        this.info = info;
    }

    @Override
    public String getValue() {
        return this.info;
    }

    /**
     * Only this javax.sdp setter rejects null; setInfo stores any value it is given.
     */
    @Override
    public void setValue(String value) throws SdpException {
        if (value == null) {
            throw new SdpException("The value is null");
        } else {
            setInfo(value);
        }
    }
}
