/*
 * Encodes the value part of an SDP connection field: the address text with any enclosing brackets
 * removed, optionally followed by a TTL and an address count.
 */
package app.sdp;

import net.HostAddress;

public class ConnectionField extends AddressField {
    public int addressCount;

    public HostAddress address;
    public int ttl;

    @Override
    public String encode() {
        String rawString = address == null
            ? ""
            : address.format();

        // When HostAddress.isBracketed reports the text as bracketed, its first and last
        // characters are dropped.
        if (address != null &&
            HostAddress.isBracketed(rawString))
            rawString = rawString.substring(1,
                rawString.length() - 1);

        // The count is written only together with a non-zero TTL. A TTL of 127 with count 3 gives
        // /127/3, a TTL of 127 with count 0 gives /127, and a TTL of 0 writes nothing.
        if (ttl != 0 && addressCount != 0) {
            rawString += "/" + this.ttl + "/" + addressCount;
        } else if (ttl != 0) {
            rawString += "/" + this.ttl;
        }

        return rawString;
    }

    /**
     * The address is cloned as well, so the copy does not share it with this field.
     */
    @Override
    public Object clone() {
        final ConnectionField retval = (ConnectionField) super.clone();
        if (this.address != null) {
            retval.address = (HostAddress) this.address.clone();
        }
        return retval;
    }

    public HostAddress getAddress() {
        return this.address;
    }

    public void setAddress(HostAddress addr) {
        this.address = addr;
    }

}
