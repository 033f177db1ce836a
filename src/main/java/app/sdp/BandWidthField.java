/*
 * Holds and encodes an SDP bandwidth line, mapping the javax.sdp BandWidth accessors onto the
 * bandwidth type and value fields.
 */
package app.sdp;

import javax.sdp.BandWidth;
import javax.sdp.SdpException;

public class BandWidthField extends AbstractSdpField implements BandWidth {
    public int bandwidth;
    public String bandwidthType;

    public BandWidthField() {
        super("b=");
    }

    /**
     * Writes b=, then the type and a colon when a type is set, then the value and CRLF. For
     * example, type AS with 128 gives b=AS:128 followed by CRLF, and a null type gives b=128.
     */
    @Override
    public String encode() {
        final StringBuilder builder = new StringBuilder();
        
        builder.append("b=");
        if (bandwidthType != null) {
            builder.append(bandwidthType).append(':');
        }
        builder.append(bandwidth).append("\r\n");

        return builder.toString();
    }

    public int getBandwidth() {
        return bandwidth;
    }

    public String getBandwidthType() {
        return bandwidthType;
    }
    
    @Override
    public String getType() {
        return getBandwidthType();
    }
    
    @Override
    public int getValue() {
        return getBandwidth();
    }

    public void setBandwidth(int bandwidth) {
        this.bandwidth = bandwidth;
    }

    public void setBandwidthType(String bandwidthType) {
        this.bandwidthType = bandwidthType;
    }
    
    /**
     * Unlike setBandwidthType, this rejects null with an SdpException.
     */
    @Override
    public void setType(String type) throws SdpException {
        if (type == null) {
            throw new SdpException("The type is null");
        } else {
            setBandwidthType(type);
        }
    }

    @Override
    public void setValue(int value) {
        setBandwidth(value);
    }

}
