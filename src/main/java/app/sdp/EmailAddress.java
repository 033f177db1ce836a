package app.sdp;

/**
 * Holds the address text that EmailField reads and writes through getAddress and setAddress.
 */
public class EmailAddress extends AddressField {
    public String address;

    @Override
    public String encode() {
        String encodedVal = this.address != null ? address : "";
        // Encoding yields the address text, or an empty string when none is set
        return new StringBuilder().append(encodedVal).toString();
    }

    @Override
    public Object clone() {
        final EmailAddress retval = (EmailAddress) super.clone();
        return retval;
    }

    public String getAddress() {
        return this.address;
    }

    public void setAddress(final String a) {
        this.address = a;
    }

}
